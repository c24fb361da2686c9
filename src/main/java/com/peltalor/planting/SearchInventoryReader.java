package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Filters OCR text down to plausible item names and recognises no coordinates or colours.
 */
final class SearchInventoryReader {
    /**
     * Accepts 2 to 22 Han, Latin or kana characters. Kana text also needs at least two Han
     * characters. Text holding any of the listed status words, such as quantity, limit or minutes,
     * is rejected.
     */
    static boolean label(String name) {
        return name != null
                && name.matches("[\\p{IsHan}A-Za-z\\u3040-\\u30FF\\uFF66-\\uFF9F]{2,22}")
                && (!name.matches(".*[\\u3040-\\u30FF\\uFF66-\\uFF9F].*")
                || name.replaceAll("[^\\p{IsHan}]", "").length() >= 2)
                && !name.matches(".*(數量|数量|不足|上限|活動|活动|收集|種植|种植|進行|" +
                "进行|取得|分鐘|分钟).*");
    }


    /**
     * Comparison key. Null reads as "". Four simplified colour characters map to their traditional
     * forms, so OCR reads in either script compare equal.
     */
    static String key(String name) {
        return CoinVision.normalize(name == null ? "" : name)
                .replace('\u9ec4', '\u9ec3')
                .replace('\u7ea2', '\u7d05')
                .replace('\u84dd', '\u85cd')
                .replace('\u7eff', '\u7da0')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Adds merged multi-piece names to the deduplicated OCR lines. Each column is one third of the
     * panel by centre x. For example, with width 900 and left 0, centre 450 gives 450 * 3 / 900 =
     * 1. Pieces are merged only within one column.
     */
    static List<CoinVision.Line> words(Rect panel, int top, List<CoinVision.Line> lines) {
        List<CoinVision.Line> result = new ArrayList<>(PopupVision.uniqueOcr(lines));
        for (int column = 0; column < 3; column += 1) {
            List<CoinVision.Line> local = new ArrayList<>();
            for (CoinVision.Line line : lines) {
                if (!panel.contains(line.box) || line.box.top < top) {
                    continue;
                }
                int index = (line.box.centerX() - panel.left) * 3 / panel.width();
                if (index == column && line.text.matches("[\\p{IsHan}A-Za-z]{1,22}")) {
                    local.add(line);
                }
            }
            for (CoinVision.Line merged : PopupVision.rows(local)) {
                if (!label(merged.text)) {
                    continue;
                }
                // Only the pieces that formed this merge and lie inside its box are dropped.
                // Single lines that fail label() stay in the result.
                result.removeIf(old -> local.contains(old) && merged.box.contains(old.box));
                result.add(merged);
            }
        }
        return result;
    }

    /**
     * Leaves out untouched unless a search field is shown, the panel is not red and the frame has
     * stopped. Otherwise it replaces bottles, visibleBottles, signature and the empty, unread and
     * complete flags.
     */
    static void read(Bitmap screen, Rect panel, List<CoinVision.Line> texts, VisionAdapter.Result out) {
        if (out.search == null || out.search.field == null || out.panel.redPanel
                || !out.panel.frame.stopped) {
            return;
        }
        List<VisionAdapter.Bottle> found = new ArrayList<>();
        List<CoinVision.Line> words = words(panel, out.search.contentTop, texts);
        for (CoinVision.Line label : words) {
            if (!label(label.text) || label.box.top < out.search.contentTop
                    || !panel.contains(label.box)) {
                continue;
            }
            // The first accepted label wins. A later label touching it is skipped, so the order of
            // words decides which of two overlapping reads survives.
            boolean overlaps = false;
            for (VisionAdapter.Bottle previous : found) {
                overlaps |= Rect.intersects(previous.label, label.box);
            }
            if (overlaps) {
                continue;
            }
            Rect numberSlot = PetalBadgeReader.region(panel, label.box);
            if (numberSlot == null || numberSlot.top < out.search.contentTop) {
                continue;
            }
            boolean blocked = false;
            for (Rect announcement : out.blockedAnnouncements) {
                blocked |= Rect.intersects(announcement, label.box)
                        || Rect.intersects(announcement, numberSlot);
            }
            if (blocked) {
                continue;
            }
            CoinVision.Line count = null;
            boolean conflictingNumber = false;
            for (CoinVision.Line word : words) {
                if (word.text.matches("[0-9]{1,5}\\+?") && numberSlot.contains(word.box)
                        && PetalSlotReader.onWhiteBadge(screen, panel, word.box)) {
                    // Two different numbers in one slot leave the count unknown, but the last
                    // match still places the badge.
                    conflictingNumber |= count != null && !count.text.equals(word.text);
                    count = word;
                }
            }
            int badgeY = count == null ? numberSlot.centerY() : count.box.centerY();
            int petalX = label.box.centerX();
            // Sample a grid above the badge for the red petal colour.
            float[] sideways = {-0.060f, -0.030f, 0f, 0.030f, 0.060f};
            int red = 0;
            for (float sidewaysPart : sideways) {
                float[] down = {-0.020f, -0.040f, -0.060f, -0.080f};
                for (float downPart : down) {
                    int sampledX = petalX + Math.round(panel.width() * sidewaysPart);
                    int sampledY = badgeY + Math.round(panel.width() * downPart);
                    if (!panel.contains(sampledX, sampledY)) {
                        continue;
                    }
                    int color = screen.getPixel(sampledX, sampledY);
                    if (Color.red(color) > 100
                            && Color.red(color) - Color.blue(color) > 35
                            && Color.green(color) > 55) {
                        red += 1;
                    }
                }
            }
            if (red < 4) {
                continue;
            }
            VisionAdapter.Bottle bottle = new VisionAdapter.Bottle(label.text,
                    count == null || conflictingNumber ? null
                            : Integer.valueOf(count.text.replace("+", "")),
                    new Point(petalX, badgeY - Math.round(panel.height() * 0.040f)),
                    new Rect(label.box));
            bottle.numberRegion = numberSlot;
            bottle.badge = new Point(count == null ? numberSlot.centerX() : count.box.centerX(),
                    badgeY);
            bottle.selectedEdge = BottleCardEdge.searchMatches(screen, panel, label.box);
            bottle.selected = bottle.selectedEdge;
            // A null crop is allowed. try-with-resources skips close() for a null resource.
            try (PetalDigitCrop crop = PetalDigitCrop.create(screen, panel, bottle)) {
                if (crop != null) {
                    bottle.numberGlyphs = crop.glyphs;
                    // The count is cleared when its digit count disagrees with the glyphs in the
                    // crop. For example, 99 is cleared when 3 glyphs are found.
                    if (bottle.count != null && String.valueOf(bottle.count).length() != crop.glyphs) {
                        bottle.count = null;
                    }
                }
            }
            // Drops a label that is not a flower name and has no number and no glyphs.
            if (!VisionAdapter.flowerLabel(label.text) && count == null
                    && bottle.numberGlyphs == 0) {
                continue;
            }
            found.add(bottle);
        }
        // Sorts in reading order. Rows are bands of height / 40 px, at least 1. With height 2000,
        // y 1010 and 1040 share band 20 and are ordered by x.
        found.sort(Comparator.comparingInt((VisionAdapter.Bottle bottle) ->
                        bottle.label.centerY() / Math.max(1, panel.height() / 40))
                .thenComparingInt(bottle -> bottle.label.centerX()));
        out.bottles.clear();
        out.bottles.addAll(found);
        out.visibleBottles.clear();
        out.visibleBottles.addAll(found);
        out.inventoryVisible = true;
        out.panel.frame.inventory = true;
        out.petalRevealTop = false;
        out.signature = "";
        for (VisionAdapter.Bottle bottle : found) {
            // An unknown count appears as "null" in the signature.
            out.signature += bottle.name + ":" + bottle.count + "|";
        }
        // An empty result area is almost entirely bright and unsaturated.
        int colored = 0;
        int dark = 0;
        int samples = 0;
        // Samples every width / 180 px. Rows run from the content top to 8% above the bottom, and
        // columns cover the middle 80%.
        for (int line = out.search.contentTop; line < panel.bottom - panel.height() * 0.080;
             line += Math.max(1, panel.width() / 180)) {
            for (int x = panel.left + panel.width() / 10;
                 x < panel.right - panel.width() / 10; x += Math.max(1, panel.width() / 180)) {
                int color = screen.getPixel(x, line);
                int max = Math.max(Color.red(color),
                        Math.max(Color.green(color), Color.blue(color)));
                int min = Math.min(Color.red(color),
                        Math.min(Color.green(color), Color.blue(color)));
                if (max - min > 38) {
                    colored += 1;
                }
                if (max < 160) {
                    dark += 1;
                }
                samples += 1;
            }
        }
        // Empty needs no bottles and under 0.1% coloured and under 0.1% dark samples. For example,
        // with 10,000 samples that means fewer than 10 each. With no samples the area is never
        // empty.
        out.searchEmpty = found.isEmpty() && samples > 0
                && colored < samples * 0.001 && dark < samples * 0.001;
        out.searchUnread = false;
        out.unreadCapsules.clear();
        // Looks for badges with a red petal that produced no bottle. Any such badge marks the
        // search as unread.
        List<Rect> capsuleInk = PetalCapsuleReader.ink(screen, panel, out.search.contentTop);
        for (int column = 0; column < 3; column += 1) {
            List<Rect> local = new ArrayList<>();
            for (Rect part : capsuleInk) {
                int index = (part.centerX() - panel.left) * 3 / panel.width();
                if (index == column) {
                    local.add(part);
                }
            }
            local.sort(Comparator.comparingInt(Rect::centerY));
            int start = 0;
            while (start < local.size()) {
                Rect capsule = new Rect(local.get(start));
                int next = start + 1;
                // Capsule pieces whose centres lie within 1.2% of panel width of the growing
                // union's centre join one capsule.
                while (next < local.size() && Math.abs(local.get(next).centerY()
                        - capsule.centerY()) < panel.width() * 0.012) {
                    capsule.union(local.get(next));
                    next += 1;
                }
                start = next;
                int anchorX = capsule.centerX();
                // This is the offset inside the column. A badge must sit 16% to 32% of panel width
                // from the column's left third boundary.
                float anchorRatio = (anchorX - panel.left) / (float) panel.width() - column / 3f;
                if (capsule.width() > panel.width() * 0.140
                        || anchorRatio < 0.160 || anchorRatio > 0.320
                        || !PetalSlotReader.onWhiteBadge(screen, panel, capsule) || capsule.bottom
                        > panel.bottom - panel.height() * 0.070) {
                    continue;
                }
                boolean listed = false;
                for (VisionAdapter.Bottle bottle : found) {
                    // numberRegion is always set for found bottles, so no null check is needed.
                    listed |= bottle.numberRegion.contains(capsule);
                }
                if (listed) {
                    continue;
                }
                // The petal is sampled at a fixed column position, 19.3% + column * 30.5% of
                // width, rather than at the capsule's centre.
                int badgeX = panel.left + Math.round(panel.width()
                        * (0.193f + column * 0.305f));
                int red = 0;
                float[] sideways = {-0.060f, -0.030f, 0f, 0.030f, 0.060f};
                for (float sidewaysPart : sideways) {
                    float[] down = {-0.020f, -0.040f, -0.060f, -0.080f};
                    for (float downPart : down) {
                        int sampledX = badgeX + Math.round(panel.width() * sidewaysPart);
                        int sampledY = capsule.centerY() + Math.round(panel.width() * downPart);
                        if (!panel.contains(sampledX, sampledY)) {
                            continue;
                        }
                        int color = screen.getPixel(sampledX, sampledY);
                        if (Color.red(color) > 100
                                && Color.red(color) - Color.blue(color) > 35
                                && Color.green(color) > 55) {
                            red += 1;
                        }
                    }
                }
                if (red >= 4) {
                    out.searchUnread = true;
                    out.unreadCapsules.add(new Rect(capsule));
                }
            }
        }
        // A read is complete only when it is known empty or found bottles, with no unread badge.
        out.complete = (out.searchEmpty || !found.isEmpty()) && !out.searchUnread;
    }
}
