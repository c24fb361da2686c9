package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a white sheet of three enlarged tiles covering the row band around the pending label, for
 * PetalInventoryReader.
 */
final class PendingSelectionCrop {
    static PetalInventoryReader create(Bitmap img, Rect viewport,
                                       VisionAdapter.Result result,
                                       FlowerSearchSession pending) {
        // Viewport must equal the session's and the panel's and lie inside the bitmap, so every
        // source rect below stays within the image.
        if (pending == null || pending.pendingLabel == null
                || pending.pendingViewport == null
                || pending.pendingViewport.equals(viewport) == false
                || viewport.equals(result.panel.viewport) == false
                || result.panel.frame.stopped == false
                || result.panel.frame.planting || result.panel.redPanel
                || result.panel.control == null
                || pending.queryMatches(result.search) == false
                || result.popup.card != null || result.speedWarning.present
                || result.rewardConfirmation.present || result.rewardCollection
                || viewport.contains(pending.pendingLabel) == false
                || new Rect(0, 0, img.getWidth(), img.getHeight())
                .contains(viewport) == false) {
            return null;
        }
        // A selected bottle with a count already near the pending label needs no crop.
        for (VisionAdapter.Bottle existing : result.evidenceBottles()) {
            if (existing.selected && existing.selectedEdge
                    && existing.count != null && existing.label != null
                    && PendingColourBottleRecovery.near(existing.label,
                    pending.pendingLabel, viewport)) {
                return null;
            }
        }
        // Band runs from 11% of height above the label to 2.5% below, clamped to the viewport;
        // height 2000 gives 220 px and 50 px.
        int top = Math.max(viewport.top, pending.pendingLabel.top
                - Math.round(viewport.height() * 0.11F));
        int bottom = Math.min(viewport.bottom, pending.pendingLabel.bottom
                + Math.round(viewport.height() * 0.025F));
        if (result.search != null && top < result.search.contentTop) {
            return null;
        }
        Rect checked = new Rect(viewport.left, top, viewport.right, bottom);
        for (Rect announcement : result.blockedAnnouncements) {
            if (Rect.intersects(checked, announcement)) {
                return null;
            }
        }

        // Scale each third of the row into its own padded tile on a white sheet.
        int scaledWidth = Math.round(viewport.width() * 2F / 3F);
        int cropHeight = (bottom - top) * 2;
        int tileWidth = scaledWidth + 24 * 2;
        Bitmap bitmap = Bitmap.createBitmap(tileWidth * 3,
                cropHeight + 24 * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        List<PetalInventoryReader.Tile> tiles =
                new ArrayList<PetalInventoryReader.Tile>();
        for (int i = 0; i < 3; i += 1) {
            // Integer division keeps adjacent thirds contiguous, and the last one ends on the
            // viewport's right edge.
            Rect source = new Rect(viewport.left + viewport.width() * i / 3, top,
                    viewport.left + viewport.width() * (i + 1) / 3, bottom);
            Rect destination = new Rect(i * tileWidth + 24,
                    24, i * tileWidth
                    + 24 + scaledWidth,
                    24 + cropHeight);
            canvas.drawBitmap(img, source, destination,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            // Each tile keeps its source and destination so reads can be mapped back to the
            // screen.
            tiles.add(new PetalInventoryReader.Tile(source, destination));
        }
        return new PetalInventoryReader(bitmap, tiles);
    }
}
