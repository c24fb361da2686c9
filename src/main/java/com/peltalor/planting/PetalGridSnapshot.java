package com.peltalor.planting;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Bottle positions and counts captured before a tap, to check the panel moved as a whole. */
final class PetalGridSnapshot {
    static final class Sample {
        final Point badge;
        final Integer count;
        Sample(VisionAdapter.Bottle bottle) {
            // The badge point is copied, so later changes to the bottle's point leave the sample
            // unchanged.
            badge = new Point(bottle.badge);
            count = bottle.count;
        }
    }

    final boolean caption;
    String lastEvidence = "";
    final Map<String, Sample> slots = new HashMap<>();

    PetalGridSnapshot(VisionAdapter.Result result) {
        // The anchor check in movementProblem only runs when caption presence matches this one.
        caption = result.panel.caption != null;
        for (VisionAdapter.Bottle bottle : result.evidenceBottles()) {
            if (bottle.slot != null && bottle.badge != null) {
                slots.put(bottle.slot, new Sample(bottle));
            }
        }
    }

    /** Null means the whole layout translated by the same tap delta. */
    String movementProblem(VisionAdapter.Result after,
                           VisionAdapter.Bottle target, Point clicked, Rect frame) {
        // It is cleared first, so early returns leave no stale evidence.
        lastEvidence = "";
        Rect viewport = after.panel.viewport;
        int dx = target.badge.x - clicked.x;
        int dy = target.badge.y - clicked.y;
        String move = "（位移=" + dx + "," + dy + "）";
        // Reject oversized layout motion before bottle evidence.
        if (Math.abs(dx) > viewport.width() * .025
                || Math.abs(dy) > viewport.height() * .20) {
            return "瓶位位移超出面板動畫範圍" + move;
        }
        Set<Integer> columns = new HashSet<>(), rows = new HashSet<>();
        Set<String> seen = new HashSet<>();
        int positional = 0, counted = 0;
        for (VisionAdapter.Bottle now : after.evidenceBottles()) {
            if (now.slot == null || now.badge == null) continue;
            // A slot appearing twice in one frame rejects it.
            if (!seen.add(now.slot)) return "本張瓶位重複";
            Sample before = slots.get(now.slot);
            if (before == null) continue;
            // Each neighbour must have moved by the tap delta, within 1.2% of the viewport size.
            if (Math.abs(now.badge.x - before.badge.x - dx) > viewport.width() * .012
                    || Math.abs(now.badge.y - before.badge.y - dy)
                    > viewport.height() * .012) {
                return "花瓶沒有一起移動，不能確認原目標" + move;
            }
            if (before.count != null && now.count != null
                    && !before.count.equals(now.count)) {
                return "鄰瓶片數改變，可能已換頁：" + now.slot;
            }
            if (!now.slot.equals(target.slot)) {
                positional++;
                if (before.count != null && now.count != null) {
                    counted++;
                }
                // The slot is read as a two-character prefix then "row-column". Non-numeric parts
                // make parseInt throw NumberFormatException.
                String[] parts = now.slot.substring(2).split("-");
                if (parts.length != 2) return "瓶位格式不完整";
                rows.add(Integer.parseInt(parts[0]));
                columns.add(Integer.parseInt(parts[1]));
            }
        }
        lastEvidence = "位移=" + dx + "," + dy + "，鄰瓶數字佐證="
                + counted + "，鄰瓶位置佐證=" + positional
                + "，跨排=" + rows.size() + "，跨欄=" + columns.size();
        // Enough neighbours must agree, spread over at least two rows and columns.
        if ((counted < 3 && (counted < 2 || positional < 4))
                || rows.size() < 2 || columns.size() < 2) {
            return "整排位移佐證不足（鄰瓶=" + counted + "，位置="
                    + positional + "），等待新畫面" + move;
        }
        if (caption == (after.panel.caption != null)) {
            // The panel anchor must either barely move (within 2.5% of height) or move with dy.
            int moved = after.panel.positionAnchor().centerY()
                    - frame.centerY();
            if (Math.abs(moved) > viewport.height() * .025
                    && Math.abs(moved - dy) > viewport.height() * .025) {
                return "面板錨點與瓶位位移不一致" + move;
            }
        }
        return null;
    }
}
