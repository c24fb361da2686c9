package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Locale;

/** Recognizes the game's idle screen from the control row at the bottom of a captured frame.
 *  Every probe is relative to the canvas rectangle. Pure static functions over a {@link Bitmap}. */
final class HomeVision {
    /** Top of the scanned bottom-row band, as a fraction of the canvas height. */
    static final float BOTTOM_ROW_TOP = 0.85f;

    /** A frame matches when the canvas lies inside the bitmap, the entry point is plausible and
     *  either bottom-row control layout is found. */
    static boolean matches(Bitmap frame, Rect canvas, float entryX, float entryY) {
        return matches(frame, canvas, entryX, entryY, null);
    }

    /** Same as {@link #matches(Bitmap, Rect, float, float)}, caching the row probes in {@code memo}. */
    static boolean matches(Bitmap frame, Rect canvas, float entryX, float entryY,
                           VisionAdapter.Result memo) {
        // Every getPixel probe below stays inside the canvas, so the canvas must lie within the
        // bitmap; otherwise getPixel would throw IllegalArgumentException.
        if (!new Rect(0, 0, frame.getWidth(), frame.getHeight()).contains(canvas)
                || !entryPlausible(entryX, entryY)) return false;
        // The map row is probed only when the dashboard row is not found, so memo.mapRow can stay
        // null after a dashboard match.
        return dashboardControls(frame, canvas, memo) || mapControls(frame, canvas, memo);
    }

    /** {@link #dashboardControls(Bitmap, Rect)}, cached in {@code memo} when one is given. */
    static boolean dashboardControls(Bitmap frame, Rect canvas, VisionAdapter.Result memo) {
        if (memo == null) return dashboardControls(frame, canvas);
        // A null field means the probe has not run yet, so a false result is cached as well and
        // never recomputed.
        if (memo.dashboardRow == null) memo.dashboardRow = dashboardControls(frame, canvas);
        return memo.dashboardRow;
    }

    /** {@link #mapControls(Bitmap, Rect)}, cached in {@code memo} when one is given. */
    static boolean mapControls(Bitmap frame, Rect canvas, VisionAdapter.Result memo) {
        if (memo == null) return mapControls(frame, canvas);
        if (memo.mapRow == null) memo.mapRow = mapControls(frame, canvas);
        return memo.mapRow;
    }

    static boolean mapControls(Bitmap frame, Rect canvas) {
        // Find a back glyph on the row's left, then look for a walk button at about the same height.
        int step = Math.max(1, canvas.width() / 250);
        // Indexed by ty - canvas.top with ty at most canvas.bottom - 1, so each walk row is tried
        // at most once across all back-glyph hits. A failed row is not retried for a later hit.
        var visited = new boolean[canvas.height() + 1];
        for (int y = canvas.top + Math.round(canvas.height() * BOTTOM_ROW_TOP);
             y < canvas.top + canvas.height() * 0.98f; y += step) {
            for (int x = canvas.left + Math.round(canvas.width() * 0.05f);
                 x < canvas.left + canvas.width() * 0.14f; x += step) {
                if (!backGlyph(frame, canvas, x, y)) continue;
                int from = Math.max(canvas.top, y - step * 4);
                int to = Math.min(canvas.bottom - 1, y + step * 4);
                for (int ty = from; ty <= to; ty += step)
                    if (!visited[ty - canvas.top]) {
                        visited[ty - canvas.top] = true;
                        if (walkRow(frame, canvas, ty, step)) return true;
                    }
                // Only the first back-glyph hit in a scan row is used; the scan moves on to the
                // next row.
                break;
            }
        }
        return false;
    }

    private static boolean walkRow(Bitmap frame, Rect canvas, int y, int step) {
        for (int x = canvas.left + Math.round(canvas.width() * 0.4f);
             x < canvas.left + canvas.width() * 0.49f; x += step)
            if (walkButton(frame, canvas, x, y)) return true;
        return false;
    }

