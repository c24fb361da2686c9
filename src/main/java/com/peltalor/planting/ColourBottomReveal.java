package com.peltalor.planting;

import android.graphics.Rect;
import android.os.SystemClock;

/**
 * Reveal state for one search condition: at most two upward swipes, then at most one selection
 * check (trialUsed); a waitSince or lastWaitLog of 0 means no wait has started or been logged.
 */
final class ColourBottomReveal {
    int attempts;
    boolean trialUsed;
    long waitSince;
    long lastWaitLog;
    int condition = -1;

    static boolean visibleInkWithClippedMargin(VisionAdapter.Bottle bottle, Rect viewport) {
        Rect ink = bottle.capsuleInk;
        Rect region = bottle.numberRegion;
        if (ink == null
                || ink.isEmpty()
                || region == null
                || bottle.badgeIsPlus
                || bottle.slot == null
                || bottle.badge == null
                || !viewport.contains(ink)
                || !ink.contains(bottle.badge.x, bottle.badge.y)) {
            return false;
        }
        // The ink must end at least this far above the viewport bottom, with a floor of 1 px (1080
        // wide gives 2 px), or the ink itself may be cut off.
        int clearance = Math.max(1, viewport.width() / 400);
        if (ink.bottom + clearance >= viewport.bottom) return false;
        Rect probe = new Rect(ink);
        int sideInset = Math.round(viewport.width() * 0.03F);
        int topInset = Math.round(viewport.width() * 0.018F);
        // A negative inset grows the rect: 1080 wide grows it by 32 px on each side and 19 px at
        // top and bottom. The number region must be exactly this grown ink and may cross only the
        // viewport bottom, so only the added margin is cut off.
        probe.inset(-sideInset, -topInset);
        return probe.equals(region)
                && region.left >= viewport.left
                && region.right <= viewport.right
                && region.top >= viewport.top
                && region.bottom > viewport.bottom;
    }

    void waitForProof(AssistantService s, String reason, VisionAdapter.Bottle bottle, Rect viewport) {
        long now = SystemClock.elapsedRealtime();
        // The first call of a wait starts the clock; a successful swipe or a reset clears it.
        if (waitSince == 0) waitSince = now;
        String detail = reason + "；片數=" + bottle.count
                + "，數字範圍=" + bottle.numberRegion
                + "，當張筆畫=" + bottle.capsuleInk
                + "，字形=" + bottle.numberGlyphs
                + "，視窗=" + viewport
                + "，等待=" + (now - waitSince) + "ms"
                + "，上拉=" + attempts + "/2";
        // Logs at most every 5 s, but on every call once the 90 s limit is reached.
        if (lastWaitLog == 0 || now - lastWaitLog >= 5000 || now - waitSince >= 90000) {
            lastWaitLog = now;
            AssistantService.log(s, "底部花瓶定位補讀：" + detail);
        }
        if (now - waitSince >= 90000) {
            s.pauseOrRecover("底部花瓶定位等待超過 90 秒：" + reason + "；保留目前條件，詳細原因已記錄");
        } else {
            s.setStatus("底部花瓶尚未完整定位：" + reason + "；等待新畫面（" + ((now - waitSince) / 1000) + " / 90 秒）");
        }
    }

    static boolean minimumClipped(VisionAdapter.Bottle bottle, Rect viewport) {
        if (bottle.label == null) return false;
        int guard = Math.max(2, Math.round(viewport.width() * 0.008F));
        // The sample must reach the lower of label bottom + 1% of height + guard and label top +
        // 2.7% of height. At 1080x1920 these are 19+9 px and 52 px.
        int lower = Math.max(
                bottle.label.bottom + Math.round(viewport.height() * 0.010F) + guard,
                bottle.label.top + Math.round(viewport.height() * 0.027F));
        return lower >= viewport.bottom;
    }

    static boolean clipped(VisionAdapter.Bottle bottle, Rect viewport) {
        if (bottle.label == null) return false;
        // A bottle with its own card edge is judged only by the minimum sample. Other bottles are
        // also clipped when the edge search limit reaches the viewport bottom.
        return minimumClipped(bottle, viewport)
                || (!bottle.selectedEdge && BottleCardEdge.bottomPixelLimit(viewport, bottle.label) >= viewport.bottom);
    }

    void reset() { attempts = 0; trialUsed = false; waitSince = 0; lastWaitLog = 0; }

