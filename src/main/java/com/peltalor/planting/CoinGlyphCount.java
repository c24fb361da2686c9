package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class CoinGlyphCount {
    /**
     * Returns how many digit-like runs (1 to 3) sit in slot, or 0 when the outline check fails or
     * any run breaks the shape rules.
     */
    static int read(Bitmap map, Rect slot) {
        if (!CoinGlyphOutline.matches(map, slot)) {
            return 0;
        }
        List<Rect> runs = new ArrayList<>();
        Rect run = null;
        for (int x = slot.left; x < slot.right; x++) {
            int count = 0;
            int top = slot.bottom;
            int bottom = slot.top;
            for (int y = slot.top; y < slot.bottom; y++) {
                if (CoinHudReader.gold(map.getPixel(x, y))) {
                    count++;
                    top = Math.min(top, y);
                    bottom = y + 1;
                }
            }
            // A column counts when it has at least max(2, 8% of slot height) gold pixels. A
            // 50-tall slot needs 4.
            if (count >= Math.max(2f, slot.height() * .08f)) {
                if (run == null) {
                    run = new Rect(x, top, x + 1, bottom);
                } else {
                    run.union(x, top, x + 1, bottom);
                }
            } else if (run != null) {
                runs.add(run);
                run = null;
            }
        }
        if (run != null) {
            runs.add(run);
        }
        // No runs, or more than three, is treated as unreadable rather than capped.
        if (runs.isEmpty() || runs.size() > 3) {
            return 0;
        }
        int height = 0;
        for (Rect item : runs) {
            height = Math.max(height, item.height());
        }
        // Every run must look like a glyph of similar size on the same baseline.
        Rect previous = null;
        for (Rect item : runs) {
            if (item.height() < height * .8f || item.width() < height * .18f || item.width() > height * 1.10f
                    || (previous != null && (item.left - previous.right > height * .60f
                    || Math.abs(item.centerY() - previous.centerY()) > height * .12f))) {
                return 0;
            }
            previous = item;
        }
        return runs.size();
    }
}
