package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/** 用當張的控制鈕與待確認瓶位重建面板定位。 */
final class PendingPanelRecovery {
    /**
     * Returns a rebuilt result or null. pendingSlot must start with "瓶位" and the anchor must sit
     * in the top 40% of the viewport.
     */
    static VisionAdapter.Result read(Bitmap bitmap, Rect viewport, List<CoinVision.Line> ocr,
            VisionAdapter.Result original, PetalGridSnapshot grid, Rect anchor,
            Point tappedBadge, String pendingSlot, Integer pendingCount) {
        if (grid == null || anchor == null || tappedBadge == null || pendingSlot == null
                || !viewport.contains(anchor)
                || anchor.centerY() > viewport.top + viewport.height() * 0.4
                || pendingCount == null || !pendingSlot.startsWith("瓶位")) {
            return null;
        }
        // The stop glyph is searched from 28% to 49% of the width, starting at 7% of the height
        // and ending at whichever is higher: the anchor top or 40% of the height. A 1000×2000
        // viewport at the origin gives x 280–490 and y from 140 to at most 800.
        Point stop = StartGlyphReader.read(bitmap,
                new Rect(viewport.left + Math.round(viewport.width() * 0.28f),
                        viewport.top + Math.round(viewport.height() * 0.07f),
                        viewport.left + Math.round(viewport.width() * 0.49f),
                        Math.min(anchor.top, viewport.top + Math.round(viewport.height() * 0.4f))),
                viewport.width());
        if (stop == null) {
            return null;
        }
        VisionAdapter.Result result = new VisionAdapter.Result();
        result.panel = new CoinVision.Read();
        result.panel.viewport = new Rect(viewport);
        result.panel.recoveryAnchor = new Rect(anchor);
        result.panel.control = stop;
        result.panel.frame.stopped = true;
        result.panel.frame.panel = true;
        result.panel.frame.stamp = original.panel.frame.stamp;
        result.panel.frame.zone = original.panel.frame.zone;
        result.sheetVisible = true;
        result.blockedAnnouncements.addAll(original.blockedAnnouncements);
        // At least six bottles are needed before the layout is trusted.
        if (!SpatialPetalReader.read(bitmap, viewport, ocr, result)
                || result.visibleBottles.size() < 6) {
            return null;
        }
        VisionAdapter.Bottle pending = null;
        for (VisionAdapter.Bottle bottle : result.visibleBottles) {
            if (!pendingSlot.equals(bottle.slot)) {
                continue;
            }
            // A slot seen twice is ambiguous.
            if (pending != null) {
                return null;
            }
            pending = bottle;
        }
        // The pending bottle must be the only selected one. Its count is checked only when it was
        // read.
        if (pending == null || pending.badge == null || !pending.selected
                || result.visibleBottles.stream().filter(bottle -> bottle.selected).count() != 1
                || (pending.count != null && !pendingCount.equals(pending.count))
                || grid.movementProblem(result, pending, tappedBadge, anchor) != null) {
            return null;
        }
        result.panel.frame.inventory = true;
        result.panel.note = "已由當張播放鈕及相符花瓶排列恢復面板定位";
        return result;
    }
}
