package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** 顏色搜尋中待確認的花瓶未被讀到時，依先前標籤位置、數字徽章與周圍暖色像素補回。 */
final class PendingColourBottleRecovery {
    /**
     * Adds one bottle to result and returns true only when exactly one OCR label near the pending
     * label passes every check. Any doubt returns false and leaves result unchanged.
     */
    static boolean restore(Bitmap bitmap, VisionAdapter.Result result,
            List<CoinVision.Line> ocr, FlowerSearchSession search) {
        if (!search.isColourScan() || search.pendingLabel == null
                || search.pendingCount == null || result.panel == null
                || !result.panel.frame.stopped || result.panel.control == null
                || result.headerPetals == null
                || !search.pendingCount.equals(result.headerPetals.count)
                || !search.queryMatches(result.search)) {
            return false;
        }
        Rect viewport = result.panel.viewport;
        // If a bottle is already selected or already sits at the pending label, there is nothing
        // to restore.
        for (VisionAdapter.Bottle bottle : result.evidenceBottles()) {
            if (bottle.selected || (bottle.label != null
                    && near(bottle.label, search.pendingLabel, viewport))) {
                return false;
            }
        }
        VisionAdapter.Bottle pending = null;
        for (CoinVision.Line line : PopupVision.uniqueOcr(ocr)) {
            if (!SearchInventoryReader.label(line.text) || !viewport.contains(line.box)
                    || !near(line.box, search.pendingLabel, viewport)) {
                continue;
            }
            String key = SearchInventoryReader.key(line.text);
            // A label naming a different colour than the desired one rejects the whole frame.
            if (key.matches("[白黃紅藍紫粉橘橙綠]色.*")
                    && !key.startsWith(FlowerPreferences.COLOURS[search.desiredColour()])) {
                return false;
            }
            // A second matching label is ambiguous, so nothing is restored.
            if (pending != null) {
                return false;
            }
            Rect region = PetalBadgeReader.region(viewport, line.box);
            if (region == null) {
                return false;
            }
            for (Rect blocked : result.blockedAnnouncements) {
                if (Rect.intersects(blocked, line.box) || Rect.intersects(blocked, region)) {
                    return false;
                }
            }
            CoinVision.Line count = null;
            for (CoinVision.Line candidate : ocr) {
                if (!candidate.text.matches("[0-9]{1,5}") || !region.contains(candidate.box)
                        || !PetalSlotReader.onWhiteBadge(bitmap, viewport, candidate.box)) {
                    continue;
                }
                // Repeated badges must read the same number; an identical repeat is tolerated.
                if (count != null && !count.text.equals(candidate.text)) {
                    return false;
                }
                count = candidate;
            }
            if (count == null || Integer.parseInt(count.text) != search.pendingCount
                    || !BottleCardEdge.pendingSearchMatches(bitmap, viewport, line.box)) {
                return false;
            }
            int x = line.box.centerX();
            int y = count.box.centerY();
            int warm = 0;
            // The 5×4 grid takes 20 samples above the badge. Both offsets scale with viewport
            // width, and samples outside the viewport count as misses. At least 4 must be warm.
            float[] xOffsets = {-0.06f, -0.03f, 0f, 0.03f, 0.06f};
            for (float dx : xOffsets) {
                for (float dy : new float[]{-0.02f, -0.04f, -0.06f, -0.08f}) {
                    int px = x + Math.round(viewport.width() * dx);
                    int py = y + Math.round(viewport.width() * dy);
                    if (!viewport.contains(px, py)) {
                        continue;
                    }
                    int color = bitmap.getPixel(px, py);
                    // A pixel counts as warm when red > 100, red exceeds blue by more than 35, and
                    // green > 55.
                    if (Color.red(color) > 100 && Color.red(color) - Color.blue(color) > 35
                            && Color.green(color) > 55) {
                        warm++;
                    }
                }
            }
            if (warm < 4) {
                return false;
            }
            pending = new VisionAdapter.Bottle(line.text, Integer.parseInt(count.text),
                    new Point(x, y - Math.round(viewport.height() * 0.04f)), line.box);
            pending.badge = new Point(count.box.centerX(), y);
            pending.numberRegion = region;
            pending.selectedEdge = true;
            pending.selected = true;
        }
        if (pending == null) {
            return false;
        }
        result.visibleBottles = new ArrayList<>(result.evidenceBottles());
        result.visibleBottles.add(pending);
        result.panel.frame.inventory = true;
        result.searchEmpty = false;
        return true;
    }

    /**
     * Centres must agree within 3% of width and 1.8% of height, with a 2 px floor; a 1080×2400
     * viewport allows 32.4 and 43.2 px.
     */
    static boolean near(Rect actual, Rect expected, Rect viewport) {
        return Math.abs(actual.centerX() - expected.centerX())
                <= Math.max(2f, viewport.width() * 0.03f)
                && Math.abs(actual.centerY() - expected.centerY())
                <= Math.max(2f, viewport.height() * 0.018f);
    }
}
