package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Adds a third, unidentified bottle to rows where only two of three columns were recognised.
 */
final class PetalSlotReader {
    static void completeSlots(Bitmap screen, Rect viewport,
                                      List<CoinVision.Line> lines, VisionAdapter.Result result) {
        // Runs only on a stopped panel frame that is not planting, with neither collect nor
        // confirm showing.
        if (!result.panel.frame.panel || !result.panel.frame.stopped || result.panel.frame.planting ||
                result.panel.collect != null || result.panel.confirm != null) return;
        List<VisionAdapter.Bottle> rows = new ArrayList<>(result.bottles);
        rows.sort(Comparator.comparingInt(bottle -> bottle.label.centerY()));
        // The row number counts from 1, top to bottom. Every path through the loop advances it,
        // including skipped rows.
        int rowNumber = 1;
        for (int start = 0; start < rows.size(); ) {
            int end = start + 1;
            int rowY = rows.get(start).label.centerY();
            while (end < rows.size() && rows.get(end).label.centerY() - rowY < viewport.height() * 0.025) end++;
            if (end - start == 2) {
                VisionAdapter.Bottle left = rows.get(start);
                VisionAdapter.Bottle right = rows.get(start + 1);
                // Column is the third of viewport width holding the label centre. With width 1080
                // and left 0, x 600 gives 1.
                int leftSlot = (left.label.centerX() - viewport.left) * 3 / viewport.width();
                int rightSlot = (right.label.centerX() - viewport.left) * 3 / viewport.width();
                // Columns 0, 1 and 2 sum to 3, so the missing one is 3 minus the other two.
                // Columns 0 and 2 leave 1.
                int missing = 3 - leftSlot - rightSlot;
                // Two bottles in one column, or labels misaligned by 1.2% of height or more, give
                // no missing slot.
                if (leftSlot == rightSlot || Math.abs(left.label.centerY() - right.label.centerY()) >= viewport.height() * 0.012)
                    missing = -1;
                if (missing < 0) {
                    rowNumber++;
                    start = end;
                    continue;
                }
                // Column spacing of the two visible bottles places the missing third one.
                float pitch = (right.label.centerX() - left.label.centerX()) / (float) (rightSlot - leftSlot);
                int labelX = Math.round(left.label.centerX() + (missing - leftSlot) * pitch);
                // Pitch must lie strictly between 25% and 37% of width, which is 270 to about 400
                // at width 1080.
                if (pitch <= viewport.width() * 0.25 || pitch >= viewport.width() * 0.37) {
                    rowNumber++;
                    start = end;
                    continue;
                }
                int labelTop = (left.label.top + right.label.top) / 2;
                int labelHeight = (left.label.height() + right.label.height()) / 2;
                int labelWidth = (left.label.width() + right.label.width()) / 2;
                // An odd width puts the extra pixel on the right half, so the box keeps the full
                // averaged width.
                Rect label = new Rect(labelX - labelWidth / 2, labelTop,
                        labelX + (labelWidth + 1) / 2, labelTop + labelHeight);
                // The missing bottle is read from its plus mark, or failing that from a hollow capsule.
                if (!viewport.contains(label) || (labelX - viewport.left) * 3 / viewport.width() != missing) {
                    rowNumber++;
                    start = end;
                    continue;
                }
                Point mark = plus(screen, viewport, label);
                Rect capsule = mark == null ? capsule(screen, viewport, label) : null;
                if (mark == null && capsule == null) {
                    rowNumber++;
                    start = end;
                    continue;
                }
                Integer count = mark != null
                        ? count(screen, viewport, mark, lines)
                        : capsuleCount(capsule, lines);
                VisionAdapter.Bottle hidden = new VisionAdapter.Bottle(
                        "未辨識花種（第" + rowNumber + "排第" + (missing + 1) + "瓶）",
                        count, new Point(labelX, labelTop - Math.round(viewport.height() * 0.08f)), label);
                // An inferred slot is never treated as identified or tappable.
                hidden.nameKnown = false;
                hidden.tapSafe = false;
                result.bottles.add(hidden);
                // Only a capsule-read count adds label evidence and the white-sample edge check.
                if (capsule != null && count != null) {
                    LabelPetalEvidence.attach(screen, viewport, hidden,
                            new CoinVision.Line(String.valueOf(count), capsule));
                    // The six probes combine these vertical and horizontal offsets around the
                    // label. The edge holds only when all six fall inside the viewport, at least
                    // five are near-pure white, and the inventory edge matches.
                    float[] dy = {-0.070f, -0.008f, 0.025f};
                    float[] dx = {-0.115f, 0.115f};
                    for (float y : dy) for (float x : dx) {
                        int sx = label.centerX() + Math.round(viewport.width() * x);
                        int sy = label.top + Math.round(viewport.height() * y);
                        if (viewport.contains(sx, sy)) {
                            hidden.selectedSamples++;
                            int color = screen.getPixel(sx, sy);
                            if (Color.red(color) >= 250 && Color.green(color) >= 250 && Color.blue(color) >= 250)
                                hidden.selectedWhite++;
                        }
                    }
                    hidden.selectedEdge = hidden.selectedSamples == 6 && hidden.selectedWhite >= 5 &&
                            BottleCardEdge.inventoryMatches(screen, viewport, label);
                }
            }
            rowNumber++;
            start = end;
        }
    }

