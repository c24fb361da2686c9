package com.peltalor.planting;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps badge points, counts and label centres of one frame's bottles so a later frame can be
 * recognised as the same page scrolled up. The three lists stay parallel by index.
 */
final class PetalScrollEvidence {
    final Rect viewport;
    final long stamp;
    final int minimum;
    final List<Point> points = new ArrayList<>();
    final List<Point> labels = new ArrayList<>();
    final List<Integer> counts = new ArrayList<>();

    PetalScrollEvidence(VisionAdapter.Result result, int minimum) {
        viewport = new Rect(result.panel.viewport);
        stamp = result.panel.frame.stamp;
        this.minimum = minimum;
        for (VisionAdapter.Bottle bottle : result.evidenceBottles()) {
            // Bottles without a badge or count are skipped, and so are counts outside 0 to 99999.
            if (bottle.badge == null || bottle.count == null || bottle.count < 0 || bottle.count > 99999) continue;
            // Only bottles that PetalPolicy(minimum) rejects are recorded.
            if (new PetalPolicy(minimum).eligible(bottle.count)) continue;
            points.add(new Point(bottle.badge));
            counts.add(bottle.count);
            // A null entry keeps labels aligned with points and counts when the bottle has no
            // label.
            labels.add(bottle.label == null ? null : new Point(bottle.label.centerX(), bottle.label.centerY()));
        }
    }

    // Drops the top row when the rest of the page matches the earlier frame shifted upward.
    boolean continueLabelPage(VisionAdapter.Result result, int minimum) {
        // Applies only to a complete, non-inventory result not already continued, with the same
        // minimum and viewport. The frame must be stopped, not planting, later than this evidence
        // by at most 15000 stamp units, and hold at least four bottles.
        if (minimum != this.minimum || result.inventoryVisible || result.continuedPage || !result.complete
                || result.panel.frame.stamp <= stamp || result.panel.frame.stamp - stamp > 15_000
                || !viewport.equals(result.panel.viewport) || result.panel.frame.planting
                || !result.panel.frame.stopped || result.bottles.size() < 4) return false;
        // The first bottle is taken as the top row. Anything within 2.5% of viewport height of its
        // label belongs to that row.
        int top = result.bottles.get(0).label.centerY();
        List<VisionAdapter.Bottle> overlap = new ArrayList<>();
        for (VisionAdapter.Bottle bottle : result.bottles) if (Math.abs(bottle.label.centerY() - top) < viewport.height() * 0.025) overlap.add(bottle);
        // There must be both a top row and rows below it.
        if (overlap.isEmpty() || overlap.size() == result.bottles.size()) return false;
        // Every top-row bottle must be missing its count for the row to count as cut off.
        for (VisionAdapter.Bottle bottle : overlap) if (bottle.count != null) return false;
        Integer offset = null;
        int matches = 0;
        for (VisionAdapter.Bottle bottle : result.bottles) {
            if (overlap.contains(bottle) || bottle.count == null) continue;
            boolean matched = false;
            for (int i = 0; i < labels.size(); i++) {
                Point label = labels.get(i);
                if (label == null || !bottle.count.equals(counts.get(i))) continue;
                if (Math.abs(bottle.label.centerX() - label.x) > viewport.width() * 0.03) continue;
                int shift = bottle.label.centerY() - label.y;
                // A match must have moved up by more than 2.5% and at most 40% of viewport height.
                // At height 2000 that is -800 <= shift < -50.
                if (shift >= -viewport.height() * 0.025 || shift < -viewport.height() * 0.4) continue;
                // All matched bottles must agree on the shift within 1.5% of height. One
                // disagreement rejects the page.
                if (offset != null && Math.abs(offset - shift) > viewport.height() * 0.015) return false;
                offset = shift;
                matched = true;
                break;
            }
            if (matched) matches++;
        }
        // At least two lower bottles must confirm the shift.
        if (offset == null || matches < 2) return false;
        // Each top-row bottle must sit where an earlier label lands after the same shift, so it
        // was already seen.
        for (VisionAdapter.Bottle bottle : overlap) {
            boolean drawn = false;
            for (Point label : labels) {
                if (label == null || Math.abs(bottle.label.centerX() - label.x) > viewport.width() * 0.03 ||
                        Math.abs(bottle.label.centerY() - (label.y + offset)) > viewport.height() * 0.015) continue;
                drawn = true;
                break;
            }
            if (!drawn) return false;
        }
        result.bottles.removeAll(overlap);
        result.continuedPage = true;
        result.signature = "";
        // The signature is rebuilt from the bottles that remain.
        for (VisionAdapter.Bottle bottle : result.bottles) result.signature += bottle.key() + ":" + bottle.count + "|";
        return true;
    }

