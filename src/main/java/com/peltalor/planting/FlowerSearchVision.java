package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Reads the flower search panel below CoinVision's position anchor. */
final class FlowerSearchVision {
    /**
     * Result of one read; fields left at their defaults mean that part of the panel was not found.
     * colourPoints[0] is never filled, so selectedColour indexes it from 1 to 4.
     */
    static final class Read {
        final Point[] colourPoints = new Point[5];
        boolean colourKnown;
        int selectedColour;
        Point colourFilter;
        Rect field;
        Point clear;
        Point open;
        String query = "";
        String querySource = "全圖OCR";
        String originalQuery = "";
        String rowNote = "";
        boolean tintedRow;
        boolean queryKnown;
        int contentTop;
        boolean readBackChecked;
        boolean empty;
    }

    /**
     * Returns an empty Read when there is no position anchor or a confirm or collect button is
     * showing. The colour row is searched from 1.2% of the height below the anchor down to 15%
     * below it, capped at r.bottom.
     */
    static Read read(Bitmap frame, Rect r, CoinVision.Read coin, List<CoinVision.Line> ocr) {
        Read out = new Read();
        Rect a = coin.positionAnchor();
        if (a == null || coin.confirm != null || coin.collect != null) return out;
        int top = a.bottom + Math.round(r.height() * 0.012f);
        int bottom = Math.min(r.bottom, a.bottom + Math.round(r.height() * 0.15f));
        int y = 0;
        int score = 0;
        // Pass 0 wants a near-white strip and pass 1 accepts a light tinted gray. The second pass
        // runs only when the first scored under 18 of the 27 circle samples (3 circles by a 3x3
        // grid).
        for (int pass = 0; pass < 2 && score < 18; pass++) {
            score = 0;
            for (int yy = top; yy < bottom; yy++) {
                boolean row = pass == 0 ? whiteControlRow(frame, r, yy) : lightControlRow(frame, r, yy);
                if (!row) continue;
                int s = circleHits(frame, r, yy);
                if (s > score) { score = s; y = yy; }
            }
            // Only the second pass sets tintedRow, so it stays false when the white pass
            // succeeded.
            if (pass == 1) out.tintedRow = score >= 18;
        }
        if (score < 18) {
            out.rowNote = missingRowNote(frame, r, top, bottom);
            return out;
        }
        out.contentTop = y + Math.round(r.width() * 0.055f);

        int covered = 0, selected = 0, selectedIndex = 0;
        float[] sampled = {0.15f, 0.235f, 0.32f};
        for (int i = 0; i < 3; i++) {
            int bestStrength = 0;
            for (float dx : new float[]{-0.012f, 0f, 0.012f}) {
                for (float dy : new float[]{-0.012f, 0f, 0.012f}) {
                    int x = r.left + Math.round(r.width() * (sampled[i] + dx));
                    int yy = y + Math.round(r.width() * dy);
                    if (!r.contains(x, yy)) continue;
                    int c = frame.getPixel(x, yy);
                    if (!colour(c, i)) continue;
                    // Strength of each circle's own hue: red minus blue, red minus green and blue
                    // minus red for circles 0, 1 and 2.
                    int strength = i == 0 ? Color.red(c) - Color.blue(c) : i == 1 ? Color.red(c) - Color.green(c) : Color.blue(c) - Color.red(c);
                    bestStrength = Math.max(bestStrength, strength);
                }
            }
            // A circle counts as present above 18 and as selected above its own stronger
            // threshold. selectedIndex maps circle i to colourPoints[i + 2].
            if (bestStrength > 18) covered++;
            if (bestStrength > (i == 0 ? 160 : i == 1 ? 120 : 95)) {
                selected++;
                selectedIndex = i + 2;
            }
        }
        // With all three saturated no single colour is chosen, so colourKnown is set,
        // selectedColour stays 0 and no filter is set. With two selected the colour stays unknown.
        if (covered == 3 && selected == 3) {
            out.colourKnown = true;
        } else if (covered == 3 && selected == 1) {
            out.colourKnown = true;
            out.selectedColour = selectedIndex;
        } else if (covered == 3 && selected == 0) {
            // With no circle saturated, a bluish control at 6.5% of the width marks option 1.
            // Otherwise the colour stays unknown.
            int c = frame.getPixel(r.left + Math.round(r.width() * 0.065f), y);
            if (Color.blue(c) - Color.red(c) >= 20) {
                out.colourKnown = true;
                out.selectedColour = 1;
            }
        }
        if (out.colourKnown) {
            float[] controls = {0f, 0.065f, 0.15f, 0.235f, 0.32f};
            for (int i = 1; i <= 4; i++) {
                out.colourPoints[i] = new Point(r.left + Math.round(r.width() * controls[i]), y);
            }
        }
        if (out.selectedColour > 0) out.colourFilter = out.colourPoints[out.selectedColour];

        // The search field is expected about 0.155 widths above the colour row. At width 1080 that
        // is 76 + 92 = 168 px.
        int searchY = y - Math.round(r.width() * 0.07f) - Math.round(r.width() * 0.085f);
        int fieldY = -1, fieldBest = 0;
        for (int yy = Math.max(top, searchY - Math.round(r.width() * 0.025f));
             yy <= searchY + Math.round(r.width() * 0.035f) && yy < r.bottom; yy++) {
            int hits = 0;
            // Samples across the field border. A row needs at least 20 gray-edge hits to be taken
            // as the field.
            for (float fx = 0.15f; fx < 0.86f; fx += 0.025f) {
                if (grayEdge(frame.getPixel(r.left + Math.round(r.width() * fx), yy))) hits++;
            }
            if (hits > fieldBest) { fieldBest = hits; fieldY = yy; }
        }
        // Without a field, a dark icon at 91% of the width on the colour row is taken as the open
        // button. Its dark pixel count must fall between 0.00015 and 0.003 of width squared, which
        // is 175 to 3499 at width 1080.
        if (fieldBest < 20) {
            int x = r.left + Math.round(r.width() * 0.91f);
            int half = Math.max(4, Math.round(r.width() * 0.023f));
            int darkPixels = 0;
            for (int yy = y - half; yy <= y + half; yy++) {
                for (int xx = x - half; xx <= x + half; xx++) {
                    if (r.contains(xx, yy) && dark(frame.getPixel(xx, yy))) darkPixels++;
                }
            }
            if (darkPixels > r.width() * r.width() * 0.00015f && darkPixels < r.width() * r.width() * 0.003f) out.open = new Point(x, y);
            return out;
        }
        // The bottom is capped 4.5% of the width above the colour row, so the field never reaches
        // the circles.
        out.field = new Rect(r.left + Math.round(r.width() * 0.035f), fieldY,
                r.left + Math.round(r.width() * 0.960f),
                Math.min(y - Math.round(r.width() * 0.045f), fieldY + Math.round(r.width() * 0.095f)));
        out.clear = new Point(r.left + Math.round(r.width() * 0.915f), out.field.centerY());

        // Inset at least one pixel from the field's top and bottom, and kept left of the clear
        // button at 91.5%.
        Rect input = new Rect(r.left + Math.round(r.width() * 0.120f),
                out.field.top + Math.max(1, r.width() / 120),
                r.left + Math.round(r.width() * 0.870f),
                out.field.bottom - Math.max(1, r.width() / 120));
        // Grown slightly so OCR boxes touching the input edge still count, then clipped back to
        // the field.
        Rect expanded = new Rect(input); expanded.inset(-Math.max(1, Math.round(r.width() * 0.003f)), -Math.max(1, Math.round(r.width() * 0.003f)));
        expanded.intersect(out.field);
        List<CoinVision.Line> hits = new ArrayList<>();
        for (CoinVision.Line t : ocr) {
            if (expanded.contains(t.box)) {
                hits.add(t);
            } else if (out.field.contains(t.box) && t.box.left < input.left && t.box.right > input.left + r.width() * 0.03f) {
                // Strip a search icon that OCR read as a leading glyph.
                String stripped = t.text.replaceFirst("^[QqOo0○◯〇@©⌕🔍]+", "");
                // Kept only when something was stripped and some text remains.
                if (!stripped.isEmpty() && !stripped.equals(t.text)) hits.add(new CoinVision.Line(stripped, t.box));
            }
        }
        // OCR pieces are joined left to right with no separator.
        hits.sort(Comparator.comparingInt(t -> t.box.left));
        StringBuilder sb = new StringBuilder();
        for (CoinVision.Line t : hits) sb.append(t.text);
        String query = sb.toString();
        // Placeholder text means the field is empty even though OCR read something.
        boolean placeholder = query.equals("搜尋") || query.equals("搜索") || query.equals("搜尋花瓣") || query.equals("Search");
        if (placeholder) query = "";
        Rect dark = null;
        int pixels = 0;
        for (int yy = input.top; yy < input.bottom; yy++) {
            // Starts 1.2% of the width inside the input so its left border is not counted.
            for (int xx = input.left + Math.round(r.width() * 0.012f); xx < input.right; xx++) {
                if (!dark(frame.getPixel(xx, yy))) continue;
                pixels++;
                if (dark == null) dark = new Rect(xx, yy, xx + 1, yy + 1);
                else dark.union(xx, yy, xx + 1, yy + 1);
            }
        }
        // A thin, solid dark bar near the left edge is the text cursor, not text.
        if (query.isEmpty() && dark != null && dark.left < input.left + r.width() * 0.035f
                && dark.width() <= Math.max(2f, r.width() * 0.007f)
                && dark.height() >= r.width() * 0.025f
                && dark.height() <= r.width() * 0.080f
                && pixels >= dark.width() * dark.height() * 0.70f) {
            // Discounting the cursor lets an empty field that shows a cursor still read as empty.
            pixels = 0;
        }
        // Empty needs no text and fewer dark pixels than max(4, 0.00006 * w * w), about 70 at
        // width 1080.
        out.empty = placeholder || (query.isEmpty() && pixels < Math.max(4f, r.width() * r.width() * 0.00006f));
        // The query stays unknown when dark pixels are present but OCR gave no text.
        out.queryKnown = out.empty || !query.isEmpty();
        out.originalQuery = query;
        out.query = query;
        return out;
    }