    // Finds the hollow white capsule above an inferred slot and checks that it sits
    // on the page's pink background.
    static Rect capsule(Bitmap screen, Rect viewport, Rect label) {
        // The capsule is expected 5.5% of height above the label top, within a band of plus or
        // minus 2.5%.
        int expectedCenter = label.top - Math.round(viewport.height() * 0.055f);
        int minY = Math.max(viewport.top, expectedCenter - Math.round(viewport.height() * 0.025f));
        int maxY = Math.min(viewport.bottom, expectedCenter + Math.round(viewport.height() * 0.025f));
        if (minY >= maxY) return null;
        Rect capsule = null;
        for (Rect ink : PetalCapsuleReader.ink(screen, viewport, minY)) {
            if (ink.centerY() < minY || ink.centerY() > maxY ||
                    Math.abs(ink.centerY() - expectedCenter) > viewport.height() * 0.025f ||
                    ink.centerX() < label.centerX() ||
                    ink.centerX() > label.centerX() + viewport.width() * 0.1f ||
                    !onWhiteBadge(screen, viewport, ink)) continue;
            // Boxes at the same height merge into one capsule. Boxes whose centres differ by more
            // than 2% of width make the result empty.
            if (capsule != null && Math.abs(capsule.centerY() - ink.centerY()) > viewport.width() * 0.02f)
                return null;
            if (capsule == null) capsule = new Rect(ink);
            else capsule.union(ink);
        }
        if (capsule == null) return null;
        // At least four of these samples must show the pink page background.
        int centerX = label.centerX();
        int hollowSamples = 0;
        for (float x : new float[]{-0.060f, -0.030f, 0.0f, 0.030f, 0.060f})
            for (float y : new float[]{-0.020f, -0.040f, -0.060f, -0.080f}) {
                int sx = centerX + Math.round(viewport.width() * x);
                // Vertical sample offsets are scaled by viewport width, not height.
                int sy = capsule.centerY() + Math.round(viewport.width() * y);
                if (viewport.contains(sx, sy)) {
                    int color = screen.getPixel(sx, sy);
                    if (Color.red(color) > 100 && Color.red(color) - Color.blue(color) > 35
                            && Color.green(color) > 55) hollowSamples++;
                }
            }
        return hollowSamples >= 4 ? capsule : null;
    }

    // Reads the count from OCR lines near the capsule; conflicting values give no count.
    static Integer capsuleCount(Rect capsule, List<CoinVision.Line> lines) {
        Integer value = null;
        for (CoinVision.Line line : lines) {
            // Accepts 1 to 5 digits with an optional trailing plus, within three capsule heights
            // horizontally and two vertically.
            if (!line.text.matches("[0-9]{1,5}\\+?") ||
                    Math.abs(line.box.centerX() - capsule.centerX()) >= capsule.height() * 3 ||
                    Math.abs(line.box.centerY() - capsule.centerY()) >= capsule.height() * 2) continue;
            int parsed = Integer.parseInt(line.text.replace("+", ""));
            if (value != null && value != parsed) return null;
            value = parsed;
        }
        return value;
    }

