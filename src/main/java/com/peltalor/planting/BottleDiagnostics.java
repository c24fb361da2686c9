package com.peltalor.planting;

import java.util.ArrayList;
import java.util.List;

final class BottleDiagnostics {
    static String summary(VisionAdapter.Result result, int threshold) {
        // Any visible bottle with a number region selects the badge source. Otherwise inventory
        // visibility decides, and the name fallback comes last.
        String source = result.evidenceBottles().stream()
                .anyMatch(bottle -> bottle.numberRegion != null) ? "數字徽章定位"
                : result.inventoryVisible ? "橘色＋定位" : "花名後備";
        List<String> eligible = new ArrayList<>();
        List<String> unread = new ArrayList<>();
        List<String> selected = new ArrayList<>();
        for (VisionAdapter.Bottle b : result.evidenceBottles()) {
            if (b.count == null) unread.add(b.key());
            if (b.selected) selected.add(b.key() + "=" + (b.count == null ? "漏讀" : b.count));
            if (new PetalPolicy(threshold).eligible(b.count)) {
                // An eligible entry is tagged selectable only when the bottle is in the operable
                // list and its identity is ready. Otherwise it is tagged as awaiting position
                // check.
                eligible.add(b.key() + "=" + b.count
                        + (result.bottles.contains(b) && b.identityReady() ? "（可選）" : "（位置待核對）"));
            }
        }
        return "來源=" + source
                + "，設定門檻=" + threshold
                + "，可操作/可見=" + result.bottles.size() + "/" + result.evidenceBottles().size()
                + "，達標=" + eligible
                + "，待補讀=" + unread
                + "，已選=" + selected
                + "，頂排遮擋=" + result.petalRevealTop
                + "，已讀重疊排銜接=" + result.continuedPage;
    }

    static String reason(VisionAdapter.Result result, String target, int threshold) {
        // The panel check runs first. Without a confirmed panel frame or visible inventory, no
        // selection evidence is examined.
        if (result.panel == null || (!result.panel.frame.panel && !result.inventoryVisible)) {
            return "尚未確認種花面板";
        }
        VisionAdapter.Bottle selected = null;
        int selectedCount = 0;
        for (VisionAdapter.Bottle b : result.evidenceBottles()) {
            if (b.selected) {
                selected = b;
                selectedCount++;
            }
        }
        if (selectedCount == 0) {
            boolean visible = false;
            for (VisionAdapter.Bottle b : result.evidenceBottles()) {
                // The target matches by key or by FlowerIdentity.same on the name, the same test
                // used for the selected bottle below.
                if (target.equals(b.key()) || FlowerIdentity.same(b.name, target)) {
                    visible = true;
                }
            }
            return visible ? "目標花瓶已讀到，未讀到選取框" : "目標花瓶不在本張辨識結果，需補讀";
        }
        // With several selections, selected holds only the last one, so just the count is
        // reported.
        if (selectedCount > 1) return "多瓶同時判為選取，共 " + selectedCount + " 瓶";
        // The zero and multiple cases return earlier, so selected is non-null from here on.
        if (!target.equals(selected.key()) && !FlowerIdentity.same(selected.name, target)) {
            return "選取花名不符，目標=" + target + "，讀到=" + selected.name;
        }
        if (selected.count == null) return "選取瓶片數未讀到";
        if (!new PetalPolicy(threshold).eligible(selected.count)) {
            return "選取瓶片數不符門檻，讀到=" + selected.count;
        }
        return "選取證據符合";
    }

    static String inventory(VisionAdapter.Result result, int threshold) {
        StringBuilder out = new StringBuilder("門檻=" + threshold
                + "，完整=" + result.complete
                + "，瓶數=" + result.bottles.size()
                + "，本張可見=" + result.evidenceBottles().size());
        // At most 12 bottles are listed, and a trailing marker notes any rest.
        for (int i = 0; i < Math.min(12, result.evidenceBottles().size()); i++) {
            VisionAdapter.Bottle b = result.evidenceBottles().get(i);
            out.append(" | ").append(b.key()).append(" / ").append(b.name)
                    .append("：片數=").append(b.count == null ? "未讀到" : b.count)
                    .append("，達標=").append(new PetalPolicy(threshold).eligible(b.count))
                    .append("，選取=").append(b.selected)
                    .append("，白點=").append(b.selectedWhite).append('/').append(b.selectedSamples)
                    .append("，卡片邊界=").append(b.selectedEdge)
                    .append("，數字字形=").append(b.numberGlyphs)
                    .append("，花名已確認=").append(b.nameKnown)
                    .append(b.nameKnown ? "，花名框=" : "，估計瓶位框=")
                    .append(b.label);
        }
        if (result.evidenceBottles().size() > 12) out.append(" | 其餘省略");
        return out.toString();
    }
}
