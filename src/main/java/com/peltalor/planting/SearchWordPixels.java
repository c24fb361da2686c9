package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Compares the glyphs typed into the search field with the pixels of the
 * bottle's label. Every plausible glyph density of the label is tried; the
 * label is accepted only when exactly one density/position matches.
 */
final class SearchWordPixels {

    /**
     * Outcome of one comparison. The reason text is a diagnostic and is filled in whether or not
     * the label matched.
     */
    static final class Read {
        final boolean matched;
        final String reason;

        Read(boolean matched, String reason) {
            this.matched = matched;
            this.reason = reason;
        }
    }

    /**
     * Convenience form of read that keeps only the verdict and drops the reason.
     */
    static boolean matches(Bitmap bitmap, Rect panel,
                           FlowerSearchVision.Read read,
                           VisionAdapter.Bottle bottle,
                           String query) {
        return read(bitmap, panel, read, bottle, query).matched;
    }

    static Read read(Bitmap bitmap, Rect panel,
                     FlowerSearchVision.Read read,
                     VisionAdapter.Bottle bottle,
                     String query) {
        // The query must be 2 to 20 Han characters and the OCR name 2 to 22 long, so queryLength
        // is never zero and never exceeds the largest density tried below.
        if (read == null || read.field == null
            || query == null
            || !query.matches("[\\p{IsHan}]{2,20}")
            || !bottle.nameKnown || bottle.name == null
            || bottle.name.length() < 2
            || bottle.name.length() > 22
            || bottle.label == null) {
            return new Read(false, "查詢／花名區域未完整");
        }
        Rect typed = queryRegion(panel, read.field, 2);
        // Intersecting fails on an empty region, which queryRegion returns when the query area and
        // the field do not overlap.
        if (!typed.intersect(read.field)
            || !panel.contains(bottle.label)) {
            return new Read(false, "字形範圍超出畫面");
        }
        Rect typedInk = tight(bitmap, typed);
        Rect physicalInk = tight(bitmap, bottle.label);
        int queryLength = query.length();
        // Each typed glyph must be 0.65 to 1.4 times as wide as the ink is tall. At height 20 with
        // 3 characters, the ink width must lie between 39 and 84.
        if (typedInk == null || physicalInk == null
            || typedInk.height() < 9
            || physicalInk.height() < 9
            || typedInk.width() / (float) queryLength
                < typedInk.height() * 0.65f
            || typedInk.width() / (float) queryLength
                > typedInk.height() * 1.4f) {
            return new Read(false, "查詢字形不完整");
        }
        // The query fixes the glyph count, so the typed ink is cut into equal slices rather than
        // searched for gaps.
        boolean[][] sample = letters(bitmap, typedInk, queryLength);
        if (sample == null) return new Read(false, "查詢缺少完整筆畫");
        // exact counts passing positions across all densities, so two passing offsets, even at one
        // density, reject the label.
        int exact = 0;
        int matchedDensity = 0;
        int candidates = 0;
        // These track the offset with the highest average together with its own minimum, not the
        // highest minimum. They only feed the reason text.
        double bestMinimum = 0.0;
        double bestAverage = 0.0;
        // The label's glyph count is unknown, so every count from the query length up to 22 is
        // tried. Only counts giving plausible glyph proportions are cut.
        for (int glyphs = queryLength; glyphs <= 22; glyphs++) {
            float slot = physicalInk.width() / (float) glyphs;
            if (slot < physicalInk.height() * 0.65f
                || slot > physicalInk.height() * 1.4f) continue;
            Rect[] cells = physicalCells(bitmap, physicalInk, glyphs);
            if (cells == null) continue;
            // candidates counts densities that could be cut into cells, even when resampling a
            // cell then fails.
            candidates++;
            boolean[][] physical = letters(bitmap, cells);
            if (physical == null) continue;
            // Every position where the whole query fits inside the label is tried.
            for (int offset = 0; offset <= glyphs - queryLength; offset++) {
                double minimum = 1.0;
                double average = 0.0;
                for (int i = 0; i < queryLength; i++) {
                    boolean[] typedPixels = sample[i];
                    boolean[] physicalPixels = physical[offset + i];
                    double recall = coverage(typedPixels, physicalPixels);
                    double precision = coverage(physicalPixels, typedPixels);
                    // Score both directions: query ink must be present in
                    // the label and label ink must be explained by the query.
                    double score = Math.min(recall, precision);
                    minimum = Math.min(minimum, score);
                    average += score;
                }
                average /= queryLength;
                if (average > bestAverage) {
                    bestMinimum = minimum;
                    bestAverage = average;
                }
                // The weakest glyph must reach 0.87 and the mean 0.9, so one poor glyph cannot be
                // carried by the others.
                if (minimum >= 0.87 && average >= 0.9) {
                    exact++;
                    // Holds the last passing density, which is meaningful only when exact ends at
                    // 1.
                    matchedDensity = glyphs;
                }
            }
        }
        // Scores are reported in thousandths, for example 0.9124 becomes 912.
        return new Read(exact == 1,
            "像素切字=" + (matchedDensity > 0
                ? matchedDensity : "未確認") + "／OCR字數="
                + bottle.name.length() + "，切法=" + candidates
                + "，符合位置=" + exact + "，最低／平均="
                + Math.round(bestMinimum * 1000) + "/"
                + Math.round(bestAverage * 1000));
    }

