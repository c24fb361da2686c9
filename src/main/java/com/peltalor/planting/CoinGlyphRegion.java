package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class CoinGlyphRegion {
    /**
     * Scans the rightmost six digit widths of band for gold column runs. The first run must be a
     * solid block, and the runs after it form the glyph. Returns a band-tall region around the
     * glyph, or null.
     */
    static Rect find(Bitmap map, Rect band, float height) {
        // Digit is at least 4. A height of 20 scans a 120-pixel window.
        int digit = Math.max(4, Math.round(height));
        int left = Math.max(band.left, band.right - Math.round(digit * 6f));
        List<Rect> runs = new ArrayList<>();
        Rect run = null;
        for (int x = left; x < band.right; x++) {
            int count = 0;
            int top = band.bottom;
            int bottom = band.top;
            for (int y = band.top; y < band.bottom; y++) {
                if (CoinHudReader.gold(map.getPixel(x, y))) {
                    count++;
                    top = Math.min(top, y);
                    bottom = y + 1;
                }
            }
            // A column counts with at least max(2, 10% of digit) gold pixels.
            if (count >= Math.max(2f, digit * .10f)) {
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
        if (runs.size() < 2) {
            return null;
        }
        // The first run must be a solid, roughly square block.
        Rect block = runs.get(0);
        // A block touching the window start or the band's top or bottom may be cut off, so it is
        // rejected.
        if (block.width() < digit * .60f || block.width() > digit * 1.65f
                || block.height() < digit * .65f || block.height() > digit * 1.70f
                || block.width() < block.height() * .80f || block.left <= left
                || block.top <= band.top || block.bottom >= band.bottom) {
            return null;
        }
        int solid = 0;
        for (int y = block.top; y < block.bottom; y++) {
            for (int x = block.left; x < block.right; x++) {
                if (CoinHudReader.gold(map.getPixel(x, y))) {
                    solid++;
                }
            }
        }
        // At least 65% of the block's box must be gold.
        if (solid < block.width() * block.height() * .65f) {
            return null;
        }
        Rect glyph = new Rect(runs.get(1));
        for (int i = 2; i < runs.size(); i++) {
            // Runs more than 0.75 digit apart end the glyph.
            if (runs.get(i).left - glyph.right > digit * .75f) {
                break;
            }
            glyph.union(runs.get(i));
        }
        // The glyph must start right of the block within one digit, be at most 2.9 digits wide,
        // and be centred within 0.35 digit of the block.
        if (glyph.left - block.right > digit * 1.0f || glyph.left <= block.right || glyph.width() > digit * 2.9f
                || glyph.height() < digit * .45f || glyph.height() > digit * 1.50f
                || Math.abs(glyph.centerY() - block.centerY()) > digit * .35f) {
            return null;
        }
        // Near-white pixels from the block to a third digit past the glyph. At 30% or more the
        // region is accepted without the glyph-shape checks.
        int bright = 0;
        int total = 0;
        for (int y = band.top; y < band.bottom; y++) {
            for (int x = block.left; x < Math.min(band.right, glyph.right + digit / 3); x++) {
                int color = map.getPixel(x, y);
                total++;
                if (Color.red(color) > 220 && Color.green(color) > 220 && Color.blue(color) > 205) {
                    bright++;
                }
            }
        }
        int pad = Math.max(2, digit / 3);
        // The left edge never reaches into the block. The pad is max(2, digit/3).
        Rect region = new Rect(Math.max(block.right + 1, glyph.left - pad), band.top,
                Math.min(band.right, glyph.right + pad), band.bottom);
        return bright >= total * .30f || CoinOneGlyph.matches(map, region)
                || CoinGlyphOutline.matches(map, region) ? region : null;
    }

    /**
     * Horizontal extent of columns holding enough gold, keeping the slot's full height. Null when
     * no column qualifies.
     */
    static Rect inkBounds(Bitmap map, Rect slot, float height) {
        int left = slot.right;
        int right = slot.left;
        for (int x = slot.left; x < slot.right; x++) {
            int count = 0;
            for (int y = slot.top; y < slot.bottom; y++) {
                if (CoinHudReader.gold(map.getPixel(x, y))) {
                    count++;
                }
            }
            if (count >= Math.max(2f, height * .10f)) {
                left = Math.min(left, x);
                right = x + 1;
            }
        }
        return right > left ? new Rect(left, slot.top, right, slot.bottom) : null;
    }
}
