package com.peltalor.planting;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Accepted plant names and repairs for common OCR misreadings. */
final class FlowerCatalog {
    static final String VERSION = "2026-09";
    /**
     * The set keeps list order, cannot be modified, and is split on a literal '|'.
     */
    static final Set<String> NAMES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList((""
            + "山茶花|梅花|水仙花|聖誕紅|蝴蝶蘭|三色堇|雪花蓮|金魚草|"
            + "櫻花|風信子|小蒼蘭|矮牽牛|粉蝶花|香豌豆|油菜花|鸚鵡鬱金香|"
            + "康乃馨|鈴蘭|週年紀念玫瑰|勿忘草|繡球花|牡丹|鳶尾花|風鈴草|"
            + "百合|睡蓮|天堂鳥|曇花|向日葵|牽牛花|美人蕉|"
            + "扶桑花|石蒜|九重葛|雞冠花|洋桔梗|大波斯菊|龍膽|"
            + "大理花|萬壽菊|兔耳花|菊花|鐵線蓮|鼠尾草|聖誕玫瑰|"
            + "櫻草花|嘉德麗雅蘭|銀蓮花|海芋|雞蛋花|玫瑰|石竹|鬱金香").split("\\|"))));

    /** Names that are identified without a colour word. */
    static boolean uncoloured(String name) {
        return name.equals("櫻花") || name.equals("向日葵") || name.equals("粉蝶花");
    }

    /**
     * Alternate names map to a catalog entry, and every other name is returned as it is.
     */
    static String canonical(String name) {
        switch (name) {
            case "三色菫": return "三色堇";
            case "蘭花仙人掌": return "曇花";
            case "報春花": return "櫻草花";
            case "彼岸花": return "石蒜";
            case "洋繡球": return "繡球花";
            case "紀念玫瑰": return "週年紀念玫瑰";
            default: return name;
        }
    }

    /**
     * Repairs a name that differs from exactly one catalog entry by one or two known OCR misreadings;
     * any other unknown name is returned unchanged.
     */
    static String correct(String raw) {
        String name = canonical(raw);
        // "花瓣" is accepted as it is, even though it is not in the catalog.
        if (NAMES.contains(name) || name.equals("花瓣")) return name;
        String match = null;
        for (String candidate : NAMES) {
            // Only same-length substitutions are repaired; an inserted or dropped character never
            // matches.
            if (candidate.length() != name.length()) continue;
            int differences = 0;
            boolean safe = true;
            for (int i = 0; i < name.length(); i++) {
                char actual = name.charAt(i), expected = candidate.charAt(i);
                if (actual == expected) continue;
                differences++;
                boolean misread = (actual == '粳' && expected == '梗')
                        || (actual == '枯' && expected == '桔')
                        || (actual == '難' && expected == '雞')
                        || (actual == '全' && expected == '金')
                        || (actual == '跟' && expected == '銀');
                // A single difference outside the misread list rules the candidate out.
                if (!misread) safe = false;
            }
            if (safe && differences > 0 && differences <= 2) {
                // When two candidates both fit, the input is treated as ambiguous and returned
                // unrepaired.
                if (match != null && !match.equals(candidate)) return raw;
                match = candidate;
            }
        }
        return match == null ? raw : match;
    }
}
