package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Walks one colour's result list page by page in one direction and confirms an end before
 * reversing or moving to the next colour.
 */
final class ColourScan {
    int direction = 1;
    boolean positionPending = true;
    int retries;
    int swipes;
    long lastFrame;
    int still;
    String previous = "";
    boolean bottomSeen;
    boolean topSeen;
    ColourOverlap overlap;
    VisionAdapter.Result hintFrame;
    int edgeHint;
    int[] pixels;
    int[] previousPixels;
    int previousY;

    /**
     * Clears the per-colour state but keeps direction, so the next colour starts from the list
     * position where the last one stopped.
     */
    void beginColour() {
        positionPending = true;
        retries = 0;
        still = 0;
        swipes = 0;
        lastFrame = 0;
        previous = "";
        previousPixels = null;
        bottomSeen = false;
        topSeen = false;
        overlap = null;
    }

    void observe(Bitmap image, VisionAdapter.Result read) {
        hintFrame = read;
        edgeHint = edge(image, read);
        // Cleared first so that a frame with no sampled grid can never compare equal to the
        // previous grid.
        pixels = null;
        Rect viewport = read.panel.viewport;
        if (read.search != null && read.search.contentTop > viewport.top) {
            for (VisionAdapter.Bottle bottle : read.evidenceBottles()) {
                if (bottle.tapSafe && bottle.numberRegion != null) {
                    if (BottleCardEdge.pendingSearchMatches(image, viewport, bottle.label)) {
                        bottle.selectedEdge = true;
                        bottle.selected = true;
                    }
                }
            }
            int top = read.search.contentTop;
            // The lowest 7.5% of the viewport is left out of the sample.
            int bottom = viewport.bottom - Math.round(viewport.height() * 0.075f);
            // If the list area is under 15% of the viewport height, no grid is kept and the later
            // pixel comparison fails.
            if (bottom - top < viewport.height() * 0.15) return;
            // 32 x 40 sample grid of the list area, used to tell whether a swipe moved the list
            pixels = new int[32 * 40];
            for (int row = 0; row < 40; row++) {
                for (int column = 0; column < 32; column++) {
                    // Columns span 5% to 95% of the width. Column 0 sits at 0.05 and column 31 at
                    // 0.95.
                    float rx = 0.05f + 0.9f * column / 31f;
                    int y = top + (bottom - top) * row / 40;
                    pixels[row * 32 + column] = image.getPixel(viewport.left + Math.round(viewport.width() * rx), y);
                }
            }
        }
    }

