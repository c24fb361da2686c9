package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * Builds a stopped-panel Result from this frame alone for a pending search, or null when any piece
 * is missing.
 */
final class PendingSearchPanelRecovery {
    static VisionAdapter.Result read(Bitmap img, Rect screenViewport,
                                     List<CoinVision.Line> originalLines,
                                     VisionAdapter.Result original,
                                     Rect anchor,
                                     FlowerSearchSession pendingSearch) {
        // The anchor must lie in the viewport with its centre in the top 40%; height 2000 from top
        // 0 allows centreY up to 800.
        if (anchor == null || pendingSearch == null
                || pendingSearch.rule() == null
                || pendingSearch.pendingCount == null
                || screenViewport.contains(anchor) == false
                || anchor.centerY() > screenViewport.top
                + screenViewport.height() * 0.4F) {
            return null;
        }
        // Control search band spans 28% to 49% of width and up to 18% of height above the anchor,
        // clamped to the viewport top.
        Point control = StartGlyphReader.read(img, new Rect(
                screenViewport.left + Math.round(screenViewport.width()
                        * 0.28F),
                Math.max(screenViewport.top, anchor.top
                        - Math.round(screenViewport.height()
                        * 0.18F)),
                screenViewport.left + Math.round(screenViewport.width()
                        * 0.49F),
                anchor.top), screenViewport.width());
        if (control == null) {
            return null;
        }
        VisionAdapter.Result result = new VisionAdapter.Result();
        result.panel = new CoinVision.Read();
        result.panel.viewport = new Rect(screenViewport);
        result.panel.recoveryAnchor = new Rect(anchor);
        result.panel.control = control;
        result.panel.frame.stopped = true;
        result.panel.frame.panel = true;
        // original and its panel are dereferenced here without a null check.
        result.panel.frame.stamp = original.panel.frame.stamp;
        result.panel.frame.zone = original.panel.frame.zone;
        result.sheetVisible = true;
        result.blockedAnnouncements.addAll(original.blockedAnnouncements);
        result.search = FlowerSearchVision.read(img, screenViewport, result.panel,
                originalLines);
        // Query must match before any inventory is read.
        if (!pendingSearch.queryMatches(result.search)) {
            return null;
        }
        // Inventory is read first; the search reader runs only when a search field was found.
        VisionAdapter.inventory(img, screenViewport, originalLines, result);
        if (result.search.field != null) {
            result.searchMode = true;
            SearchInventoryReader.read(img, screenViewport, originalLines, result);
        }
        result.headerPetals = HeaderPetalEvidence.read(img, result, originalLines);
        PendingColourBottleRecovery.restore(img, result, originalLines,
                pendingSearch);
        int selectedCount = 0;
        for (VisionAdapter.Bottle bottle : result.evidenceBottles()) {
            if (bottle.selected && bottle.selectedEdge) {
                selectedCount += 1;
            }
        }
        // Exactly one bottle with both selection flags; none or several rejects the rebuild.
        if (selectedCount != 1) {
            return null;
        }
        result.panel.frame.inventory = !result.evidenceBottles().isEmpty();
        result.panel.note = "當張播放鈕、顏色條件及唯一選取框已重建面板；仍須核對花瓶與片數";
        return result;
    }
}
