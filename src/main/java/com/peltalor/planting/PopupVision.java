package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Finds blocking popup dialogs and the buttons that dismiss them. */
final class PopupVision {
    static String clean(String value) {
        return CoinVision.normalize(value)
                .replaceAll("[。｡.!！:：;；、\"「」]", "")
                .replace('游', '遊').replace('时', '時').replace('请', '請')
                .replace('驾', '駕').replace('驶', '駛').replace('动', '動')
                .replace('将', '將').replace('机', '機').replace('进', '進')
                .replace('点', '點').replace('确', '確').replace('险', '險')
                .replace('购', '購').replace('买', '買').replace('费', '費')
                .replace('兑', '兌').replace('换', '換').replace('删', '刪')
                .replace('种', '種').replace('开', '開');
    }

    static String speedText(String value) {
        return clean(value).replace("移勤", "移動").replace("遠度", "速度")
                .replace("速度大快", "速度太快").replace("將將", "將");
    }

    /** Accepts common OCR misreadings of the 我不是司機 button's last glyph. */
    static boolean speedButtonText(String value) {
        return clean(value).replaceAll("^[|｜]+|[|｜]+$", "")
                .matches("我不是司[機襪饑璣]");
    }

    static Read analyze(Bitmap source, Rect roi, List<CoinVision.Line> lines) {
        Read itemNotice = NotificationVision.read(source, roi, lines);
        if (itemNotice != null) return itemNotice;
        Read read = new Read();
        read.card = card(source, roi);
        if (read.card == null) return read;
        List<CoinVision.Line> cardLines = new ArrayList<>();
        for (CoinVision.Line line : lines) if (read.card.contains(line.box)) cardLines.add(line);
        cardLines.sort(Comparator.comparingInt((CoinVision.Line line) -> line.box.top)
                .thenComparingInt(line -> line.box.left));

        // Group the card's OCR lines into rows and read the upper part of the card as text.
        List<CoinVision.Line> orderedLines = rows(cardLines);
        StringBuilder text = new StringBuilder();
        for (CoinVision.Line line : orderedLines) {
            if (line.box.centerY() < read.card.top + read.card.height() * 0.62)
                text.append(clean(line.text));
        }
        String joined = text.toString();
        String normalizedSpeed = speedText(joined);
        if (normalizedSpeed.contains("移動速度太快") && normalizedSpeed.contains("遊玩將被限制")) {
            read.kind = "speed";
            read.label = "我不是司機";
        } else if (drivingWarning(joined)) {
            read.kind = "driving";
            read.label = "確定";
        } else if (dangerWarning(joined)) {
            read.kind = "danger";
            read.label = "確定";
        } else if (expeditionReturn(joined)) {
            read.kind = "expedition";
            read.label = hasButton(orderedLines, read.card, "確定") ? "確定" : "取消";
        }
        if (!read.kind.isEmpty()) {
            read.action = button(source, roi, read.card, orderedLines, read.label);
        }
        if ("expedition".equals(read.kind) && "取消".equals(read.label) && read.action == null) {
            read.action = cancelBelowCollect(orderedLines, read.card);
        }

        if (read.kind.isEmpty()
                && !joined.matches(".*(購買|花費|兌換|刪除|消耗|不足|開始種花|停止種花).*")) {
            Point confirm = button(source, roi, read.card, orderedLines, "確定");
            Point verify = button(source, roi, read.card, orderedLines, "確認");
            if ((confirm == null) != (verify == null)
                    && joined.matches(".*(獎勵|獲得|花蜜|花瓣|道具|禮物).*")) read.confirm = confirm != null ? confirm : verify;

            Point collect = button(source, roi, read.card, orderedLines, "收集");
            Point harvest = button(source, roi, read.card, orderedLines, "蒐集");
            if ((collect == null) != (harvest == null)
                    && joined.matches(".*(獎勵|獲得|花蜜|花瓣|道具|禮物).*")) {
                read.collect = collect != null ? collect : harvest;
            }
        }
        return read;
    }

    /** Normalise obvious OCR slips in driving/danger safety-warning dialogs. */
    static String warningText(String value) {
        return clean(value).toLowerCase(Locale.ROOT)
                .replaceAll("時[講讀]", "時請")
                // OCR sometimes reads 前往 as 前住 in these warnings.
                .replaceAll("前住(?=(?:危險|禁止進入)的地點)", "前往")
                .replace("不更住危險的地點", "不要前往危險的地點");
    }