    static boolean samePixels(int[] a, int[] b) {
        // 1280 is the 32 x 40 grid. A missing grid or one of another size never counts as the
        // same.
        if (a == null || b == null || a.length != 1280 || b.length != 1280) return false;
        int different = 0;
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(Color.red(a[i]) - Color.red(b[i])) > 24 || Math.abs(Color.green(a[i]) - Color.green(b[i])) > 24
                    || Math.abs(Color.blue(a[i]) - Color.blue(b[i])) > 24) {
                // Up to three samples may differ by more than 24 in some channel. A fourth such
                // sample makes the frames different.
                if (++different > 3) return false;
            }
        }
        return true;
    }

    void locate(VisionAdapter.Result read) {
        if (!positionPending) return;
        // This is cleared before the frame check, so a stale hint uses up the one chance to set
        // this colour's direction.
        positionPending = false;
        if (hintFrame != read) {
            return;
        }
        if (edgeHint < 0) {
            topSeen = true;
            direction = 1;
        } else if (edgeHint > 0) {
            bottomSeen = true;
            direction = -1;
        }
    }

    boolean skipVerifiedOverlap(VisionAdapter.Result read, int minPetals) {
        return overlap != null && overlap.skipClipped(read, minPetals);
    }

    void noCandidate(AssistantService service, FlowerSearchSession session, VisionAdapter.Result read,
                     Rect viewport, float horizontal) {
        if (!session.ready || !session.queryMatches(read.search))
            return;
        if (!SearchControlGuard.fresh(service, read.panel.frame.stamp, viewport)) {
            return;
        }
        // Each frame stamp is handled once. lastFrame is set before the read checks, so each retry
        // is counted at most once per frame.
        if (read.panel.frame.stamp <= lastFrame) return;
        lastFrame = read.panel.frame.stamp;
        locate(read);
        session.diagnostic(service, read, "按顏色掃描，方向=" + (direction > 0 ? "向下" : "向上"), false);
        boolean earlierMature = read.evidenceBottles().stream().anyMatch(bottle ->
                session.accepts(bottle, read)
                        && bottle.count != null && new PetalPolicy(service.config.minPetals).eligible(bottle.count)
                        && session.earlierUnreadInRow(read, bottle, service.config.minPetals));
        boolean unresolved = read.evidenceBottles().stream().anyMatch(bottle ->
                session.unresolvedColourBottle(bottle, read, service.config.minPetals));
        if (unresolved) {
            AssistantService.log(service, "顏色清單實體瓶位尚未讀清：當張片數未知或達標瓶尚未安全定位；原地補讀，不直接翻過。"
                    + BottleDiagnostics.inventory(read, service.config.minPetals));
        }
        if (earlierMature) {
            AssistantService.log(service, "同排選瓶暫緩：較左側實際花瓶的花名／片數漏讀；先補讀，不跳選右側達標瓶。"
                    + BottleDiagnostics.inventory(read, service.config.minPetals));
        }
        // True here means the frame is read well enough to page or finish. Any accepted bottle
        // with no count and no short badge sets it back to false.
        boolean fullyRead = !unresolved && !earlierMature && (!session.requiresFlowerNames() || (read.complete
                && !read.searchUnread && read.evidenceBottles().stream().allMatch(bottle -> bottle.nameKnown)));
        if (fullyRead && read.evidenceBottles().stream().anyMatch(bottle ->
                session.accepts(bottle, read) && bottle.count == null
                        && !FlowerSearchSession.shortBadge(bottle, service.config.minPetals))) {
            fullyRead = false;
        }
        if (!fullyRead) {
            service.setStatus(session.label() + " · 目前畫面尚未讀完整，原地補讀（" + (++retries) + "）");
            // Six frames in a row that are not fully read pause the run. The counter resets once a
            // frame reads fully.
            if (retries >= 6) {
                service.pauseOrRecover("顏色清單尚未讀完整；保留目前位置及顏色，不當作沒有符合花瓶");
            }
            return;
        }
        retries = 0;
        String signature = signature(read);
        int anchor = read.evidenceBottles().isEmpty() ? 0
                : read.evidenceBottles().get(0).label.centerY();
        // The page counts as unmoved only after a swipe. The signature must match, the first
        // bottle must be within 1.2% of the viewport height of its last position, and this frame's
        // pixel grid must match the last one.
        boolean unchanged = swipes > 0 && previous.equals(signature)
                && Math.abs(anchor - previousY) < read.panel.viewport.height() * 0.012
                && hintFrame == read && samePixels(previousPixels, pixels);
        // An empty list has to show on two frames before it is accepted. The counter only advances
        // on empty frames.
        if (read.searchEmpty && ++session.emptyFrames < 2) {
            service.setStatus(session.label() + " · 再確認空清單");
            return;
        }
        // still counts earlier unmoved swipes, so an end needs the list to stay put across two
        // consecutive swipes.
        if (read.searchEmpty || (unchanged && still >= 1)) {
            if (direction > 0) {
                bottomSeen = true;
            } else {
                topSeen = true;
            }
            // When one end of a non-empty list is reached and the other end has not been seen, the
            // scan reverses and the movement history is cleared.
            if (!read.searchEmpty && (!bottomSeen || !topSeen)) {
                direction = -direction;
                still = 0;
                swipes = 0;
                previous = "";
                previousPixels = null;
                AssistantService.log(service, "顏色掃描端點確認：" + (bottomSeen ? "底部" : "頂部")
                        + "；本色由中途開始，接續單方向掃描另一端，避免漏掉其餘花瓶");
                return;
            }
            String finishedColour = session.label();
            service.flowerMemory.remember(service, session, read, viewport);
            if (session.coloursExhausted()) {
                service.pauseUnlessRecheck("已找完 "
                        + FlowerPreferences.colourLabel(session.preferences.colourOnly
                        ? session.preferences.priorityColours : session.preferences.fallbackColours)
                        + "，沒有符合 " + service.config.minPetals + " 片門檻的花瓶；未選顏色不會加入，下輪略過已確認不足的條件，重新開始才重查");
                return;
            }
            session.next();
            service.flowerMemory.skip(service, session, service.config.minPetals);
            // This is reversed before beginColour, which keeps direction, so the next colour scans
            // back from the end just reached.
            direction = -direction;
            beginColour();
            if (session.rule() == null && (session.preferences.colourOnly || !session.preferences.fallbackColours.isEmpty())) {
                service.pauseUnlessRecheck("指定顏色已全數確認不足，重新開始助手才重查；未選顏色不會加入");
                return;
            }
            service.attempted.clear();
            service.petalScrollEvidence = null;
            service.bottleStillPages = 0;
            service.bottlePages = 0;
            service.bottleRetries = 0;
            AssistantService.log(service, "顏色掃描完成：" + finishedColour
                    + "；切換 " + session.label() + "，保留清單位置；先辨識眼前花瓶，不回頂、不重打搜尋字");
            service.setStatus(session.label() + " · 切換顏色後先辨識目前畫面");
            return;
        }
        float start = (float) (read.search.contentTop - read.panel.viewport.top)
                / read.panel.viewport.height();
        // The swipe end sits 12% below the list top and never above 48% of the viewport. For
        // example, a list top at 0.30 gives 0.48, and at 0.45 gives 0.57.
        start = Math.max(0.48f, start + 0.12f);
        if (start >= 0.80f) {
            service.setStatus("等待花瓶清單展開，尚未翻頁");
            return;
        }
        // For example, start 0.48 gives a stroke between 0.88 and 0.69, and start 0.75 gives a
        // stroke between 0.88 and 0.75. Downward pages run from 0.88 to end, and upward pages run
        // the reverse.
        float end = Math.max(start, 0.69f);
        if (service.swipe(viewport, 0.72f, direction > 0 ? 0.88f : end, 0.72f,
                direction > 0 ? end : 0.88f, 850)) {
            // Overlap is kept only for downward pages.
            overlap = direction > 0 ? ColourOverlap.capture(read, service.config.minPetals) : null;
            swipes++;
            session.pages++;
            still = unchanged ? still + 1 : 0;
            previous = signature;
            previousY = anchor;
            // A grid taken from another frame is dropped, so it can never match the next one.
            previousPixels = hintFrame == read && pixels != null ? pixels.clone() : null;
            // The next read waits until 1650 past the last action, so the list can settle.
            service.petalScrollSettledAt = service.lastAction + 1650;
            AssistantService.log(service, "顏色翻頁：" + session.label()
                    + "，方向=" + (direction > 0 ? "向下" : "向上") + "，第 " + session.pages
                    + " 次；本頁已讀=" + signature + "，端點未移動=" + still + "/2；等待停穩後只讀新畫面");
            service.setStatus(session.label() + " · " + (direction > 0 ? "向下" : "向上") + "找，等待新畫面");
        }
    }

    /**
     * One entry per bottle: which third of the viewport width it sits in, plus its count. For
     * example, width 1080 and centre x 500 give "1:5|". A missing count prints "null".
     */
    static String signature(VisionAdapter.Result read) {
        StringBuilder result = new StringBuilder();
        for (VisionAdapter.Bottle item : read.evidenceBottles()) {
            result.append(item.label.centerX() / Math.max(1, read.panel.viewport.width() / 3))
                    .append(':').append(item.count).append('|');
        }
        return result.toString();
    }

    // -1 when the list is at its top, 1 when at its bottom, 0 when unknown
    static int edge(Bitmap image, VisionAdapter.Result read) {
        Rect viewport = read.panel.viewport;
        if (read.search == null || read.search.contentTop <= viewport.top) return 0;
        // Scans a thin strip of columns at the right edge. For example, width 1050 checks x from
        // right-30 to right-8.
        for (int x = viewport.right - Math.max(2, viewport.width() / 35);
             x < viewport.right - Math.max(1, viewport.width() / 150); x++) {
            int first = -1;
            int last = -1;
            int run = 0;
            int warm = 0;
            int warmFirst = -1;
            int warmLast = -1;
            for (int y = read.search.contentTop; y < viewport.bottom - viewport.height() / 100; y++) {
                int pixel = image.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // These are pale blue pixels. The darker ones, with red and green under 215, form
                // the inner segment.
                if (red > 155 && green > 155 && blue > 215 && blue - Math.max(red, green) >= 14
                        && Math.abs(red - green) < 15) {
                    if (first < 0) first = y;
                    run++;
                    last = y;
                    if (Math.max(red, green) < 215) {
                        if (warmFirst < 0) warmFirst = y;
                        warmLast = y;
                        warm++;
                    }
                }
            }
            // A column qualifies only if the pale band is at least a quarter of the viewport tall
            // and fills 90% of its span. The darker segment must be at least 2.5% tall and shorter
            // than 90% of the band.
            if (first < 0 || last - first < viewport.height() * 0.25
                    || run < (last - first) * 0.9 || warm < viewport.height() * 0.025
                    || warmLast - warmFirst > (last - first) * 0.9) continue;
            // A segment flush with the band's top within tolerance means the top of the list, and
            // flush with its bottom means the end. For example, height 2000 gives 20 px.
            int tolerance = Math.max(3, viewport.height() / 100);
            if (warmFirst - first <= tolerance) return -1;
            if (last - warmLast <= tolerance) return 1;
        }
        return 0;
    }
}