    /** Centroid of the back-glyph hits whose row also has a walk button, shifted right by 0.75%
     *  of the canvas width; null when the canvas is outside the frame or nothing is found. */
    static Point mapBack(Bitmap frame, Rect canvas) {
        if (!new Rect(0, 0, frame.getWidth(), frame.getHeight()).contains(canvas)) return null;
        int step = Math.max(1, canvas.width() / 250);
        // A row caches its walk result on the first test, so overlapping ± 4 step windows never
        // rescan it.
        var state = new byte[canvas.height() + 1]; // 0 unwalked · 1 negative · 2 positive
        long sumX = 0, sumY = 0;
        int matched = 0;
        for (int y = canvas.top + Math.round(canvas.height() * BOTTOM_ROW_TOP);
             y < canvas.top + canvas.height() * 0.98f; y += step) {
            var hits = new ArrayList<Integer>();
            for (int x = canvas.left + Math.round(canvas.width() * 0.05f);
                 x < canvas.left + canvas.width() * 0.14f; x += step)
                if (backGlyph(frame, canvas, x, y)) hits.add(x);
            if (hits.isEmpty()) continue;
            int from = Math.max(canvas.top, y - step * 4);
            int to = Math.min(canvas.bottom - 1, y + step * 4);
            boolean found = false;
            for (int ty = from; ty <= to && !found; ty += step) {
                if (state[ty - canvas.top] == 0)
                    state[ty - canvas.top] = (byte) (walkRow(frame, canvas, ty, step) ? 2 : 1);
                found = state[ty - canvas.top] == 2;
            }
            if (!found) continue;
            // Every hit in a matched row counts, so rows with more hits weigh more in the
            // centroid. The long sums keep large canvases from overflowing.
            for (int px : hits) { sumX += px; sumY += y; matched++; }
        }
        if (matched == 0) return null;
        // Hits at x 60, 64 and 68 on a 1000-wide canvas give 64 + round(7.5) = 72.
        return new Point(Math.round(sumX / (float) matched) + Math.round(canvas.width() * 0.0075f),
                Math.round(sumY / (float) matched));
    }

    /** True if any pixel in the square of the given radius around (x, y) is white. */
    static boolean nearWhite(Bitmap frame, int x, int y, int tolerance) {
        for (int dy = -tolerance; dy <= tolerance; dy++)
            for (int dx = -tolerance; dx <= tolerance; dx++)
                if (white(frame.getPixel(x + dx, y + dy))) return true;
        return false;
    }

    /** Probe offsets, as fractions of the disc radius, around a walk-button candidate. */
    private static final float[] RING = {-0.6f, 0f, 0.6f};

    /** A disc whose outer probes are mostly not white, whose inner 3x3 probe grid is mostly
     *  green and whose edge is white at all but at most one probe. */
    private static boolean walkButton(Bitmap frame, Rect canvas, int x, int y) {
        int step = Math.max(1, canvas.width() / 300);
        // Disc radii run from 3.5% to 4.5% of the width, smallest first, and the first passing
        // radius wins. For width 1000 that is 35 to 45, with step 3 and reach 44 to 54.
        for (int disc = Math.max(3, Math.round(canvas.width() * 0.035f));
             disc <= canvas.width() * 0.045f; disc++) {
            int reach = step * 3 + disc;
            if (!canvas.contains(x - reach, y - reach) || !canvas.contains(x + reach, y + reach))
                continue;
            int notWhite = 0;
            if (!white(frame.getPixel(x - reach, y))) notWhite++;
            if (!white(frame.getPixel(x + reach, y))) notWhite++;
            if (!white(frame.getPixel(x, y - reach))) notWhite++;
            if (!white(frame.getPixel(x, y + reach))) notWhite++;
            // At most one of the four outer probes may be white.
            if (notWhite < 3) continue;
            int ringGreen = 0;
            for (float dx : RING) for (float dy : RING)
                if (green(frame.getPixel(x + Math.round(dx * disc), y + Math.round(dy * disc))))
                    ringGreen++;
            // At least 5 of the 9 inner grid probes must be green.
            if (ringGreen < 5) continue;
            // There are 12 edge probes, three per side, each with step pixels of slack. reach
            // exceeds disc + step, so the slack stays inside the canvas.
            int mismatch = 0; // white ring around the disc, glyph allowed just inside
            for (float dx : RING) {
                int cx = x + Math.round(dx * disc);
                if (!nearWhite(frame, cx, y - disc, step)) mismatch++;
                if (!nearWhite(frame, cx, y + disc, step)) mismatch++;
                int cy = y + Math.round(dx * disc);
                if (!nearWhite(frame, x - disc, cy, step)) mismatch++;
                if (!nearWhite(frame, x + disc, cy, step)) mismatch++;
            }
            if (mismatch <= 1) return true;
        }
        return false;
    }