    void tapped(VisionAdapter.Bottle bottle, Rect viewport) {
        // Uses up the one selection check that reveal allows after two swipes when the full band
        // is clipped but the minimum sample is visible.
        if (attempts >= 2 && clipped(bottle, viewport) && !minimumClipped(bottle, viewport)) trialUsed = true;
    }

    boolean beforeTap(AssistantService s, FlowerSearchSession session, VisionAdapter.Bottle bottle, VisionAdapter.Result result, Rect target) {
        if (!session.physicalScan()) return false;
        // A new session index starts a fresh swipe budget.
        if (condition != session.index) { condition = session.index; attempts = 0; trialUsed = false; waitSince = 0; }
        if (!clipped(bottle, result.panel.viewport)) { attempts = 0; trialUsed = false; waitSince = 0; return false; }
        // True means the caller must not tap this frame. A stale frame only waits.
        if (!SearchControlGuard.fresh(s, result.panel.frame.stamp, target)) return true;
        if (!(session.rule() == null ? session.allReady : session.ready)
                || !session.queryMatches(result.search)
                || session.rule() != null && !session.accepts(bottle, result)
                || bottle.count == null
                || !new PetalPolicy(s.config.minPetals).eligible(bottle.count)
                || !result.panel.frame.stopped
                || result.panel.frame.planting
                || result.panel.redPanel
                || result.panel.control == null
                || result.panel.collect != null
                || result.panel.confirm != null
                || result.popup.card != null
                || result.speedWarning.present
                || result.rewardConfirmation.present
                || result.rewardSelection
                || result.rewardCollection) return true;
        return reveal(s, session, bottle, result, target);
    }

    boolean beforePlainTap(AssistantService s, VisionAdapter.Bottle bottle, VisionAdapter.Result result, Rect target) {
        // A plain tap looks only at the minimum sample. Without a search panel there is nothing to
        // swipe, so state is cleared and the tap goes ahead.
        if (!minimumClipped(bottle, result.panel.viewport) || result.search == null) {
            attempts = 0; trialUsed = false; waitSince = 0; return false;
        }
        if (!SearchControlGuard.fresh(s, result.panel.frame.stamp, target)
                || bottle.count == null
                || !new PetalPolicy(s.config.minPetals).eligible(bottle.count)
                || !result.panel.frame.stopped
                || result.panel.frame.planting
                || result.panel.redPanel
                || result.panel.control == null
                || result.panel.collect != null
                || result.panel.confirm != null
                || result.popup.card != null
                || result.speedWarning.present
                || result.rewardConfirmation.present
                || result.rewardSelection
                || result.rewardCollection) return true;
        return reveal(s, null, bottle, result, target);
    }

