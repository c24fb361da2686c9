package com.peltalor.planting;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Snapshot of a top row of three ineligible bottles and one anchor bottle lower down. It is used
 * to recognise the same list after an upward swipe.
 */
final class ColourOverlap {
    final Rect viewport;
    final long stamp;
    final int colour;
    final int firstY;
    final int minimum;
    final int anchorX;
    final int anchorY;
    final int anchorCount;
    final boolean anchorSelected;
    final int[] firstCounts;

    private ColourOverlap(Rect viewport, long stamp, int colour, int firstY, int minimum, int anchorX, int anchorY, int anchorCount, boolean anchorSelected, int[] firstCounts) {
        // Viewport and counts are copied so later changes to the caller's objects leave the
        // snapshot unchanged.
        this.viewport = new Rect(viewport);
        this.stamp = stamp;
        this.colour = colour;
        this.firstY = firstY;
        this.minimum = minimum;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorCount = anchorCount;
        this.anchorSelected = anchorSelected;
        this.firstCounts = firstCounts.clone();
    }

    // Looks for a full row of three ineligible bottles and a distinct anchor bottle further down.
    static ColourOverlap capture(VisionAdapter.Result result, int minimum) {
        if (result.panel == null || result.search == null || !result.search.colourKnown) return null;
        Rect viewport = result.panel.viewport;
        List<VisionAdapter.Bottle> bottles = new ArrayList<>(result.evidenceBottles());
        bottles.sort(Comparator.comparingInt(bottle -> bottle.label.centerY()));
        for (int start = 0; start < bottles.size(); ) {
            int firstY = bottles.get(start).label.centerY();
            int end = start + 1;
            // A row holds the bottles whose centre Y lies within 2.5% of height of the row's first
            // bottle (48 px at 1920).
            while (end < bottles.size()
                    && bottles.get(end).label.centerY() - firstY < viewport.height() * 0.025) end++;
            List<VisionAdapter.Bottle> row = new ArrayList<>(bottles.subList(start, end));
            row.sort(Comparator.comparingInt(bottle -> bottle.label.centerX()));
            boolean firstRow = row.size() == 3;
            for (int slot = 0; firstRow && slot < 3; slot++) {
                VisionAdapter.Bottle slotBottle = row.get(slot);
                // Each bottle must sit in its own third of the width and have a known count of 0
                // or more that fails the minimum. At 1080 wide the thirds are 0–359, 360–719 and
                // 720–1079.
                firstRow = slotBottle.label.centerX() >= viewport.left + viewport.width() * slot / 3
                        && slotBottle.label.centerX() < viewport.left + viewport.width() * (slot + 1) / 3
                        && slotBottle.count != null
                        && slotBottle.count >= 0
                        && !new PetalPolicy(minimum).eligible(slotBottle.count);
            }
            if (firstRow) {
                // The first bottle with a known count more than 12% of height below the row (230
                // px at 1920) is preferred as anchor.
                for (int index = end; index < bottles.size(); index++) {
                    VisionAdapter.Bottle bottle = bottles.get(index);
                    if (bottle.count != null
                            && bottle.count >= 0
                            && bottle.label.centerY() - firstY > viewport.height() * 0.12) {
                        return new ColourOverlap(viewport, result.panel.frame.stamp, result.search.selectedColour,
                                firstY, minimum, bottle.label.centerX(), bottle.label.centerY(),
                                bottle.count, false,
                                new int[]{row.get(0).count, row.get(1).count, row.get(2).count});
                    }
                }
            }
            if (firstRow) {
                VisionAdapter.Bottle anchor = null;
                int anchors = 0;
                for (int index = end; index < bottles.size(); index++) {
                    VisionAdapter.Bottle bottle = bottles.get(index);
                    if (bottle.selected) {
                        anchors++;
                        anchor = bottle;
                    }
                }
                // Fallback: exactly one selected bottle below the row. anchorCount is then -1, and
                // the match uses selection instead of count.
                if (anchors == 1
                        && anchor.label.centerY() - firstY > viewport.height() * 0.12) {
                    return new ColourOverlap(viewport, result.panel.frame.stamp, result.search.selectedColour,
                            firstY, minimum, anchor.label.centerX(), anchor.label.centerY(), -1, true,
                            new int[]{row.get(0).count, row.get(1).count, row.get(2).count});
                }
            }
            start = end;
        }
        return null;
    }