    /**
     * Recognise the driving warning: "請不要駕駛" / "請勿駕駛" together with the
     * app name, or "時請不要駕駛" / "時請勿駕駛" together with 遊玩.
     */
    static boolean drivingWarning(String text) {
        String value = warningText(text);
        // A purchase dialog which merely mentions driving must not be dismissed.
        if (value.matches(".*(購買|花費|兌換|刪除|消耗|不足|開始種花|停止種花).*")) {
            return false;
        }
        return (value.contains("pikminbloom")
                && (value.contains("請不要駕駛") || value.contains("請勿駕駛")))
                || (value.contains("遊玩")
                && (value.contains("時請不要駕駛") || value.contains("時請勿駕駛")));
    }

    static boolean dangerWarning(String text) {
        String value = warningText(text);
        // Never dismiss a paid confirmation that merely mentions danger.
        if (value.matches(".*(購買|花費|兌換|刪除|消耗|不足|開始種花|停止種花).*")) return false;
        return (value.contains("時請不要前往危險的地點")
                || value.contains("時請勿前往危險的地點")
                || value.contains("時請注意不要前往禁止進入的地點"))
                && (value.contains("遊玩") || value.contains("pikminbloom"));
    }

    /* Tolerates common OCR variants of "皮克敏從探險回來". */
    static boolean expeditionReturn(String text) {
        String value = clean(text);
        return !value.matches(".*(購買|花費|兌換|刪除|消耗|不足|開始種花|停止種花).*")
                && value.matches(".*皮[克充]敏從[探採]險回[來来].*");
    }

    /** Finds a single 取消 button placed below a single 領取 button, both centred on the card. */
    static Point cancelBelowCollect(List<CoinVision.Line> lines, Rect card) {
        CoinVision.Line cancel = null, collect = null;
        for (CoinVision.Line line : lines) {
            String value = clean(line.text).replaceAll("^[|｜]+|[|｜]+$", "");
            boolean lower = line.box.centerY() >= card.top + card.height() * 0.48;
            if (value.equals("取消")) {
                if (!lower || (cancel != null && !Rect.intersects(cancel.box, line.box))) {
                    return null;   // reject normal/duplicate multi-button dialogs
                }
                cancel = line;
            } else if (value.equals("領取")) {
                if (collect == null || Rect.intersects(collect.box, line.box)) {
                    collect = line;
                } else {
                    return null;
                }
            } else if (lower && value.matches(".*(購買|购买|確認|確定|我不是司機).*")) {
                return null;
            }
        }
        if (cancel == null || collect == null
                || collect.box.centerY() >= cancel.box.centerY()
                || Math.abs(cancel.box.centerX() - card.centerX()) > card.width() * 0.17
                || Math.abs(collect.box.centerX() - card.centerX()) > card.width() * 0.17) {
            return null;
        }
        return new Point(cancel.box.centerX(), cancel.box.centerY());
    }

    static boolean hasButton(List<CoinVision.Line> lines, Rect card, String label) {
        for (CoinVision.Line line : lines) {
            if (line.box.centerY() < card.top + card.height() * 0.48) continue;
            if (clean(line.text).replaceAll("^[|｜]+|[|｜]+$", "").equals(label)) return true;
        }
        return false;
    }

    static boolean safetyWarning(Read read) {
        return "driving".equals(read.kind) || "danger".equals(read.kind);
    }

    static boolean knownWarning(Read read) {
        return safetyWarning(read) || "speed".equals(read.kind);
    }

    /**
     * For a known warning, keep the first pass's lines in the upper part of the card
     * and the second pass's lines everywhere else; otherwise return the second pass.
     */
    static List<CoinVision.Line> mergeSafetyOcr(Read firstRead,
                                                List<CoinVision.Line> firstPass,
                                                List<CoinVision.Line> secondPass) {
        if (!knownWarning(firstRead) || firstRead.card == null) return secondPass;
        List<CoinVision.Line> merged = new ArrayList<>();
        Rect card = firstRead.card;
        float splitY = card.top + card.height() * 0.48f;
        for (CoinVision.Line line : firstPass) {
            if (card.contains(line.box) && line.box.bottom < splitY) merged.add(line);
        }
        for (CoinVision.Line line : secondPass) {
            if (!card.contains(line.box) || line.box.bottom >= splitY) merged.add(line);
        }
        return merged;
    }

