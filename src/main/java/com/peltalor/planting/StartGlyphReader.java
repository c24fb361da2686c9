package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Finds the start button of a stopped white panel by its glyph: a round green disc holding a white
 * play triangle that points right. Returns its centre, or null when none or several match.
 */
final class StartGlyphReader {
    static Point read(Bitmap image, Rect band, int width) {
        Rect area = new Rect(band);
        if (!area.intersect(0, 0, image.getWidth(), image.getHeight())) return null;
        // Same grid and green test as CoinVision.control on a white panel.
        int step = Math.max(2, width / 360), columns = area.width() / step, rows = area.height() / step;
        if (columns == 0 || rows == 0) return null;
        boolean[] green = new boolean[columns * rows], seen = new boolean[columns * rows];
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            int c = image.getPixel(area.left + column * step, area.top + row * step);
            green[row * columns + column] = Color.green(c) > 100 && Color.green(c) > Color.red(c) * 1.35
                    && Color.green(c) > Color.blue(c) * 1.10;
        }
        Point result = null;
        int[] queue = new int[columns * rows];
        for (int start = 0; start < green.length; start++) {
            if (!green[start] || seen[start]) continue;
            int head = 0, tail = 0, left = columns, right = 0, top = rows, bottom = 0;
            queue[tail++] = start; seen[start] = true;
            while (head < tail) {
                int value = queue[head++], column = value % columns, row = value / columns;
                left = Math.min(left, column); right = Math.max(right, column);
                top = Math.min(top, row); bottom = Math.max(bottom, row);
                int[] next = {column > 0 ? value - 1 : -1, column + 1 < columns ? value + 1 : -1,
                        row > 0 ? value - columns : -1, row + 1 < rows ? value + columns : -1};
                for (int neighbor : next) if (neighbor >= 0 && green[neighbor] && !seen[neighbor]) {
                    seen[neighbor] = true; queue[tail++] = neighbor;
                }
            }
            int blobWidth = (right - left + 1) * step, blobHeight = (bottom - top + 1) * step;
            // The disc is 4%–16% of the width, nearly round, and its green fills 45%–85% of its box
            // (a full disc is 78.5%, less the triangle).
            if (blobWidth < width * .04 || blobHeight < width * .04 || blobWidth > width * .16
                    || blobHeight > width * .16 || blobWidth > blobHeight * 1.25 || blobHeight > blobWidth * 1.25
                    || tail * step * step < blobWidth * blobHeight * .45
                    || tail * step * step > blobWidth * blobHeight * .85) continue;
            int cx = area.left + left * step + blobWidth / 2, cy = area.top + top * step + blobHeight / 2;
            int size = Math.max(blobWidth, blobHeight);
            if (!whitePanel(image, cx, cy, size) || !playTriangle(image, cx, cy, size)) continue;
            // A second glyph makes the result ambiguous.
            if (result != null) return null;
            result = new Point(cx, cy);
        }
        return result;
    }

    /** At least six of eight samples just outside the disc are panel white. */
    private static boolean whitePanel(Bitmap image, int cx, int cy, int size) {
        int clear = 0;
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4.0;
            int x = cx + (int) (Math.cos(angle) * size * .7), y = cy + (int) (Math.sin(angle) * size * .7);
            if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
                    && white(image.getPixel(x, y))) clear++;
        }
        return clear >= 6;
    }

    /**
     * The white ink inside the disc must be a right-pointing triangle: its leftmost quarter spans
     * at least twice the height of its rightmost quarter, which a stop square or pause bars do not.
     */
    private static boolean playTriangle(Bitmap image, int cx, int cy, int size) {
        int reach = Math.round(size * .35f), first = -1, last = -1, ink = 0;
        int[] spans = new int[2 * reach + 1];
        for (int dx = -reach; dx <= reach; dx++) {
            int count = 0;
            for (int dy = -reach; dy <= reach; dy++) {
                int x = cx + dx, y = cy + dy;
                // Only the round middle of the disc is read, never the panel beyond its edge.
                if (dx * dx + dy * dy <= reach * reach && x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
                        && white(image.getPixel(x, y))) count++;
            }
            spans[dx + reach] = count;
            ink += count;
            if (count > 0) { if (first < 0) first = dx + reach; last = dx + reach; }
        }
        if (first < 0 || last - first < size * .15 || ink < size * size * .04 || ink > size * size * .4) return false;
        int quarter = Math.max(1, (last - first + 1) / 4), head = 0, tip = 0;
        for (int i = 0; i < quarter; i++) {
            head = Math.max(head, spans[first + i]);
            tip = Math.max(tip, spans[last - i]);
        }
        return head >= tip * 2;
    }

    private static boolean white(int c) {
        return Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 210;
    }
}