    /**
     * Cuts the label ink into glyph cells at fully blank columns near evenly spaced dividers. It
     * returns null when any divider or cell fails, which rules out that density.
     */
    static Rect[] physicalCells(Bitmap bitmap,
                                Rect ink,
                                int glyphs) {
        int[] columns = new int[ink.width()];
        for (int x = 0; x < columns.length; x++) {
            for (int y = ink.top; y < ink.bottom; y++) {
                if (ink(bitmap.getPixel(ink.left + x, y))) columns[x]++;
            }
        }
        int[] boundaries = new int[glyphs + 1];
        boundaries[glyphs] = ink.width();
        float nominal = ink.width() / (float) glyphs;
        for (int i = 1; i < glyphs; i++) {
            int center = Math.round(nominal * i);
            // With width 100 and 4 glyphs, nominal is 25 and the radius is 3, so the first divider
            // is sought in columns 22 to 28. At each distance the left side is tried first.
            int searchRadius = Math.max(1,
                Math.round(nominal * 0.12f));
            int split = -1;
            // Nearest blank column within the search radius of the
            // ideal divider.
            for (int distance = 0; distance <= searchRadius
                && split < 0; distance++) {
                int[] candidates = {center - distance, center + distance};
                for (int x : candidates) {
                    // Dividers must move strictly rightward, which keeps every cell at least one
                    // column wide.
                    if (x > boundaries[i - 1] && x < columns.length
                        && columns[x] == 0) {
                        split = x;
                        break;
                    }
                }
            }
            if (split < 0) return null;
            boundaries[i] = split;
        }
        Rect[] cells = new Rect[glyphs];
        for (int i = 0; i < glyphs; i++) {
            cells[i] = tight(bitmap, new Rect(
                ink.left + boundaries[i], ink.top,
                ink.left + boundaries[i + 1], ink.bottom));
            // Each tightened cell must be 0.45 to 1.4 times the ink height wide, otherwise this
            // density is rejected.
            if (cells[i] == null
                || cells[i].width() < ink.height() * 0.45f
                || cells[i].width() > ink.height() * 1.4f) return null;
        }
        return cells;
    }

    static Rect queryRegion(Rect panel, Rect field, int inset) {
        // The query text is taken from 11% to 87% of the panel width, for example x 110 to 870 for
        // a panel at 0 of width 1000. It is inset vertically and clipped to the field.
        Rect region = new Rect(
            panel.left + Math.round(panel.width() * 0.11f),
            field.top + inset,
            panel.left + Math.round(panel.width() * 0.87f),
            field.bottom - inset);
        if (!region.intersect(field)) region.setEmpty();
        return region;
    }