    /**
     * Combine two OCR passes. A first-pass line is dropped when it overlaps a
     * second-pass line enough; in the card's button area it is dropped only if
     * the text is the same too.
     */
    static List<CoinVision.Line> mergeOcr(Rect card,
                                          List<CoinVision.Line> first,
                                          List<CoinVision.Line> second) {
        List<CoinVision.Line> merged = new ArrayList<>();
        for (CoinVision.Line left : first) {
            boolean duplicate = false;
            for (CoinVision.Line right : second) {
                if (!Rect.intersects(left.box, right.box)) continue;
                Rect overlap = new Rect(left.box);
                overlap.intersect(right.box);
                double minArea = Math.min(left.box.width() * left.box.height(), right.box.width() * right.box.height());
                // Different texts in the lower button area are kept apart.
                boolean lowerButtonZone = card != null && card.contains(left.box)
                        && left.box.centerY() > card.top + card.height() * 0.48;
                if (overlap.width() * overlap.height() >= minArea * 0.45
                        && (!lowerButtonZone || clean(left.text).equals(clean(right.text)))) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) merged.add(left);
        }
        merged.addAll(second);
        return merged;
    }

    /** Remove lines with the same text whose boxes largely overlap an earlier one. */
    static List<CoinVision.Line> uniqueOcr(List<CoinVision.Line> lines) {
        List<CoinVision.Line> unique = new ArrayList<>();
        for (CoinVision.Line candidate : lines) {
            boolean duplicate = false;
            for (CoinVision.Line accepted : unique) {
                if (!clean(accepted.text).equals(clean(candidate.text))) continue;
                Rect overlap = new Rect(accepted.box);
                if (overlap.intersect(candidate.box)) {
                    double overlapArea = overlap.width() * overlap.height();
                    double minArea = Math.min(accepted.box.width() * accepted.box.height(),
                            candidate.box.width() * candidate.box.height());
                    if (overlapArea >= minArea * 0.65) {
                        duplicate = true;
                        break;
                    }
                }
            }
            if (!duplicate) unique.add(candidate);
        }
        return unique;
    }

    /**
     * Build geometric text rows in top-to-bottom, left-to-right order, grouping
     * lines by the vertical distance of their centres, then merge adjacent
     * fragments of the same row.
     */
    static List<CoinVision.Line> rows(List<CoinVision.Line> lines) {
        List<CoinVision.Line> ordered = new ArrayList<>();
        List<CoinVision.Line> pending = uniqueOcr(lines);
        pending.sort(Comparator.comparingInt((CoinVision.Line line) -> line.box.centerY()));
        while (!pending.isEmpty()) {
            CoinVision.Line seed = pending.remove(0);
            List<CoinVision.Line> group = new ArrayList<>();
            group.add(seed);
            for (Iterator<CoinVision.Line> item = pending.iterator(); item.hasNext();) {
                CoinVision.Line candidate = item.next();
                if (Math.abs(candidate.box.centerY() - seed.box.centerY()) < Math.max(
                        candidate.box.height(), seed.box.height()) * 0.6) {
                    group.add(candidate);
                    item.remove();
                }
            }
            // Left-to-right order inside each row.
            group.sort(Comparator.comparingInt(line -> line.box.left));
            ordered.addAll(group);
        }

        // Merge only closely adjacent same-row fragments.
        List<CoinVision.Line> merged = new ArrayList<>();
        for (CoinVision.Line line : ordered) {
            if (!merged.isEmpty()) {
                CoinVision.Line previous = merged.get(merged.size() - 1);
                int gap = line.box.left - previous.box.right;
                if (Math.abs(previous.box.centerY() - line.box.centerY()) <
                        Math.max(previous.box.height(), line.box.height()) * 0.6
                        && line.box.left >= previous.box.right - 2
                        && gap < Math.max(previous.box.height(), line.box.height()) * 2) {
                    Rect combined = new Rect(previous.box);
                    combined.union(line.box);
                    merged.set(merged.size() - 1, new CoinVision.Line(previous.text + line.text, combined));
                    continue;
                }
            }
            merged.add(line);
        }
        return merged;
    }

