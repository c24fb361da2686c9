package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.BitSet;

/**
 * Ink snapshot of the typed query, used to tell whether the query changed between frames without
 * OCR.
 */
final class SearchQueryPixels {
    final Rect viewport;
    final Rect field;
    final int width;
    final int height;
    final BitSet ink;

    private SearchQueryPixels(Rect viewport, Rect field, Rect region, BitSet ink) {
        // The rectangles are copied, so later changes to the caller's Rects do not alter the
        // snapshot.
        this.viewport = new Rect(viewport);
        this.field = new Rect(field);
        width = region.width();
        height = region.height();
        this.ink = ink;
    }

    static SearchQueryPixels read(Bitmap screen, VisionAdapter.Result state) {
        Rect panel = state.panel.viewport;
        FlowerSearchVision.Read search = state.search;
        if (search == null || search.field == null || search.empty
                || !panel.contains(search.field)) {
            return null;
        }
        Rect field = search.field;
        // intersect() returns false and leaves region unchanged when there is no overlap.
        Rect region = SearchWordPixels.queryRegion(panel, field, Math.max(2, field.height() / 6));
        if (!region.intersect(field)) {
            return null;
        }
        Rect exact = SearchWordPixels.tight(screen, region);
        // Text must be at least 8 px tall, 1.6% to 70% of panel width wide, and 25% to 85% of
        // field height tall.
        if (exact == null || exact.height() < 8
                || exact.width() < panel.width() * 0.016
                || exact.width() > panel.width() * 0.700
                || exact.height() < field.height() * 0.250
                || exact.height() > field.height() * 0.850) {
            return null;
        }
        BitSet pattern = new BitSet(exact.width() * exact.height());
        for (int y = 0; y < exact.height(); y += 1) {
            for (int x = 0; x < exact.width(); x += 1) {
                if (SearchWordPixels.ink(screen.getPixel(exact.left + x, exact.top + y))) {
                    // Row-major bit index. Equal width and height keep indexes comparable in
                    // same().
                    pattern.set(y * exact.width() + x);
                }
            }
        }
        if (pattern.cardinality() < 12) {
            return null;
        }
        return new SearchQueryPixels(panel, field, exact, pattern);
    }

    boolean same(SearchQueryPixels other) {
        if (other == null || !viewport.equals(other.viewport) || width != other.width
                || height != other.height || !ink.equals(other.ink)) {
            return false;
        }
        // With viewport width 1080, the field may shift 10 px. It may always shift at least 2 px.
        int tolerance = Math.max(2, viewport.width() / 100);
        return Math.abs(field.left - other.field.left) <= tolerance
                && Math.abs(field.top - other.field.top) <= tolerance
                && Math.abs(field.right - other.field.right) <= tolerance
                && Math.abs(field.bottom - other.field.bottom) <= tolerance;
    }
}