    static boolean orange(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return red > 225 && green > 85 && green < 190 && blue > 40 && blue < 150
                && red - green > 65;
    }

    static boolean white(int color) {
        return Color.red(color) > 242 && Color.green(color) > 242 && Color.blue(color) > 235;
    }

    /**
     * Bright and nearly grey: the three channels must lie within 50 of each other.
     */
    static boolean glyphWhite(int color) {
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        return red > 220 && green > 215 && blue > 205 &&
                Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) < 50;
    }

    static Point plus(Bitmap screen, Rect viewport, Rect label) {
        // Example at width 1080: radius 31, step 2, arm offset 7 and diagonal offset 16.
        int radius = Math.max(4, Math.round(viewport.width() * 0.029f));
        int step = Math.max(1, viewport.width() / 400);
        int left = label.centerX() + Math.round(viewport.width() * 0.065f);
        int right = label.centerX() + Math.round(viewport.width() * 0.160f);
        int top = label.top - Math.round(viewport.height() * 0.072f);
        int bottom = label.top - Math.round(viewport.height() * 0.028f);
        Point match = null;
        for (int y = top; y <= bottom; y += step) {
            for (int x = left; x <= right; x += step) {
                // Keeping the centre at least a radius inside the viewport keeps every probe
                // inside it.
                if (!viewport.contains(x - radius, y - radius) || !viewport.contains(x + radius, y + radius) || !glyphWhite(screen.getPixel(x, y))) continue;
                int diagonal = Math.max(2, Math.round(radius * 0.53f));
                int arm = Math.max(1, Math.round(radius * 0.22f));
                if (!glyphWhite(screen.getPixel(x - arm, y)) || !glyphWhite(screen.getPixel(x + arm, y)) ||
                        !glyphWhite(screen.getPixel(x, y - arm)) || !glyphWhite(screen.getPixel(x, y + arm)))
                    continue;
                // Diagonal probes must all be orange, so the white cross sits on an orange disc.
                boolean accent = true;
                for (int dx : new int[]{-diagonal, diagonal}) for (int dy : new int[]{-diagonal, diagonal})
                    accent &= orange(screen.getPixel(x + dx, y + dy));
                if (!accent) continue;
                // Two plus marks too far apart make the slot ambiguous.
                if (match != null && Math.hypot(match.x - x, match.y - y) > radius) return null;
                // The first hit is kept. Later hits within one radius are the same mark.
                if (match == null) match = new Point(x, y);
            }
        }
        return match;
    }

    // Reads the count left of the plus mark; differing OCR values give no count.
    static Integer count(Bitmap screen, Rect viewport, Point plus, List<CoinVision.Line> lines) {
        int radius = Math.max(4, Math.round(viewport.width() * 0.029f));
        // The window runs from 16% of width left of the plus up to half a radius before it, and
        // one radius above and below.
        Rect window = new Rect(plus.x - Math.round(viewport.width() * 0.160f),
                plus.y - radius, plus.x - radius / 2, plus.y + radius);
        CoinVision.Line accepted = null;
        for (CoinVision.Line line : lines) {
            if (!line.text.matches("[0-9]{1,5}\\+?") || !window.contains(line.box)) continue;
            // Differing digit text returns no count, even from a line later rejected by the white
            // check.
            if (accepted != null && !accepted.text.equals(line.text)) return null;
            if (onWhiteBadge(screen, viewport, line.box)) accepted = line;
        }
        return accepted == null ? null : Integer.valueOf(accepted.text.replace("+", ""));
    }

    // At least three of the four points just outside the box's corners must be white.
    static boolean onWhiteBadge(Bitmap screen, Rect viewport, Rect box) {
        // Probes sit one step outside each corner, where a step is width/400 with a minimum of 1
        // (2 at width 1080).
        int clear = Math.max(1, viewport.width() / 400), hits = 0;
        for (int x : new int[]{box.left - clear, box.right + clear})
            for (int y : new int[]{box.top - clear, box.bottom + clear})
                if (viewport.contains(x, y) && white(screen.getPixel(x, y))) hits++;
        return hits >= 3;
    }
}