    /** True if any pixel near (x, y) is light and nearly grey. */
    private static boolean arrowInk(Bitmap frame, int x, int y, int tolerance) {
        for (int dy = -tolerance; dy <= tolerance; dy++)
            for (int dx = -tolerance; dx <= tolerance; dx++) {
                int color = frame.getPixel(x + dx, y + dy);
                int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
                // Light and low in saturation: the channel spread must stay under 65.
                if (r > 150 && g > 180 && b > 160 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 65)
                    return true;
            }
        return false;
    }

    /** A green button whose light arrow stroke runs along the diagonal x + |i|, y + i; at most
     *  15% of the stroke samples may miss. */
    private static boolean backGlyph(Bitmap frame, Rect canvas, int x, int y) {
        int radius = Math.max(3, Math.round(canvas.width() * 0.015f));
        int arm = Math.round(canvas.width() * 0.034f);
        int tolerance = Math.max(1, canvas.width() / 300);
        if (!canvas.contains(x - arm, y - arm) || !canvas.contains(x + arm, y + arm)
                || !green(frame.getPixel(x - arm, y)) || !green(frame.getPixel(x + arm, y))
                || !green(frame.getPixel(x, y - arm)) || !green(frame.getPixel(x, y + arm)))
            return false;
        int samples = radius * 2 + 1;
        float need = samples * 0.85f;
        int miss = 0;
        // The samples trace a chevron with its apex at (x, y) and arms reaching radius to the
        // right. For width 1000, radius 15 gives 31 samples and need 26.35, so the fifth miss
        // fails. Misses are counted only when arrowInk fails.
        for (int i = -radius; i <= radius; i++)
            if (!arrowInk(frame, x + Math.abs(i), y + i, tolerance) && samples - ++miss < need)
                return false;
        return true;
    }

    /** A green button with three white horizontal bars. */
    static boolean menuGlyph(Bitmap frame, Rect canvas, int x, int y) {
        int barHalf = Math.max(2, Math.round(canvas.width() * 0.014f));
        int row = Math.max(2, Math.round(canvas.width() * 0.016f));
        int arm = Math.round(canvas.width() * 0.038f);
        int tolerance = Math.max(1, canvas.width() / 200);
        if (!canvas.contains(x - arm, y - arm) || !canvas.contains(x + arm, y + arm)
                || !green(frame.getPixel(x - arm, y)) || !green(frame.getPixel(x + arm, y))
                || !green(frame.getPixel(x, y - arm)) || !green(frame.getPixel(x, y + arm)))
            return false;
        for (int r = -1; r <= 1; r++) {
            int lit = 0;
            for (int dx = -barHalf; dx <= barHalf; dx++) {
                boolean dot = false;
                for (int dy = -tolerance; dy <= tolerance && !dot; dy++)
                    dot = white(frame.getPixel(x + dx, y + r * row + dy));
                if (dot) lit++;
            }
            // For width 1000 each of the bars at y - 16, y and y + 16 needs 24 of its 29 columns
            // white, with 5 pixels of vertical slack.
            if (lit < (barHalf * 2 + 1) * 0.8) return false;
        }
        return true;
    }

