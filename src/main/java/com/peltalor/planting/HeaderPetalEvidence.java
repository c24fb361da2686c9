package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/** The petal count the header of a stopped white panel shows for the selected bottle. */
final class HeaderPetalEvidence {
    final Integer count;

    private HeaderPetalEvidence(Integer count) { this.count = count; }

    /**
     * The header is the band the start button is searched in: up to 18% of the height above the
     * position anchor. Exactly one count, printed on the white panel, must show there; otherwise
     * the result is null.
     */
    static HeaderPetalEvidence read(Bitmap frame, VisionAdapter.Result result,
            List<CoinVision.Line> lines) {
        if (result.panel == null || result.panel.redPanel
                || result.panel.positionAnchor() == null) return null;
        Rect view = result.panel.viewport, anchor = result.panel.positionAnchor();
        Rect header = new Rect(view.left, Math.max(view.top,
                anchor.top - Math.round(view.height() * .18f)), view.right, anchor.top);
        Integer count = null;
        for (CoinVision.Line line : lines) {
            if (!line.text.matches("[0-9]{1,5}") || !header.contains(line.box)
                    || !PetalSlotReader.onWhiteBadge(frame, view, line.box)) continue;
            int value = Integer.parseInt(line.text);
            // Two different counts make the header ambiguous; a repeat is the same reading.
            if (count != null && count != value) return null;
            count = value;
        }
        return count == null ? null : new HeaderPetalEvidence(count);
    }
}