    static boolean ink(int pixel) {
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        // Ink is dark and nearly grey: the brightest channel is below 180 and the channel spread
        // below 40. So (100,110,120) counts, while (150,60,60) does not.
        return Math.max(red, Math.max(green, blue)) < 180
            && Math.max(red, Math.max(green, blue))
                - Math.min(red, Math.min(green, blue)) < 40;
    }

    /**
     * Bounding box of the ink pixels. Null when the region is empty, reaches outside the bitmap,
     * or holds no ink.
     */
    static Rect tight(Bitmap bitmap, Rect region) {
        if (region.left < 0 || region.top < 0
            || region.right > bitmap.getWidth()
            || region.bottom > bitmap.getHeight()
            || region.isEmpty()) return null;
        Rect result = null;
        for (int y = region.top; y < region.bottom; y++) {
            for (int x = region.left; x < region.right; x++) {
                if (!ink(bitmap.getPixel(x, y))) continue;
                if (result == null) {
                    result = new Rect(x, y, x + 1, y + 1);
                } else {
                    result.union(x, y, x + 1, y + 1);
                }
            }
        }
        return result;
    }

    static boolean[][] letters(Bitmap bitmap,
                               Rect region,
                               int glyphs) {
        // Each equal slice is tightened to its own ink, so a glyph's position inside its slice
        // does not affect the mask.
        Rect[] cells = new Rect[glyphs];
        for (int i = 0; i < glyphs; i++) {
            cells[i] = tight(bitmap, new Rect(
                region.left + Math.round(region.width() * i
                    / (float) glyphs),
                region.top,
                region.left + Math.round(region.width() * (i + 1)
                    / (float) glyphs),
                region.bottom));
        }
        return letters(bitmap, cells);
    }

    static boolean[][] letters(Bitmap bitmap, Rect[] cells) {
        // Each cell is resampled to a 32x32 mask by area-weighted coverage, so glyphs of different
        // pixel sizes compare directly. Null if any cell is missing or narrower than 3 px.
        boolean[][] result = new boolean[cells.length][32 * 32];
        for (int i = 0; i < cells.length; i++) {
            Rect cell = cells[i];
            if (cell == null || cell.width() < 3) return null;
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    double left = cell.left
                        + cell.width() * x / 32.0;
                    double right = cell.left
                        + cell.width() * (x + 1) / 32.0;
                    double top = cell.top
                        + cell.height() * y / 32.0;
                    double bottom = cell.top
                        + cell.height() * (y + 1) / 32.0;
                    double covered = 0.0;
                    for (int py = (int) top;
                         py < Math.ceil(bottom); py++) {
                        for (int px = (int) left;
                             px < Math.ceil(right); px++) {
                            if (!ink(bitmap.getPixel(px, py))) continue;
                            // A pixel only partly inside a mask cell contributes just its
                            // overlapping area.
                            covered += (Math.min(right, px + 1)
                                    - Math.max(left, px))
                                * (Math.min(bottom, py + 1)
                                    - Math.max(top, py));
                        }
                    }
                    double coverage = covered
                        / ((right - left) * (bottom - top));
                    // Each 32x32 mask cell is ink when more than 96/255
                    // of its area is covered by ink pixels.
                    result[i][y * 32 + x] = coverage > 0.3764705882352941;
                }
            }
        }
        return result;
    }

    /**
     * Fraction of expected ink cells that have actual ink in their 3x3 neighbourhood, for example
     * 54 of 60 gives 0.9.
     */
    static double coverage(boolean[] expected, boolean[] actual) {
        int total = 0;
        int covered = 0;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                if (!expected[y * 32 + x]) continue;
                total++;
                boolean nearby = false;
                // Expected ink counts when actual ink lies within one cell.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx < 0 || nx >= 32
                            || ny < 0 || ny >= 32) {
                            continue;
                        }
                        if (actual[ny * 32 + nx]) nearby = true;
                    }
                }
                if (nearby) covered++;
            }
        }
        // Masks with fewer than 60 ink cells score 0, so a faint or near-empty glyph can never
        // pass the thresholds.
        return total < 60 ? 0.0 : covered / (double) total;
    }
}