    static Point button(Bitmap source, Rect roi, Rect card, List<CoinVision.Line> lines, String label) {
        // Map known OCR misreadings of the speed button onto its label.
        List<CoinVision.Line> ocr = new ArrayList<>();
        for (CoinVision.Line line : lines) {
            String text = clean(line.text).replaceAll("^[|｜]+|[|｜]+$", "");
            if ("我不是司機".equals(label) && speedButtonText(text)) text = "我不是司機";
            ocr.add(new CoinVision.Line(text, line.box));
        }
        CoinVision.Line selected = null;
        for (CoinVision.Line line : uniqueOcr(ocr)) {
            String text = clean(line.text);
            if (text.equals(label)) {
                if (selected != null) return null;
                selected = line;
            } else if (line.box.centerY() > card.top + card.height() * 0.48
                    && text.matches(".*(取消|購買|购买|確認|確定|我不是司機).*")) {
                return null;   // unknown or additional button in the action region
            }
        }
        // Accept only a single centred label in the lower part of the card that sits in a capsule.
        if (selected == null || selected.box.centerY() < card.top + card.height() * 0.48
                || Math.abs(selected.box.centerX() - card.centerX()) > card.width() * 0.17
                || !capsule(source, roi, selected.box)) {
            return null;
        }
        return new Point(selected.box.centerX(), selected.box.centerY());
    }

    /** Teal colour of a button outline. */
    static boolean teal(int color) {
        return Color.red(color) < 175 && Color.green(color) > 95
                && Color.blue(color) > 75 && Color.green(color) > Color.red(color) * 1.22
                && Color.blue(color) > Color.red(color) * 1.05;
    }

    /** Teal, or a greenish tone that can appear on the outline's edge. */
    static boolean outlineTeal(int color) {
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        return teal(color) || (red < 195 && green - red >= 45 && blue - red >= 35 && green > blue);
    }

    static boolean white(int color) {
        return Color.red(color) > 237 && Color.green(color) > 237 && Color.blue(color) > 237;
    }

    /** Checks for a white capsule with a teal rim above and below the label. */
    static boolean capsule(Bitmap source, Rect roi, Rect textBox) {
        int x = textBox.centerX(), y = textBox.centerY();
        int maxDistance = Math.round(roi.width() * 0.105f);
        int minDistance = Math.max(1, textBox.height() / 2 + Math.round(roi.width() * 0.008f));
        int top = -1, bottom = -1;
        // Start the search outside the label's glyphs.
        for (int distance = minDistance; distance <= maxDistance; distance++) {
            if (top < 0) {
                int py = y - distance;
                if (roi.contains(x, py) && outlineTeal(source.getPixel(x, py))) top = py;
            }
            if (bottom < 0) {
                int py = y + distance;
                if (roi.contains(x, py) && outlineTeal(source.getPixel(x, py))) bottom = py;
            }
        }
        if (top < 0 || bottom < 0) return false;
        int edgeGap = bottom - top;
        if (edgeGap < roi.width() * 0.05 || edgeGap > roi.width() * 0.2) return false;
        int edgeRows = 0;
        for (int py : new int[]{top, bottom}) {
            boolean edge = false;
            for (int sample = -2; sample <= 2; sample++) {
                int row = py + sample;
                if (!roi.contains(x, row)) continue;
                int hits = 0;
                for (float dx : new float[]{-0.075f, 0f, 0.075f}) {
                    int px = x + Math.round(roi.width() * dx);
                    if (roi.contains(px, row) && outlineTeal(source.getPixel(px, row))) hits++;
                }
                if (hits >= 2) edge = true;
            }
            if (edge) edgeRows++;
        }
        int fillHits = 0;
        for (float dx : new float[]{-0.065f, 0.065f}) {
            for (float dy : new float[]{0.25f, 0.75f}) {
                int px = x + Math.round(roi.width() * dx), py = top + Math.round(edgeGap * dy);
                if (roi.contains(px, py) && white(source.getPixel(px, py))) fillHits++;
            }
        }
        return edgeRows == 2 && fillHits >= 3;
    }

