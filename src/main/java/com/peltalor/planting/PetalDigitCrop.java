package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Grey-scaled, scaled-up crop of a bottle's count digits. */
final class PetalDigitCrop implements AutoCloseable {
    final VisionAdapter.Bottle bottle;
    final Bitmap image;
    final Rect source;
    final int glyphs;
    PetalGlyphReader.Read glyph;

    PetalDigitCrop(VisionAdapter.Bottle bottle, Bitmap image,
                   Rect source, int glyphs) {
        this.bottle = bottle;
        this.image = image;
        this.source = source;
        this.glyphs = glyphs;
    }

    /**
     * The strip lies left of the badge, from 18% to 3% of the frame width before badge.x and 3.5%
     * of the width above and below badge.y. For a 1000 px frame with the badge at (800,500), this
     * gives Rect(620,465,770,535).
     */
    static Rect plusRegion(Rect frame, Point badge) {
        int side = frame.width();
        int halfHeight = Math.round(side * .035f);
        return new Rect(badge.x - Math.round(side * .18f),
                badge.y - halfHeight,
                badge.x - Math.round(side * .03f),
                badge.y + halfHeight);
    }

    /**
     * The margin is 0.3% of the frame width, but at least 2 px; a 1000 px frame gives 3.
     */
    static int rim(Rect frame) {
        return Math.max(2, Math.round(frame.width() * .003f));
    }

    static Rect strip(Rect frame, VisionAdapter.Bottle bottle) {
        // An explicit number region wins over the badge-derived strip. It is copied, so callers
        // may inset the result.
        return bottle.numberRegion != null ? new Rect(bottle.numberRegion)
                : plusRegion(frame, bottle.badge);
    }

    static String geometryProblem(Rect frameRegion, VisionAdapter.Bottle bottle) {
        // && binds tighter than ||, so this fails when the badge is missing, or when both slot and
        // number region are missing.
        if (bottle.slot == null && bottle.numberRegion == null || bottle.badge == null) {
            return "缺少數字區域或錨點";
        }
        Rect region = strip(frameRegion, bottle);
        Rect fence = new Rect(region);
        int rim = rim(frameRegion);
        // The strip grown by one rim must fit the frame, because create samples a rim-wide ring
        // around each digit.
        fence.inset(-rim, -rim);
        if (!frameRegion.contains(fence)) {
            // Only a fence that overruns the bottom edge alone gets the message carrying both
            // bottom coordinates.
            return fence.left >= frameRegion.left && fence.right <= frameRegion.right
                    && fence.top >= frameRegion.top
                    ? "裁圖留邊超出視窗下緣（" + fence.bottom
                    + ">" + frameRegion.bottom + "）" : "裁圖留邊超出遊戲視窗";
        }
        // Null means the layout is usable; any text is a reason to reject.
        return region.width() < 8 || region.height() < 6 ? "數字區域過小" : null;
    }

    /** Tries a tight and a wider vertical tolerance and keeps the crop with more glyphs. */
    static PetalDigitCrop create(Bitmap source, Rect frameRegion, VisionAdapter.Bottle bottle) {
        // The tolerance is a fraction of the frame width: 15 px versus 30 px from the badge row at
        // 1000 px.
        PetalDigitCrop tight = create(source, frameRegion, bottle, 0.015f);
        PetalDigitCrop loose = create(source, frameRegion, bottle, 0.03f);
        // More glyphs wins; a tie keeps the tight crop.
        if (loose == null || (tight != null && tight.glyphs >= loose.glyphs)) {
            // The losing crop's bitmap is recycled, so only the returned crop holds one.
            if (loose != null) loose.close();
            return tight;
        }
        if (tight != null) tight.close();
        return loose;
    }