    /** A white ring on a green button, sampled in 16 directions. */
    private static boolean compassGlyph(Bitmap frame, Rect canvas, int x, int y) {
        int inner = Math.max(3, Math.round(canvas.width() * 0.024f));
        int outer = Math.round(canvas.width() * 0.038f);
        if (!canvas.contains(x - outer, y - outer) || !canvas.contains(x + outer, y + outer))
            return false;
        int tolerance = Math.max(1, canvas.width() / 200), lit = 0, greens = 0;
        // The directions are 22.5 degrees apart. For width 1000 the ring is sampled at radius 24 ±
        // 5 and the green backing at 38. At least 12 of 16 must pass for both.
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8;
            boolean arm = false;
            for (int t = -tolerance; t <= tolerance; t++) {
                int px = x + (int) Math.round(Math.cos(a) * (inner + t));
                int py = y + (int) Math.round(Math.sin(a) * (inner + t));
                int c = frame.getPixel(px, py);
                // This white test is looser than white(): the threshold is 195 on every channel.
                arm |= Color.red(c) > 195 && Color.green(c) > 195 && Color.blue(c) > 195;
            }
            if (arm) lit++;
            int gx = x + (int) Math.round(Math.cos(a) * outer), gy = y + (int) Math.round(Math.sin(a) * outer);
            if (green(frame.getPixel(gx, gy))) greens++;
        }
        return lit >= 12 && greens >= 12;
    }

    /** A plausible bottom-right position for the plant entry, as fractions of the canvas. */
    static boolean entryPlausible(float xFrac, float yFrac) {
        // Both bounds are inclusive.
        return xFrac >= 0.65f && xFrac <= 0.98f && yFrac >= 0.35f && yFrac <= 0.93f;
    }

    private static boolean white(int c) { return Color.red(c) > 205 && Color.green(c) > 205 && Color.blue(c) > 195; }
    /**
     * Blue is ignored. Green must exceed red by 12% and also exceed 75.
     */
    private static boolean green(int c) { return Color.green(c) > Color.red(c) * 1.12 && Color.green(c) > 75; }

    /** A menu glyph on the row's left with a compass glyph near the middle at about the same height. */
    static boolean dashboardControls(Bitmap frame, Rect canvas) {
        int w = canvas.width(), step = Math.max(1, w / 200);
        var probed = new boolean[canvas.height() + 1];
        // Unlike mapControls, these bounds are rounded to whole pixels.
        for (int y = canvas.top + Math.round(canvas.height() * BOTTOM_ROW_TOP);
                y < canvas.top + Math.round(canvas.height() * 0.98f); y += step)
            for (int x = canvas.left + Math.round(w * 0.06f);
                    x < canvas.left + Math.round(w * 0.14f); x += step) {
                if (!menuGlyph(frame, canvas, x, y)) continue;
                // For width 1000, step is 5, so the compass is sought within ± 15 rows and at x
                // 460 to 539.
                for (int ty = Math.max(canvas.top, y - step * 3); ty <= Math.min(canvas.bottom - 1, y + step * 3); ty += step)
                    if (!probed[ty - canvas.top]) {
                        probed[ty - canvas.top] = true;
                        for (int cx = canvas.left + Math.round(w * 0.46f); cx < canvas.left + Math.round(w * 0.54f); cx += step)
                            if (compassGlyph(frame, canvas, cx, ty)) return true;
                    }
                break;
            }
        return false;
    }

    static String diagnostic(Bitmap frame, Rect canvas, float entryX, float entryY) {
        return diagnostic(frame, canvas, entryX, entryY, null);
    }

    static String diagnostic(Bitmap frame, Rect canvas, float entryX, float entryY,
                             VisionAdapter.Result memo) {
        // Passing the same memo as matches reuses its row results instead of probing again.
        return "入口=" + String.format(Locale.ROOT, "%.3f,%.3f", entryX, entryY)
                + (entryPlausible(entryX, entryY) ? "" : "（不在右下圓鈕區）")
                + "/首頁鈕列=" + dashboardControls(frame, canvas, memo)
                + "/地圖鈕列=" + mapControls(frame, canvas, memo)
                + "/畫面=" + canvas.width() + "x" + canvas.height();
    }

}
