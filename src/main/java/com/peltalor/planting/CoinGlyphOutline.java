package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

final class CoinGlyphOutline {
    /**
     * Accepts a slot lying fully inside the bitmap, with area up to 300000, whose gold ink box is
     * at least 12 tall, 0.2 to 3 times as wide as tall, 15% to 85% filled, and has a probe-wide
     * gap on every side.
     */
    static boolean matches(Bitmap map, Rect slot) {
        // The long product keeps a huge slot from overflowing the area check.
        if (slot == null || !new Rect(0, 0, map.getWidth(), map.getHeight()).contains(slot)
                || slot.height() < 12 || (long) slot.width() * slot.height() > 300_000L) {
            return false;
        }
        Rect ink = null;
        int fill = 0;
        for (int y = slot.top; y < slot.bottom; y++) {
            for (int x = slot.left; x < slot.right; x++) {
                if (CoinHudReader.gold(map.getPixel(x, y))) {
                    if (ink == null) {
                        ink = new Rect(x, y, x + 1, y + 1);
                    } else {
                        ink.union(x, y, x + 1, y + 1);
                    }
                    fill++;
                }
            }
        }
        if (ink == null) {
            return false;
        }
        int height = ink.height();
        int width = ink.width();
        // For example, ink 40 tall gives probe 3. The side-gap checks keep every x±probe, y±probe
        // lookup inside the slot, so getPixel stays in bounds.
        int probe = Math.max(2, (int) Math.ceil(height * .07f));
        if (height < 12 || width < height * .20f || width > height * 3 || fill < width * height * .15f
                || fill > width * height * .85f || ink.left - slot.left < probe
                || slot.right - ink.right < probe || ink.top - slot.top < probe
                || slot.bottom - ink.bottom < probe) {
            return false;
        }
        // Gold ink should be surrounded by a bright (near white) outline.
        int outside = 0;
        int bright = 0;
        for (int y = ink.top; y < ink.bottom; y++) {
            for (int x = ink.left; x < ink.right; x++) {
                if (!CoinHudReader.gold(map.getPixel(x, y))) {
                    continue;
                }
                for (int side = 0; side < 4; side++) {
                    int dx = side == 0 ? -probe : side == 1 ? probe : 0;
                    int dy = side == 2 ? -probe : side == 3 ? probe : 0;
                    int color = map.getPixel(x + dx, y + dy);
                    if (!CoinHudReader.gold(color)) {
                        outside++;
                        if (Color.red(color) > 220 && Color.green(color) > 220
                                && Color.blue(color) > 220) {
                            bright++;
                        }
                    }
                }
            }
        }
        // No non-gold neighbour at all means no outline, so the result is false.
        return outside > 0 && bright >= outside * .70f;
    }
}