    static PetalDigitCrop create(Bitmap source, Rect frameRegion,
                                 VisionAdapter.Bottle bottle, float rowTolerance) {
        // Any doubtful layout rejects the crop.
        if (!new Rect(0, 0, source.getWidth(), source.getHeight())
                .contains(frameRegion) || geometryProblem(frameRegion, bottle) != null) {
            return null;
        }
        int side = frameRegion.width();
        int inset = rim(frameRegion);
        Point badge = bottle.badge;
        Rect analysis = strip(frameRegion, bottle);
        int width = analysis.width(), height = analysis.height();
        // The ink flags double as the visited set. Each pixel is cleared when queued, so it enters
        // the queue at most once and width*height slots never overflow.
        boolean[] ink = new boolean[width * height];
        int[] queue = new int[width * height];
        // Dark, low-saturation pixels count as ink.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int color = source.getPixel(analysis.left + x, analysis.top + y);
            int high = Math.max(Color.red(color), Math.max(Color.green(color),
                    Color.blue(color)));
            int low = Math.min(Color.red(color), Math.min(Color.green(color),
                    Color.blue(color)));
            // For example, (90,95,100) is ink, while (150,60,60) is not because its channel spread
            // is too wide.
            ink[y * width + x] = high < 160 && high - low < 35;
        }
        List<Rect> marks = new ArrayList<>(), commas = new ArrayList<>();
        for (int start = 0; start < ink.length; start++) {
            if (!ink[start]) continue;
            // left and top start at the far edge and right and bottom at 0, so the first pixel
            // sets the box.
            int head = 0, size = 1, left = width, right = 0, top = height,
                    bottom = 0;
            queue[head] = start;
            ink[start] = false;
            while (head < size) {
                int point = queue[head++];
                int x = point % width, y = point / width;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                // The eight neighbours are checked, so diagonally touching pixels join one
                // component.
                for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1;
                                                      dx++) {
                    int px = x + dx, py = y + dy;
                    if (px < 0 || px >= width || py < 0 || py >= height) continue;
                    int index = py * width + px;
                    if (ink[index]) {
                        ink[index] = false;
                        queue[size++] = index;
                    }
                }
            }
            Rect box = new Rect(analysis.left + left, analysis.top + top,
                    analysis.left + right + 1, analysis.top + bottom + 1);
            // The height limit is 6 px or 1.2% of the frame width, whichever is larger.
            if (bottom - top + 1 < Math.max(6f, side * .012f)) {
                // Short components are comma candidates.
                commas.add(box);
            } else if (Math.abs(analysis.top + (top + bottom) / 2 - badge.y)
                    > frameRegion.width() * rowTolerance) {
                // Components off the badge's row are skipped.
                continue;
            } else {
                // A digit is surrounded by a bright rim.
                int ringPixels = 0, bright = 0;
                // The ring sits one rim outside the component. geometryProblem kept that margin
                // inside the frame, which create checked lies inside the bitmap.
                for (int y = top - inset; y <= bottom + inset; y++) {
                    for (int x = left - inset; x <= right + inset; x++) {
                        if (x != left - inset && x != right + inset
                                && y != top - inset
                                && y != bottom + inset) {
                            continue;
                        }
                        ringPixels++;
                        int color = source.getPixel(analysis.left + x,
                                analysis.top + y);
                        if (Color.red(color) > 220 && Color.green(color) > 220
                                && Color.blue(color) > 220) {
                            bright++;
                        }
                    }
                }
                // A ring under 45% bright drops the component. A ring from 45% to 65% bright, a
                // component touching the strip edge, or one taller than 4.5% of the frame width
                // rejects the whole crop.
                if (bright < ringPixels * .45) continue;
                if (bright < ringPixels * .65 || left == 0 || top == 0
                        || right == width - 1 || bottom == height - 1
                        || bottom - top + 1 > side * .045f) {
                    return null;
                }
                marks.add(box);
            }
        }
        // Left-to-right order is needed for the gap and comma checks.
        marks.sort(Comparator.comparingInt(mark -> mark.left));
        // One to five glyphs, matching the at most five digits value() accepts.
        if (marks.isEmpty() || marks.size() > 5) return null;
        Rect bounds = new Rect(marks.get(0));
        // The shortest glyph must reach 70% of the tallest.
        int minHeight = marks.stream().mapToInt(mark -> mark.height()).min().orElse(0);
        int maxHeight = marks.stream().mapToInt(mark -> mark.height()).max().orElse(0);
        if (minHeight < maxHeight * .7) return null;
        for (int i = 0; i < marks.size(); i++) {
            Rect mark = marks.get(i);
            // Each glyph must be centred within a quarter height of the first, and be no wider
            // than 1.05 times the tallest height.
            if (Math.abs(mark.centerY() - marks.get(0).centerY())
                    > maxHeight * .25 || mark.width() > maxHeight * 1.05) {
                return null;
            }
            if (i > 0) {
                Rect prior = marks.get(i - 1);
                int gap = mark.left - prior.right;
                // Overlapping boxes reject the crop.
                if (gap < 0) return null;
                if (gap > maxHeight * .9) {
                    // A wide gap before the last three digits needs a comma inside it.
                    boolean comma = i == marks.size() - 3 && gap < maxHeight * 1.8
                            && commas.stream().anyMatch(glyph -> glyph.left >= prior.right
                            && glyph.right <= mark.left
                            && glyph.width() < maxHeight * .5
                            && glyph.height() < maxHeight * .55
                            && glyph.centerY() > mark.centerY()
                            && Math.abs(glyph.bottom - mark.bottom)
                            < maxHeight * .35);
                    if (!comma) return null;
                }
            }
            bounds.union(mark);
        }
        // One pixel of margin around the glyphs.
        bounds.inset(-1, -1);
        if (!frameRegion.contains(bounds)) return null;
        // The scale aims for 40 px glyph height, clamped to 2–6×: height 10 gives 4×, 30 gives 2×,
        // and 5 gives 6×.
        float scale = Math.max(2f, Math.min(6f, 40f / maxHeight));
        int wide = Math.round(bounds.width() * scale);
        int high = Math.round(bounds.height() * scale);
        // A 16 px white border surrounds the scaled glyphs on every side.
        final int gutter = 16;
        Bitmap output = Bitmap.createBitmap(wide + gutter * 2,
                high + gutter * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(gray));
        canvas.drawBitmap(source, bounds, new Rect(gutter, gutter,
                gutter + wide, gutter + high), paint);
        // The glyph count is kept so value() can require the same number of digits.
        PetalDigitCrop crop = new PetalDigitCrop(bottle, output, bounds, marks.size());
        // Glyph boxes are read from the original pixels.
        crop.glyph = PetalGlyphReader.read(source, marks);
        return crop;
    }

    Integer parsed(String text) {
        return value(text);
    }

    /** Accepts only at confidence 85 or above. */
    Integer accept(String text, int confidence) {
        // The bands do not overlap: 85 and up, 70–84, and 40–69. Below 40 nothing is accepted.
        return confidence >= 85 ? value(text) : null;
    }

    /** Accepts confidence from 70 up to below 85. */
    Integer acceptLow(String text, int confidence) {
        return confidence >= 70 && confidence < 85 ? value(text) : null;
    }

    /**
     * Accepts a confidence from 40 up to below 70 only when the read
     * matches the earlier candidate.
     */
    Integer acceptConfirming(String text, int confidence, Integer candidate) {
        return candidate != null && confidence >= 40 && confidence < 70
                && candidate.equals(value(text)) ? candidate : null;
    }

    Integer acceptSearching(String text, int confidence) {
        return confidence >= 40 && confidence < 70 ? value(text) : null;
    }

    private Integer value(String text) {
        if (text == null) return null;
        text = text.trim();
        // This allows 0, 1–99999 without a comma, or 1,000–99,999 with exactly one comma.
        if (!text.matches("(?:0|[1-9][0-9]{0,4}|[1-9][0-9]?,[0-9]{3})")) {
            return null;
        }
        text = text.replace(",", "");
        // The comma is not a glyph, so "1,234" must come from four glyphs.
        if (text.length() != glyphs) return null;
        return Integer.valueOf(text);
    }

    @Override
    public void close() {
        // Only the scaled output is recycled; the source bitmap stays with the caller.
        image.recycle();
    }
}
