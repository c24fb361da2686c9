package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/**
 * Tells a badge showing 0 from its pixels, since text recognition often returns nothing for a
 * lone 0.
 */
final class PetalZeroReader {
    /**
     * The pixel zero test: the digit crop of the bottle's badge holds exactly one glyph and it is
     * shaped as a 0. The bottle is not changed.
     */
    static boolean read(Bitmap panel, Rect viewport, VisionAdapter.Bottle bottle) {
        try (PetalDigitCrop crop = PetalDigitCrop.create(panel, viewport, bottle)) {
            return crop != null && crop.glyphs == 1 && "0".equals(crop.glyph.shapes);
        }
    }

    /**
     * Sets count 0 only when the pixel zero test holds and no text over the number region reads
     * other than zero. Otherwise the bottle is left unchanged.
     */
    static void readLabel(Bitmap frame, Rect viewport, VisionAdapter.Bottle bottle,
            List<CoinVision.Line> pageLines) {
        if (bottle.numberRegion == null || !read(frame, viewport, bottle)) return;
        PetalBadgeReader.Tile region = new PetalBadgeReader.Tile(bottle, bottle.numberRegion,
                bottle.numberRegion, 0);
        if (!PetalBadgeReader.contradictsZero(region, pageLines)) bottle.count = 0;
    }
}
