package com.peltalor.planting;

import android.graphics.Rect;

/** Checks that the selected bottle is the one recorded before the tap. */
final class SelectedBottleEvidence {
    /** The quantity region for a plus badge, otherwise the number region. */
    static Rect region(VisionAdapter.Bottle bottle) {
        return bottle.badgeIsPlus
            ? bottle.quantityRegion : bottle.numberRegion;
    }

    /** Whether the bottle's badge is the same anchor as the pending one. */
    static boolean sameAnchor(FlowerSearchSession session,
                              VisionAdapter.Bottle bottle) {
        // Without a pending badge, a current badge and the pending viewport there is nothing to
        // compare.
        if (session.pendingBadge == null || bottle.badge == null
            || session.pendingViewport == null) return false;
        Rect viewport = session.pendingViewport;
        // When the badge kind is unchanged, the badge may drift by max(2, 3.5% of width) across
        // and max(2, 3% of height) down. In a 1280x720 viewport that is about 45 and 22 px.
        if (session.pendingBadgeIsPlus == bottle.badgeIsPlus) {
            return Math.abs(bottle.badge.x - session.pendingBadge.x)
                <= Math.max(2f, viewport.width() * 0.035f)
                && Math.abs(bottle.badge.y - session.pendingBadge.y)
                <= Math.max(2f, viewport.height() * 0.03f);
        }
        // When the badge kind changed, badges cannot be compared directly. Stronger evidence is
        // then required: a nearby label, a selected edge, the same count and a consistent quantity
        // region.
        if (session.pendingRegion == null
            || !viewport.contains(session.pendingRegion)
            || region(bottle) == null
            || session.pendingLabel == null || bottle.label == null
            || !PendingColourBottleRecovery.near(
            bottle.label, session.pendingLabel, viewport)
            || !bottle.selectedEdge
            || session.pendingCount == null
            || !session.pendingCount.equals(bottle.count)
            || quantityProblem(bottle, viewport) != null) {
            return false;
        }
        // The pending region must still agree with the pending badge.
        if (session.pendingBadgeIsPlus) {
            if (!session.pendingRegion.equals(
                PetalDigitCrop.plusRegion(viewport, session.pendingBadge))) {
                return false;
            }
        } else if (!session.pendingRegion.contains(
            session.pendingBadge.x, session.pendingBadge.y)) {
            return false;
        }
        // Label centres must fall in the same third of the viewport width, using integer division.
        // With width 1200 and left 0, centres 350 and 450 land in thirds 0 and 1 and fail.
        return Rect.intersects(session.pendingRegion, region(bottle))
            && Math.abs(bottle.badge.y - session.pendingBadge.y)
            <= Math.max(2f, viewport.height() * 0.03f)
            && (bottle.label.centerX() - viewport.left) * 3
            / viewport.width()
            == (session.pendingLabel.centerX() - viewport.left) * 3
            / viewport.width();
    }

    /**
     * Null when count, badge and number region agree, otherwise the first failing reason.
     */
    static String quantityProblem(VisionAdapter.Bottle bottle,
                                  Rect viewport) {
        if (bottle.count == null || bottle.count < 0) {
            return "當張片數未確認";
        }
        if (bottle.badge == null) return "缺少當張瓶位錨點";
        if (region(bottle) == null || region(bottle).isEmpty()) {
            return "缺少當張數字區域";
        }
        if (!viewport.contains(region(bottle))) {
            return "數字區域超出遊戲視窗";
        }
        if (bottle.badgeIsPlus) {
            if (bottle.slot == null
                || !viewport.contains(bottle.badge.x, bottle.badge.y)
                || !region(bottle).equals(
                PetalDigitCrop.plusRegion(viewport, bottle.badge))) {
                return "加號錨點與數字區域不符";
            }
        } else if (!region(bottle).contains(
            bottle.badge.x, bottle.badge.y)) {
            return "數字錨點不在數字區域";
        }
        // The glyphs read must equal the digits of the count, for example 12 needs 2, so a partly
        // hidden number is rejected.
        if (bottle.numberGlyphs != String.valueOf(bottle.count).length()) {
            return "當張數字字形不完整";
        }
        return null;
    }