    // Drops the already-read top row when the anchor shows the list moved by the same shift.
    boolean skipClipped(VisionAdapter.Result result, int minPetals) {
        // Applies only to a later, stopped frame within 30 s that has the same viewport, colour
        // and minimum and has not already been continued.
        if (result.continuedPage
                || minPetals != minimum
                || result.panel == null
                || result.search == null
                || !result.search.colourKnown
                || result.search.selectedColour != colour
                || !viewport.equals(result.panel.viewport)
                || result.panel.frame.stamp <= stamp
                || result.panel.frame.stamp - stamp > 30000
                || result.panel.frame.planting
                || !result.panel.frame.stopped
                || result.search.contentTop <= viewport.top) return false;
        List<VisionAdapter.Bottle> bottles = new ArrayList<>(result.evidenceBottles());
        bottles.sort(Comparator.comparingInt(bottle -> bottle.label.centerY()));
        if (bottles.size() < 2) return false;
        int headerY = bottles.get(0).label.centerY(), headerEnd = 1;
        while (headerEnd < bottles.size()
                && bottles.get(headerEnd).label.centerY() - headerY < viewport.height() * 0.025)
            headerEnd++;
        // The header can be at most three bottles and must start within 12% of height below the
        // search content top.
        if (headerEnd > 3
                || bottles.get(0).label.top - result.search.contentTop > viewport.height() * 0.12) return false;
        List<VisionAdapter.Bottle> header = new ArrayList<>(bottles.subList(0, headerEnd));
        header.sort(Comparator.comparingInt(bottle -> bottle.label.centerX()));
        Set<Integer> slots = new HashSet<>();
        for (VisionAdapter.Bottle bottle : header) {
            int slot = (bottle.label.centerX() - viewport.left) * 3 / viewport.width();
            // Each header bottle needs a distinct slot and must not be selected. A known count
            // must equal the snapshot count for that slot, and an unread count is accepted.
            if (slot < 0 || slot > 2 || !slots.add(slot) || bottle.selected || bottle.count != null && bottle.count != firstCounts[slot]) return false;
        }
        int shift = headerY - firstY;
        // The list must have moved up by 8–42% of height, which is 154–806 px at 1920.
        if (shift < -viewport.height() * 0.08 && shift >= -viewport.height() * 0.42) {
            int anchors = 0;
            for (int index = headerEnd; index < bottles.size(); index++) {
                VisionAdapter.Bottle bottle = bottles.get(index);
                boolean match = anchorSelected
                        ? bottle.selected
                        : bottle.count != null && bottle.count == anchorCount;
                // The anchor must reappear within 3% of width and 2% of height of its old position
                // moved by the shift. Exactly one match is required.
                if (match && Math.abs(bottle.label.centerX() - anchorX) < viewport.width() * 0.03
                        && Math.abs(bottle.label.centerY() - anchorY - shift)
                        < viewport.height() * 0.020) anchors++;
            }
            if (anchors != 1) return false;
            // continuedPage blocks a second skip on this result. The signature is rebuilt from the
            // remaining bottles only.
            result.visibleBottles.removeAll(header);
            result.bottles.removeAll(header);
            result.continuedPage = true;
            result.signature = "";
            for (VisionAdapter.Bottle bottle : result.evidenceBottles())
                result.signature += bottle.key() + ":" + bottle.count + "|";
            return true;
        }
        return false;
    }
}