    /**
     * i picks circle 0, 1 or 2, each with its own thresholds.
     */
    static boolean colour(int c, int i) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return i == 0 ? (r > 215 && g > 175 && r - b > 18 && g - b > 15)
                : i == 1 ? (r > 185 && r - g > 18 && r - b > 12)
                : (b > 135 && b - r > 18 && g > 75 && b > g);
    }

    /**
     * Mid-light near-gray: red from 146 to 234 and a channel spread under 18.
     */
    static boolean grayEdge(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 145 && r < 235 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 18;
    }

    static boolean dark(int c) {
        return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) < 145;
    }

    /**
     * Counts the 27 samples, 3x3 around each of three circles, that match that circle's colour.
     * Samples outside r are skipped.
     */
    static int circleHits(Bitmap frame, Rect r, int y) {
        int score = 0;
        float[] sampled = {0.15f, 0.235f, 0.32f};
        for (int i = 0; i < 3; i++)
            for (float dx : new float[]{-0.012f, 0f, 0.012f})
                for (float dy : new float[]{-0.012f, 0f, 0.012f}) {
                    int x = r.left + Math.round(r.width() * (sampled[i] + dx));
                    int yy = y + Math.round(r.width() * dy);
                    if (r.contains(x, yy) && colour(frame.getPixel(x, yy), i)) score++;
                }
        return score;
    }

    /** Accepts a strip of light, near-gray samples that cluster around their mean. */
    static boolean lightControlRow(Bitmap frame, Rect r, int y) {
        // One slot per STRIP_X by STRIP_DY sample, 6 * 3 = 18. Growing either array overflows
        // these.
        int[] red = new int[18];
        int[] green = new int[18];
        int[] blue = new int[18];
        int count = 0;
        long sr = 0, sg = 0, sb = 0;
        for (float sx : STRIP_X)
            for (float dy : STRIP_DY) {
                int x = r.left + Math.round(r.width() * sx);
                int yy = y + Math.round(r.width() * dy);
                // Any sample outside r rejects the row.
                if (!r.contains(x, yy)) return false;
                int c = frame.getPixel(x, yy);
                red[count] = Color.red(c);
                green[count] = Color.green(c);
                blue[count] = Color.blue(c);
                sr += red[count]; sg += green[count]; sb += blue[count];
                count++;
            }
        int mr = (int) (sr / count), mg = (int) (sg / count), mb = (int) (sb / count);
        // The mean must be light, with every channel at least 200, and near gray, with a spread of
        // at most 40.
        if (Math.min(mr, Math.min(mg, mb)) < 200 || Math.max(mr, Math.max(mg, mb)) - Math.min(mr, Math.min(mg, mb)) > 40) return false;
        int close = 0;
        for (int i = 0; i < count; i++)
            if (Math.abs(red[i] - mr) <= 14 && Math.abs(green[i] - mg) <= 14 && Math.abs(blue[i] - mb) <= 14) close++;
        // At most three samples may stray more than 14 in any channel from the mean.
        return close >= count - 3;
    }

    static final float[] STRIP_X = {0.105f, 0.195f, 0.2775f, 0.39f, 0.55f, 0.72f};
    static final float[] STRIP_DY = {-0.037f, 0f, 0.037f};

    /**
     * Diagnostic text for when no colour row was found. It scans every second row for the best
     * circle score, and y stays -1 only when the band is empty.
     */
    static String missingRowNote(Bitmap frame, Rect r, int top, int bottom) {
        int y = -1, best = -1;
        for (int yy = top; yy < bottom; yy += 2) {
            int score = circleHits(frame, r, yy);
            if (score > best) { best = score; y = yy; }
        }
        if (y < 0) return "顏色列搜尋範圍=" + top + "~" + bottom + "（空）";
        long sr = 0, sg = 0, sb = 0;
        int white = 0, count = 0;
        for (float sx : STRIP_X) for (float dy : STRIP_DY) {
            int x = r.left + Math.round(r.width() * sx), yy = y + Math.round(r.width() * dy);
            if (!r.contains(x, yy)) continue;
            int c = frame.getPixel(x, yy);
            count++; sr += Color.red(c); sg += Color.green(c); sb += Color.blue(c);
            if (Color.red(c) >= 237 && Color.green(c) >= 237 && Color.blue(c) >= 237) white++;
        }
        return "顏色列搜尋範圍=" + top + "~" + bottom + "，圓點最多=" + best + "/27"
                + "@y=" + y + "，該列白點=" + white + "/" + count
                + (count > 0 ? "，平均底色=" + sr / count + "," + sg / count + "," + sb / count : "");
    }

    /**
     * Uses the same 18-sample strip as lightControlRow. A sample is white when every channel is at
     * least 237, and up to three misses are tolerated.
     */
    static boolean whiteControlRow(Bitmap frame, Rect r, int y) {
        int count = 0, white = 0;
        for (float sx : STRIP_X) for (float dy : STRIP_DY) {
            int x = r.left + Math.round(r.width() * sx);
            int yy = y + Math.round(r.width() * dy);
            if (!r.contains(x, yy)) return false;
            int c = frame.getPixel(x, yy);
            count++;
            if (Color.red(c) >= 237 && Color.green(c) >= 237 && Color.blue(c) >= 237) white++;
        }
        return white >= count - 3;
    }
}
