package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of recovering the bottle the pending search had selected, kept with the frame it was read
 * from and the digit crop bounds.
 */
final class PendingSearchBottleRecovery {
    final VisionAdapter.Result frame;
    final VisionAdapter.Bottle bottle;
    final Rect digits;

    private PendingSearchBottleRecovery(VisionAdapter.Result frame,
                                        VisionAdapter.Bottle bottle, Rect digits) {
        this.frame = frame;
        this.bottle = bottle;
        this.digits = digits;
    }

    /**
     * Compares by reference, so only the same Result and Bottle objects match, and only while that
     * bottle is still in the frame's evidence and still marked selected.
     */
    boolean belongs(VisionAdapter.Result result, VisionAdapter.Bottle candidate) {
        return frame == result && bottle == candidate && result.evidenceBottles().contains(candidate)
                && candidate.selectedEdge && candidate.selected;
    }

    static PendingSearchBottleRecovery read(Bitmap img, VisionAdapter.Result result,
                                            List<CoinVision.Line> originalLines,
                                            FlowerSearchSession pending) {
        Rect viewport = result.panel.viewport;
        // recoveryIssue is overwritten before each stage, so a null return leaves the reason of
        // the stage that rejected.
        pending.recoveryIssue = "缺少選前瓶位或本張停止／搜尋面板證據";
        if (result.searchMode == false || pending.rule() == null
                || pending.clearForNext || pending.allReady
                || pending.pendingLabel == null || pending.pendingRegion == null
                || pending.pendingBadge == null
                || result.panel.frame.stopped == false || result.panel.frame.planting
                || result.panel.redPanel || result.panel.control == null
                || result.panel.positionAnchor() == null || result.popup.card != null
                || result.speedWarning.present || result.rewardConfirmation.present
                || result.rewardCollection || result.rewardSelection
                || result.panel.confirm != null || result.panel.collect != null
                || result.search == null || result.search.field == null
                || result.search.colourKnown == false
                || result.search.selectedColour != pending.desiredColour()) {
            return null;
        }
        // Copies of the pending rects, so the offsets applied below never move the session's
        // stored positions.
        VisionAdapter.Bottle target = new VisionAdapter.Bottle(
                "未讀花名", null, null, new Rect(pending.pendingLabel));
        target.badge = new Point(pending.pendingBadge);
        target.numberRegion = new Rect(pending.pendingRegion);
        target.nameKnown = false;
        target.tapSafe = false;
        pending.recoveryIssue = "搜尋框／畫面範圍或目標區域不同";
        if (pending.samePendingBottle(target, result) == false
                || target.numberRegion.top < result.search.contentTop
                || viewport.contains(target.label) == false) {
            return null;
        }
        pending.recoveryIssue = "目標與活動資訊卡重疊";
        for (Rect announce : result.blockedAnnouncements) {
            if (Rect.intersects(announce, target.label)
                    || Rect.intersects(announce, target.numberRegion)) {
                return null;
            }
        }
        // A bottle in this frame already identified as the pending one; when absent, any other
        // label overlapping the target means the slot holds a different name.
        VisionAdapter.Bottle matching = pending.pendingIn(result);
        pending.recoveryIssue = "原瓶位已有另一筆花名，保留本張資料";
        if (matching == null) {
            for (VisionAdapter.Bottle seen : result.evidenceBottles()) {
                if (Rect.intersects(seen.label, target.label)) {
                    return null;
                }
            }
        }
        try (PetalDigitCrop crop = PetalDigitCrop.create(img, viewport, target)) {
            pending.recoveryIssue = "當張數字徽章缺少完整可分離字形";
        if (crop == null) return null;
        // Re-centre the badge on the digits found in this frame, then check again that it is still
        // the pending slot.
        target.badge = new Point(crop.source.centerX(), crop.source.centerY());
        pending.recoveryIssue = "當張數字徽章已離開點擊前瓶位";
        if (pending.samePendingBottle(target, result) == false) return null;
        // Shift label and number region by the badge movement to keep their offset to it; badge
        // (500,800) to (506,790) gives dx=6, dy=-10.
        int dx = target.badge.x - pending.pendingBadge.x;
        int dy = target.badge.y - pending.pendingBadge.y;
        target.label.offset(dx, dy);
        target.numberRegion.offset(dx, dy);
        if (viewport.contains(target.label) == false
                || viewport.contains(target.numberRegion) == false
                || target.label.top < result.search.contentTop) {
            return null;
        }

        // Sample a grid above the badge and count reddish bottle-body pixels.
        int bodyX = target.label.centerX();
        int bodyY = target.badge.y;
        int reddish = 0;
        // Both offsets scale with viewport width and y is negative, so all 20 samples lie above
        // the badge; width 1080 gives x within ±65 px and y 22 to 86 px up.
        float[] sideX = {-0.06F, -0.03F, 0F, 0.03F, 0.06F};
        float[] aboveY = {-0.02F, -0.04F, -0.06F, -0.08F};
        for (float ix : sideX) {
            for (float iy : aboveY) {
                int x = bodyX + Math.round(viewport.width() * ix);
                int y = bodyY + Math.round(viewport.width() * iy);
                // Samples outside the viewport are not counted.
                if (viewport.contains(x, y)) {
                    int color = img.getPixel(x, y);
                    if (Color.red(color) > 100 && Color.red(color) - Color.blue(color) > 35
                            && Color.green(color) > 55) reddish += 1;
                }
            }
        }
        pending.recoveryIssue = "當張瓶身不足（" + reddish + "/4）或兩側／底邊尚未確認";
        // At least 4 of the 20 samples must be reddish, and the card edge must also match.
        if (reddish <= 3 || BottleCardEdge.pendingSearchMatches(
                img, viewport, target.label) == false) return null;
        target.selectedEdge = true;
        target.selected = true;
        target.numberGlyphs = crop.glyphs;
        // Tap point sits 4% of viewport height above the badge, 80 px for height 2000.
        target.point = new Point(bodyX,
                bodyY - Math.round(viewport.height() * 0.04F));

        Rect allowed = new Rect(crop.source);
        // Widen by max(2, width/150) on each side, 7 px for width 1080.
        allowed.inset(-Math.max(2, viewport.width() / 150),
                -Math.max(2, viewport.width() / 150));
        boolean ambiguous = false;
        for (CoinVision.Line line : PopupVision.uniqueOcr(originalLines)) {
            if (Rect.intersects(allowed, line.box) == false) continue;
            String text = line.text.replace(",", "").replace("，", "");
            // Any overlapping line that is not wholly inside, not 1 to 5 digits after removing
            // both comma forms, or of a different length than the crop's glyph count makes the
            // count ambiguous.
            if (allowed.contains(line.box) == false || text.matches("[0-9]{1,5}") == false
                    || text.length() != crop.glyphs) {
                ambiguous = true;
                continue;
            }
            int value = Integer.parseInt(text);
            if (target.count != null && target.count != value) ambiguous = true;
            target.count = value;
        }
        // Ambiguous or conflicting reads leave the count empty instead of guessing.
        if (ambiguous) target.count = null;

        // Existing bottle keeps its name; only the selection is restored, and its count is dropped
        // if its digit length or this frame's read disagrees.
        if (matching != null) {
            matching.selectedEdge = true;
            matching.selected = true;
            matching.numberGlyphs = crop.glyphs;
            if (matching.count != null && (String.valueOf(matching.count).length() != crop.glyphs
                    || target.count != null && target.count.equals(matching.count) == false)) {
                matching.count = null;
            }
            pending.recoveryIssue = "當張已有花名，僅補回選取框";
            return new PendingSearchBottleRecovery(result, matching, new Rect(crop.source));
        }
        pending.recoveryIssue = "目標附近存在未能配對的花名，不以舊花名替代";
        // A name-like line over the target means an unmatched label, so no stored name is put in
        // its place.
        for (CoinVision.Line line : originalLines) {
            if (Rect.intersects(target.label, line.box)
                    && SearchInventoryReader.label(line.text)) {
                return null;
            }
        }
        // Replaces visibleBottles with a copy of the evidence plus the target.
        result.visibleBottles = new ArrayList<>(result.evidenceBottles());
        result.visibleBottles.add(target);
        result.inventoryVisible = true;
        result.panel.frame.inventory = true;
        result.searchEmpty = false;
        pending.recoveryIssue = "以當張數字徽章、瓶身與選取框恢復，未填入舊花名／片數";
        return new PendingSearchBottleRecovery(result, target, new Rect(crop.source));
        }
    }
}