    /** Null when the selected bottle is confirmed, otherwise the reason. */
    static String problem(FlowerSearchSession session,
                          VisionAdapter.Result current) {
        boolean searchNeeded = session.requiresFlowerNames();
        if (!session.isColourScan() && !searchNeeded) {
            return "目前不是選花搜尋條件";
        }
        if (session.pendingCount == null || session.pendingCount < 0
            || session.pendingBadge == null
            || session.pendingViewport == null) {
            return "缺少點前實體瓶位";
        }
        // Pending coordinates belong to the pending viewport, so any window change invalidates
        // them.
        if (!session.pendingViewport.equals(current.panel.viewport)) {
            return "遊戲視窗已改變";
        }
        if (!session.queryMatches(current.search)) {
            return "當張顏色／搜尋條件不符";
        }
        // Stopped control needs the inventory or the panel frame visible, and no planting, collect
        // or confirm state.
        boolean stoppedControl = current.inventoryVisible
            || current.panel.frame.panel;
        if (!stoppedControl
            || !current.panel.frame.stopped
            || current.panel.frame.planting
            || current.panel.redPanel
            || current.panel.control == null
            || current.panel.collect != null
            || current.panel.confirm != null) {
            return "當張停止控制未確認";
        }
        if (current.popup.card != null
            || current.speedWarning.present
            || current.rewardConfirmation.present
            || current.rewardCollection
            || current.rewardSelection) {
            return "提示或獎勵畫面覆蓋";
        }
        VisionAdapter.Bottle selected = null;
        // Exactly one bottle may carry a selection mark, since two marks make the selection
        // ambiguous.
        for (VisionAdapter.Bottle bottle : current.evidenceBottles()) {
            if (!bottle.selected) continue;
            if (selected != null) return "多個選取標記";
            selected = bottle;
        }
        if (selected == null) return "當張缺少選取框";
        // An anonymous named target relaxes the tapSafe, search-result and accepts checks below.
        boolean anonymousNamedTarget = searchNeeded
            && session.anonymousNamedTarget(selected, current);
        if (!selected.selectedEdge
            || (!selected.tapSafe && !anonymousNamedTarget)) {
            return "當張選取卡片證據不足";
        }
        if (searchNeeded && !anonymousNamedTarget) {
            // In search mode the bottle must be OCR-named inside the result
            // pane and either match the query's word pixels or be the
            // session's own tap in the results.
            if (!current.searchMode
                || !selected.nameKnown
                || !session.resultRegion(selected, current)
                || (!session.filteredResults.wordMatches.contains(selected)
                && !session.ownTapInResults(selected, current))) {
                return "當張搜尋字形與實體結果尚未一致";
            }
        } else if (!searchNeeded && (selected.selectedSamples != 6
            || selected.selectedWhite < 5)) {
            return "當張選取卡片證據不足";
        }
        // The pending viewport equals the current one here. This check also guarantees a non-null
        // count before the comparison below.
        String quantity = quantityProblem(selected, session.pendingViewport);
        if (quantity != null) return quantity;
        if (!selected.count.equals(session.pendingCount)) {
            return "當張片數與選前不同";
        }
        if (!session.samePendingBottle(selected, current)) {
            return "當張瓶位與選前不同";
        }
        if (!anonymousNamedTarget && !session.accepts(selected, current)) {
            return "當張花種／顏色不符";
        }
        // An information card over the number region or the label hides the evidence, so the
        // selection is not confirmed.
        for (Rect blocker : current.blockedAnnouncements) {
            if (Rect.intersects(blocker, region(selected))
                || selected.label != null
                && Rect.intersects(blocker, selected.label)) {
                return "資訊卡覆蓋所選瓶";
            }
        }
        return null;
    }
}