    // Keeps the full rows before the first incomplete one once the page is shown to have scrolled.
    boolean continuePage(VisionAdapter.Result result, int minimum) {
        // Needs the inventory visible and at least six recorded badges, which is two rows of
        // three.
        if (minimum != this.minimum || result.continuedPage || result.panel.frame.stamp <= stamp
                || result.panel.frame.stamp - stamp > 15_000
                || !viewport.equals(result.panel.viewport) || result.panel.frame.planting
                || !result.panel.frame.stopped || !result.inventoryVisible || points.size() < 3 * 2) return false;
        List<VisionAdapter.Bottle> bottles = result.evidenceBottles();
        Integer offset = null;
        for (VisionAdapter.Bottle bottle : bottles) {
            if (bottle.badge == null || bottle.count == null) continue;
            for (int i = 0; i < points.size(); i++) {
                Point point = points.get(i);
                int shift = bottle.badge.y - point.y;
                if (!bottle.count.equals(counts.get(i)) || Math.abs(bottle.badge.x - point.x) > viewport.width() * 0.02 ||
                        shift >= -viewport.height() * 0.025 || shift < -viewport.height() * 0.4) continue;
                // Counts how many bottles agree with this candidate shift and which rows and
                // columns they cover. Rows are 8%-of-height bands and columns are thirds of width.
                // At height 2000, y 500 falls in band 3.
                Set<Integer> rows = new HashSet<>();
                Set<Integer> columns = new HashSet<>();
                int matches = 0;
                for (VisionAdapter.Bottle candidate : bottles) {
                    if (candidate.badge == null || candidate.count == null) continue;
                    for (int old = 0; old < points.size(); old++) {
                        Point oldPoint = points.get(old);
                        if (Math.abs(candidate.badge.x - oldPoint.x) < viewport.width() * 0.02 &&
                                Math.abs(candidate.badge.y - oldPoint.y - shift) < viewport.height() * 0.015 &&
                                candidate.count.equals(counts.get(old))) {
                            matches++;
                            rows.add(oldPoint.y / Math.max(1, (int) (viewport.height() * 0.08)));
                            columns.add((oldPoint.x - viewport.left) * 3 / viewport.width());
                            break;
                        }
                    }
                }
                // A candidate is accepted with three matches across at least two rows and two
                // columns, or whenever all three columns are covered.
                if (matches < 3 || rows.size() < 2 || columns.size() < 2) {
                    if (columns.size() != 3 && (matches < 3 || !(rows.size() >= 2 && columns.size() >= 2))) continue;
                }
                // Two accepted candidates with different shifts reject the page.
                if (offset != null && Math.abs(offset - shift) > viewport.height() * 0.015) return false;
                offset = shift;
            }
        }
        if (offset == null) return false;
        List<VisionAdapter.Bottle> sorted = new ArrayList<>(bottles);
        // A bottle without a label has no row to sit in, so it is left out of the rows.
        sorted.removeIf(bottle -> bottle.label == null);
        sorted.sort(Comparator.comparingInt(bottle -> bottle.label.centerY()));
        List<VisionAdapter.Bottle> firstRows = new ArrayList<>();
        boolean partialTopRow = false;
        // Rows are grouped by label y, within 2.5% of height of the row's first label.
        for (int start = 0; start < sorted.size(); ) {
            int end = start + 1;
            int rowY = sorted.get(start).label.centerY();
            while (end < sorted.size() && sorted.get(end).label.centerY() - rowY < viewport.height() * 0.025) end++;
            List<VisionAdapter.Bottle> row = new ArrayList<>(sorted.subList(start, end));
            row.sort(Comparator.comparingInt(bottle -> bottle.label.centerX()));
            // A full row has exactly three tap-safe bottles, each in the column third matching its
            // left-to-right position.
            boolean full = row.size() == 3;
            for (int i = 0; i < row.size(); i++)
                full &= row.get(i).tapSafe && (row.get(i).label.centerX() - viewport.left) * 3 / viewport.width() == i;
            boolean incomplete = !full || row.stream().anyMatch(bottle -> bottle.count == null);
            // An incomplete row before any kept row is treated as the partly revealed top row. The
            // earlier frame must have shown three badges at its shifted height, otherwise the page
            // is rejected.
            if (incomplete && firstRows.isEmpty()) {
                int badgeY = row.get(0).badge == null ? inferredBadgeY(sorted, end) : row.get(0).badge.y;
                Set<Integer> slots = new HashSet<>();
                for (Point point : points) if (Math.abs(point.y + offset - badgeY) < viewport.height() * 0.025)
                    slots.add((point.x - viewport.left) * 3 / viewport.width());
                if (slots.size() != 3) return false;
                partialTopRow = true;
            } else {
                // After kept rows begin, the first incomplete row ends the scan.
                if (incomplete) break;
                firstRows.addAll(row);
            }
            start = end;
        }
        // Without a partial top row, the result must report a revealed top.
        if (firstRows.isEmpty() || (!partialTopRow && !result.petalRevealTop)) return false;
        if (!partialTopRow && result.petalRevealTop) {
            if (firstRows.size() < 6) return false;
            // Index 3 is the first bottle of the second full row, so spacing is one row pitch. The
            // row one pitch above must have been a full row earlier.
            int firstY = firstRows.get(0).badge.y;
            int spacing = firstRows.get(3).badge.y - firstY;
            Set<Integer> slots = new HashSet<>();
            for (Point point : points) if (Math.abs(point.y + offset - (firstY - spacing)) < viewport.height() * 0.025)
                slots.add((point.x - viewport.left) * 3 / viewport.width());
            if (slots.size() != 3) return false;
        }
        // The result is reduced to the kept full rows and marked complete and continued.
        result.bottles.clear();
        result.bottles.addAll(firstRows);
        result.complete = true;
        result.petalRevealTop = false;
        result.continuedPage = true;
        result.signature = "";
        for (VisionAdapter.Bottle bottle : firstRows) {
            result.signature += bottle.key() + ":" + bottle.count + "|";
        }
        return true;
    }

    // Extrapolates one row up from the badge spacing of the next two rows; -9999 when unknown.
    private int inferredBadgeY(List<VisionAdapter.Bottle> bottles, int first) {
        List<Integer> centers = new ArrayList<>();
        for (int start = first; start < bottles.size() && centers.size() < 2; ) {
            int end = start + 1;
            int rowY = bottles.get(start).label.centerY();
            while (end < bottles.size() && bottles.get(end).label.centerY() - rowY < viewport.height() * 0.025) end++;
            Integer badge = null;
            for (VisionAdapter.Bottle bottle : bottles.subList(start, end)) {
                if (bottle.badge != null) {
                    badge = bottle.badge.y;
                    break;
                }
            }
            // A row with no badge at all makes the position unknown.
            if (badge == null) return -9999;
            centers.add(badge);
            start = end;
        }
        if (centers.size() < 2) return -9999;
        int spacing = centers.get(1) - centers.get(0);
        // Spacing must lie within 15% to 29% of viewport height, which is 300 to 580 at height
        // 2000.
        if (spacing < viewport.height() * 0.15 || spacing > viewport.height() * 0.29) return -9999;
        return centers.get(0) - spacing;
    }

}
