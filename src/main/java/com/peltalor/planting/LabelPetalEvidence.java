package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Gives a bottle read from its label the badge evidence the capsule reader gives its bottles:
 * badge, capsuleInk, numberRegion and numberGlyphs.
 */
final class LabelPetalEvidence {
    /**
     * The ink is the dark digit blobs centred in the number's box, or, without a number, in the
     * badge region above the label. Without ink on a white badge the bottle is left unchanged.
     */
    static void attach(Bitmap frame, Rect viewport, VisionAdapter.Bottle bottle,
            CoinVision.Line number) {
        Rect area = number != null ? number.box : PetalBadgeReader.region(viewport, bottle.label);
        if (area == null) return;
        Rect mark = null;
        // The scan reaches one glyph height (3% of the width) beyond the area on both sides, so a
        // blob centred in it is found whole. Only the height is cut, as ink() splits the columns
        // by the width.
        int glyph = Math.round(viewport.width() * .030f);
        Rect band = new Rect(viewport.left, viewport.top, viewport.right,
                Math.min(viewport.bottom, area.bottom + glyph));
        for (Rect ink : PetalCapsuleReader.ink(frame, band, Math.max(viewport.top, area.top - glyph))) {
            if (!area.contains(ink.centerX(), ink.centerY())) continue;
            // Blobs more than 1.2% of the width apart vertically are not one number.
            if (mark != null && Math.abs(ink.centerY() - mark.centerY()) >= viewport.width() * .012)
                return;
            if (mark == null) mark = new Rect(ink);
            else mark.union(ink);
        }
        // Like a capsule mark: at most 14% of the width and on a white badge.
        if (mark == null || mark.width() > viewport.width() * .140
                || !PetalSlotReader.onWhiteBadge(frame, viewport, mark)) return;
        Rect numbers = new Rect(mark);
        // Negative insets grow the mark by 3% of width sideways and 1.8% vertically.
        numbers.inset(-Math.round(viewport.width() * .030f),
                -Math.round(viewport.width() * .018f));
        bottle.badge = new Point(mark.centerX(), mark.centerY());
        bottle.numberRegion = numbers;
        bottle.capsuleInk = mark;
        try (PetalDigitCrop crop = PetalDigitCrop.create(frame, viewport, bottle)) {
            if (crop != null) {
                bottle.numberGlyphs = crop.glyphs;
                // A digit count that differs from the glyph count clears the count.
                if (bottle.count != null
                        && Integer.toString(bottle.count).length() != crop.glyphs)
                    bottle.count = null;
            }
        }
    }
}