    private boolean reveal(AssistantService s, FlowerSearchSession session, VisionAdapter.Bottle bottle, VisionAdapter.Result result, Rect target) {
        Rect viewport = result.panel.viewport;
        String proofProblem = SelectedBottleEvidence.quantityProblem(bottle, viewport);
        String numberProblem = PetalDigitCrop.geometryProblem(viewport, bottle);
        boolean inkMayBeClipped = proofProblem != null && visibleInkWithClippedMargin(bottle, viewport);
        // After two swipes a tap is let through only once, and only with quantity proof, the
        // minimum sample visible and no earlier trial. Otherwise the flow pauses.
        if (attempts >= 2) {
            if (proofProblem != null || minimumClipped(bottle, viewport) || trialUsed) {
                AssistantService.log(s, "底部花瓶上拉兩次後仍缺證據：缺少證據="
                        + (proofProblem == null ? "卡片下緣" : proofProblem)
                        + "，數字裁圖=" + (numberProblem == null ? "範圍可用" : numberProblem)
                        + "，片數=" + bottle.count
                        + "，數字範圍=" + bottle.numberRegion
                        + "，當張筆畫=" + bottle.capsuleInk
                        + "，字形=" + bottle.numberGlyphs
                        + "，視窗=" + viewport
                        + "，已用選取核對=" + trialUsed);
                s.pauseOrRecover("底部花瓶上拉兩次仍未完整露出或已用過一次選取核對，停止重複點擊；保留目前顏色及片數門檻");
                return true;
            }
            AssistantService.log(s, "底部花瓶有限核對：兩次上拉後完整搜尋帶仍未露出，但花名及最小卡片採樣可見；允許一次選瓶後以真實選取框核對，不因上下片數相等直接開始");
            return false;
        }
        // Swipe length is the label overshoot plus 8% of height, kept within 14–22%. A label 60 px
        // below a 1920 px viewport gives 0.111, so 0.14 is used and the swipe ends at 74%.
        float ratio = (float) (bottle.label.bottom - viewport.bottom) / viewport.height() + 0.08F;
        float swipe = Math.max(0.14F, Math.min(0.22F, ratio));
        float end = 0.88F - swipe;
        // The swipe end must stay at least 8% of height below the search content top. At 1920 high
        // that is 154 px.
        if (result.search.contentTop <= viewport.top || viewport.top + viewport.height() * end < result.search.contentTop + viewport.height() * 0.080F) {
            s.pauseOrRecover("底部花瓶尚未完整露出，清單可滑動範圍不足；保留目前條件");
            return true;
        }
        int pathX = viewport.left + Math.round(viewport.width() * 0.720F);
        int pathMargin = Math.max(4, Math.round(viewport.width() * 0.020F));
        // The finger's path is 72% across, ±2% of width (at least 4 px), from the swipe end to 88%
        // down. Any announcement card crossing it makes this a wait instead of a swipe.
        Rect swipePath = new Rect(pathX - pathMargin, viewport.top + Math.round(viewport.height() * end) - pathMargin,
                pathX + pathMargin, viewport.top + Math.round(viewport.height() * 0.880F) + pathMargin);
        for (Rect announcement : result.blockedAnnouncements) {
            if (Rect.intersects(swipePath, announcement)) {
                waitForProof(s, "上拉路徑被活動資訊卡遮住", bottle, viewport);
                return true;
            }
        }
        if (s.swipe(target, 0.720F, 0.880F, 0.720F, end, 850L)) {
            // Only a swipe the service reports as done counts toward the two attempts. A failed
            // swipe still returns true and holds the tap.
            attempts++; waitSince = 0;
            if (session != null) {
                session.pages++;
            // The snapshot is taken from the pre-swipe frame so the next page can drop the row
            // already read.
            session.scan.overlap = ColourOverlap.capture(result, s.config.minPetals);
            session.scan.previous = "";
            session.scan.previousPixels = null;
            session.scan.still = 0;
            }
            s.petalScrollEvidence = null;
            s.petalScrollSettledAt = s.lastAction + 1650;
            // Selection evidence from before the swipe no longer matches the moved list. Count and
            // slot must be read again.
            s.attempted.clear();
            s.pendingBottle = "";
            s.pendingPetals = null;
            s.pendingBadge = null;
            s.pendingGrid = null;
            s.pendingAnchor = null;
            s.pendingViewport = null;
            s.waitingBottle = false;
            s.choosing = true;
            s.bottleVerify = 0;
            s.bottleRetries = 0;
            if (session != null) {
                session.pendingSlot = ""; session.pendingName = ""; session.pendingCount = null; session.pendingBadge = null; session.pendingBadgeIsPlus = false;
                session.pendingRegion = null; session.pendingLabel = null; session.pendingField = null; session.pendingViewport = null;
                session.recovered = null;
            }
            AssistantService.log(s, "底部花瓶先露出：片數=" + bottle.count
                    + "，當張花名／估計框=" + bottle.label
                    + "，遊戲辨識範圍=" + viewport
                    + "，選取下緣搜尋及採樣範圍至=" + BottleCardEdge.bottomPixelLimit(viewport, bottle.label)
                    + "，當張卡片邊界=" + bottle.selectedEdge
                    + "，缺少證據=" + (proofProblem == null ? "卡片下緣" : proofProblem)
                    + "，數字裁圖=" + (numberProblem == null ? "範圍可用" : numberProblem)
                    + "，僅數字外擴範圍被截=" + inkMayBeClipped
                    + "，當張筆畫=" + bottle.capsuleInk
                    + "，數字範圍=" + bottle.numberRegion
                    + "，上拉=" + attempts + "/2"
                    + "，距離=" + Math.round(viewport.height() * swipe) + "px；只露出本排，不判定不足／切色；停穩後重新讀取片數與瓶位，不沿用本張選瓶證據");
            s.setStatus("底部花瓶只露出一部分，先上拉露出完整選取範圍（" + attempts + " / 2）");
        }
        return true;
    }
}
