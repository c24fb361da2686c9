package com.peltalor.planting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FlowerIdentity {
    static final String SIMPLIFIED = "银莲兰鱼樱风苍牵鹦鹉铃纪绣鸢鸟昙鸡龙胆万寿铁线丽圣诞";
    static final String TRADITIONAL = "銀蓮蘭魚櫻風蒼牽鸚鵡鈴紀繡鳶鳥曇雞龍膽萬壽鐵線麗聖誕";

    /** True when two bottles with known names share a key, unless both have counts in [0, limit). */
    static boolean ambiguous(List<VisionAdapter.Bottle> bottles) { return ambiguous(bottles, 0); }

    /**
     * A bottle is full when its count is in [0, fullCount), so with fullCount 0 any repeated key
     * is ambiguous. The first value stored for a key is the one compared.
     */
    static boolean ambiguous(List<VisionAdapter.Bottle> bottles, int fullCount) {
        Map<String, Boolean> full = new HashMap<>();
        for (VisionAdapter.Bottle bottle : bottles) {
            if (!bottle.nameKnown) continue;
            boolean isFull = bottle.count != null && bottle.count >= 0 && bottle.count < fullCount;
            Boolean previous = full.putIfAbsent(key(bottle.name), isFull);
            if (previous != null && (!previous || !isFull)) return true;
        }
        return false;
    }

    static String key(String name) {
        // A null name gets the empty key, and same() never treats null names as equal.
        if (name == null) return "";
        String key = traditional(CoinVision.normalize(name)
                .replace('黄', '黃').replace('红', '紅')
                .replace('蓝', '藍').replace('绿', '綠'));
        // A leading "英色" is read as "藍色".
        if (key.matches("英色[\\p{IsHan}]{2,12}")) key = "藍" + key.substring(1);
        // Known misreadings of coloured 洋桔梗 and 雞冠花 names.
        if (key.matches("[白黃紅藍紫粉橘橙綠]色(?:洋桔粳|洋枯粳|洋枯梗|泽桔粳|"
                + "澤桔粳|泽桔梗|澤桔梗|泽精梗|澤精梗|洋档梗|洋檔梗|岸桔梗)")) {
            // The two-character colour prefix is kept, so "紫色洋枯粳" becomes "紫色洋桔梗".
            return key.substring(0, 2) + "洋桔梗";
        }
        if (key.matches("[白黃紅藍紫粉橘橙綠]色(?:難冠花|雞難冠花)")) {
            return key.substring(0, 2) + "雞冠花";
        }
        if (key.matches("[白黃紅藍紫粉橘橙綠]色[\\p{IsHan}]{2,12}")) {
            // Other coloured names keep their prefix and have the rest corrected, so "紅色全魚草"
            // becomes "紅色金魚草".
            return key.substring(0, 2) + FlowerCatalog.correct(key.substring(2));
        }
        return FlowerCatalog.uncoloured(key) ? FlowerCatalog.correct(key) : key;
    }
    static boolean same(String first, String second) {
        return first != null && second != null && key(first).equals(key(second));
    }

    /**
     * Each character found in SIMPLIFIED is replaced by the character at the same index in
     * TRADITIONAL, so the two strings must stay aligned; all other characters pass through
     * unchanged.
     */
    static String traditional(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            int mapped = SIMPLIFIED.indexOf(value);
            if (mapped >= 0) value = TRADITIONAL.charAt(mapped);
            result.append(value);
        }
        return result.toString();
    }
}
