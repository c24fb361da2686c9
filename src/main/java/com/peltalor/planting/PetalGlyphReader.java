package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.List;

/**
 * Reads the shape of each digit glyph of a petal count from the original pixels. It decides only
 * whether a glyph is a 0: one enclosed hole reaching from the top 30% to the bottom 30% of the
 * glyph. Other glyphs become '?'.
 */
final class PetalGlyphReader {
    static final class Read {
        /** One character per glyph, left to right: '0' or '?'. */
        final String shapes;

        Read(String shapes) { this.shapes = shapes; }
    }

    /** The marks are glyph boxes in source pixels, sorted left to right. */
    static Read read(Bitmap source, List<Rect> marks) {
        StringBuilder shapes = new StringBuilder();
        for (Rect mark : marks) shapes.append(zero(source, mark) ? '0' : '?');
        return new Read(shapes.toString());
    }

    private static boolean zero(Bitmap source, Rect mark) {
        int width = mark.width(), height = mark.height();
        boolean[] open = new boolean[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int color = source.getPixel(mark.left + x, mark.top + y);
            int high = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
            int low = Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
            // The ink rule of PetalDigitCrop: dark and low in saturation.
            open[y * width + x] = !(high < 160 && high - low < 35);
        }
        // Background reached from the box edge is outside. Each remaining 4-connected region of
        // non-ink pixels is a hole.
        int[] queue = new int[open.length];
        int holes = 0, holeTop = height, holeBottom = -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int start = 0; start < open.length; start++) {
                int x0 = start % width, y0 = start / width;
                boolean edge = x0 == 0 || y0 == 0 || x0 == width - 1 || y0 == height - 1;
                // The first pass floods from the edge, the second counts what is left.
                if (!open[start] || (pass == 0) != edge) continue;
                int head = 0, size = 1, top = height, bottom = -1;
                queue[0] = start;
                open[start] = false;
                while (head < size) {
                    int point = queue[head++], x = point % width, y = point / width;
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    int[] next = {x > 0 ? point - 1 : -1, x + 1 < width ? point + 1 : -1,
                            y > 0 ? point - width : -1, y + 1 < height ? point + width : -1};
                    for (int index : next) if (index >= 0 && open[index]) {
                        open[index] = false;
                        queue[size++] = index;
                    }
                }
                if (pass == 1) {
                    holes++;
                    holeTop = top;
                    holeBottom = bottom;
                }
            }
        }
        // A 6, 9 or 4 has its hole in one half, an 8 has two.
        return holes == 1 && holeTop < height * .30f && holeBottom >= height * .70f;
    }
}