    /** Find the compact near-white card; reject map/popup states without it. */
    static Rect card(Bitmap source, Rect roi) {
        return card(source, roi, true);
    }

    static Rect card(Bitmap source, Rect roi, boolean checkBorder) {
        if (!new Rect(0, 0, source.getWidth(), source.getHeight()).contains(roi)) return null;
        int stride = Math.max(2, roi.width() / 180);
        int cols = roi.width() / stride, rows = roi.height() / stride;
        boolean[] mask = new boolean[cols * rows];
        boolean[] seen = new boolean[mask.length];
        int[] queue = new int[mask.length];
        for (int py = 0; py < rows; py++) {
            for (int px = 0; px < cols; px++) {
                mask[py * cols + px] = white(source.getPixel(roi.left + px * stride, roi.top + py * stride));
            }
        }
        Rect found = null;
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || seen[start]) continue;
            int count = 0, minX = cols, minY = rows, maxX = 0, maxY = 0;
            queue[count++] = start;
            seen[start] = true;
            for (int cursor = 0; cursor < count; cursor++) {
                int index = queue[cursor], x = index % cols, y = index / cols;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] near = {
                        x > 0 ? index - 1 : -1, x + 1 < cols ? index + 1 : -1,
                        y > 0 ? index - cols : -1, y + 1 < rows ? index + cols : -1
                };
                for (int neighbour : near) {
                    if (neighbour >= 0 && mask[neighbour] && !seen[neighbour]) {
                        seen[neighbour] = true;
                        queue[count++] = neighbour;
                    }
                }
            }
            Rect box = new Rect(roi.left + minX * stride, roi.top + minY * stride,
                    roi.left + (maxX + 1) * stride, roi.top + (maxY + 1) * stride);
            if (box.width() < roi.width() * 0.65 || box.width() > roi.width() * 0.97
                    || box.height() < roi.height() * 0.12 || box.height() > roi.height() * 0.45
                    || box.centerY() < roi.top + roi.height() * 0.30
                    || box.centerY() > roi.top + roi.height() * 0.82
                    || Math.abs(box.centerX() - roi.centerX()) > roi.width() * 0.08
                    // A card fill should cover almost all of its bounding box.
                    || count * stride * stride < box.width() * box.height() * 0.75) continue;
            // Optionally require a dark background just above and below the card.
            int[] borderYs = {box.top - roi.height() / 30, box.bottom + roi.height() / 30};
            int samples = 0, darkSamples = 0;
            for (int py : borderYs) {
                for (float fraction : new float[]{0.15f, 0.35f, 0.65f, 0.85f}) {
                    int px = roi.left + Math.round(roi.width() * fraction);
                    if (!roi.contains(px, py)) continue;
                    samples++;
                    int color = source.getPixel(px, py);
                    if (Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color))) < 175) darkSamples++;
                }
            }
            if ((!checkBorder || (samples >= 6 && darkSamples >= samples - 1))) {
                if (found != null) return null;
                found = box;
            }
        }
        return found;
    }

    static final class Crop implements AutoCloseable {
        final Bitmap image;
        final Rect area;
        final float scale;

        Crop(Bitmap source, Rect area) {
            this.area = new Rect(area);
            scale = Math.max(1f, Math.min(3f, 1200f / area.width()));
            Bitmap cut = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
            image = Bitmap.createScaledBitmap(cut, Math.round(area.width() * scale),
                    Math.round(area.height() * scale), true);
            if (image != cut) cut.recycle();
        }

        List<CoinVision.Line> map(List<CoinVision.Line> source) {
            List<CoinVision.Line> mapped = new ArrayList<>();
            for (CoinVision.Line line : source) {
                Rect full = new Rect(area.left + Math.round(line.box.left / scale),
                        area.top + Math.round(line.box.top / scale),
                        area.left + Math.round(line.box.right / scale),
                        area.top + Math.round(line.box.bottom / scale));
                if (area.contains(full)) mapped.add(new CoinVision.Line(line.text, full));
            }
            return mapped;
        }

        @Override
        public void close() {
            image.recycle();
        }
    }

    static final class Read {
        String kind = "";
        String label = "";
        Rect card;
        Point action;
        Point confirm;
        Point collect;
    }
}
