package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;
import java.util.Locale;

/**
 * Recognises daily popup screens from OCR text and a few pixel tests, and picks the point to tap.
 * An empty kind means no screen was recognised.
 */
final class DailyScreenVision {
    static final String SUMMARY = "summary";
    static final String REVIEW = "review";
    static final String MOOD = "mood";
    static final String DONE = "done";
    static final String STEPS = "steps";

    static final class Read {
        String kind = "";
        String label = "";
        Point action;

        boolean present() {
            return !kind.isEmpty();
        }
    }

    static String name(String kind) {
        switch (kind) {
            case SUMMARY:
                return "每週摘要";
            case REVIEW:
                return "本週回顧介紹";
            case MOOD:
                return "心情選擇畫面";
            case DONE:
                return "完成畫面";
            case STEPS:
                return "步數達成畫面";
            default:
                return "每日畫面";
        }
    }

    /**
     * Simplified characters are mapped to traditional ones, so every match below can use
     * traditional text only.
     */
    static String clean(String text) {
        return PopupVision.clean(text)
                .replace('数', '數').replace('顾', '顧').replace('过', '過').replace('样', '樣')
                .replace('么', '麼').replace('现', '現').replace('记', '記').replace('爱', '愛')
                .replace('标', '標').replace('笔', '筆').replace('访', '訪').replace('计', '計')
                .replace('这', '這').replace('周', '週');
    }

    static Read read(Bitmap image, Rect content, List<CoinVision.Line> lines) {
        Read result = new Read();
        // A null input, or a content rect reaching outside the image, gives an empty result.
        if (image == null || content == null || lines == null
                || !new Rect(0, 0, image.getWidth(), image.getHeight()).contains(content)) {
            return result;
        }
        StringBuilder text = new StringBuilder();
        for (CoinVision.Line line : lines) {
            // Only lines whose whole box lies inside content are used, and each one is followed by
            // '|'.
            if (line == null || line.text == null || !content.contains(line.box)) continue;
            text.append(clean(line.text)).append('|');
        }
        String value = text.toString();
        String upper = value.toUpperCase(Locale.ROOT);
        // This is checked before the 回顧/摘要 test, so a page showing summary figures is never taken
        // for the review intro.
        if (value.contains("合計步數") || value.contains("表現太棒")
                || value.contains("你比前一週") || value.contains("訪過的地點")) {
            result.kind = SUMMARY;
            result.label = "返回";
            result.action = at(content, 0.093f, 0.956f);
            return result;
        }
        if (value.contains("回顧") || value.contains("摘要")) {
            CoinVision.Line callToAction = null;
            for (CoinVision.Line line : lines) {
                if (line == null || line.text == null || !content.contains(line.box)) continue;
                // Bar characters at either end of the line are stripped before the exact match.
                String candidate = clean(line.text).replaceAll("^[|｜]+|[|｜]+$", "");
                if (candidate.equals("看一看")) {
                    callToAction = line;
                    break;
                }
            }
            if (callToAction != null) {
                result.kind = REVIEW;
                result.label = "看一看";
                result.action = new Point(callToAction.box.centerX(), callToAction.box.centerY());
                return result;
            }
            // When no button text can be read, the fixed tap point is used only if 每週摘要 is on
            // screen.
            if (value.contains("每週摘要")) {
                result.kind = REVIEW;
                result.label = "看一看";
                result.action = at(content, 0.498f, 0.825f);
                return result;
            }
        }
        if (value.contains("怎麼樣") || value.contains("過得怎") || value.contains("今天過得")) {
            result.kind = MOOD;
            result.label = "開心";
            // action may be null when no icon is found, but the read still counts as present.
            result.action = moodIcon(image, content);
            return result;
        }
        Point capsule = capsule(image, content);
        if (capsule != null) {
            String label = capsuleLabel(lines, content, capsule);
            // Wording about purchases, costs or rewards blocks both tap targets, even when the
            // green button is visible.
            if (!value.matches(".*(購買|花費|兌換|刪除|消耗|不足|開始種花|停止種花|收集|獲得|獎勵).*")) {
                if (value.contains("最愛的一天") || value.contains("新增筆記")
                        || value.contains("標記為最愛") || "完成".equals(label)) {
                    result.kind = DONE;
                    result.label = label.isEmpty() ? "完成" : label;
                    result.action = capsule;
                    return result;
                }
                if (upper.contains("STEPS") || upper.contains("CLEAR")
                        || (value.contains("步數") && "確定".equals(label))) {
                    result.kind = STEPS;
                    result.label = label.isEmpty() ? "確定" : label;
                    result.action = capsule;
                    return result;
                }
            }
        }
        return result;
    }

    static Point at(Rect content, float x, float y) {
        return new Point(content.left + Math.round(content.width() * x),
                content.top + Math.round(content.height() * y));
    }

    // Green pill-shaped button near the bottom centre of the screen
    static Point capsule(Bitmap image, Rect content) {
        int match = 0;
        int total = 0;
        // Two rows of six points, with nothing sampled between 0.455 and 0.545. All 12 points must
        // fall inside content, and at least 9 must be green.
        float[] levels = {0.940f, 0.951f};
        float[] x = {0.400f, 0.420f, 0.455f, 0.545f, 0.580f, 0.600f};
        for (float level : levels) {
            for (float offset : x) {
                int px = content.left + Math.round(content.width() * offset);
                int py = content.top + Math.round(content.height() * level);
                if (!content.contains(px, py)) continue;
                total++;
                if (capsuleColour(image.getPixel(px, py))) match++;
            }
        }
        return total == 12 && match >= 9 ? at(content, 0.500f, 0.951f) : null;
    }

    static boolean capsuleColour(int colour) {
        int red = Color.red(colour);
        int green = Color.green(colour);
        int blue = Color.blue(colour);
        // Low red and mid green, with green at least 15 above blue.
        return red < 55 && green >= 135 && green <= 205 && blue >= 100
                && blue <= 165 && green - blue >= 15;
    }

    static String capsuleLabel(List<CoinVision.Line> lines, Rect content, Point capsule) {
        // The label is looked for within 16% of the width and 4% of the height around the button
        // centre.
        Rect region = new Rect(capsule.x - Math.round(content.width() * 0.16f),
                capsule.y - Math.round(content.height() * 0.040f),
                capsule.x + Math.round(content.width() * 0.16f),
                capsule.y + Math.round(content.height() * 0.040f));
        for (CoinVision.Line line : lines) {
            if (line == null || line.text == null
                    || !region.contains(line.box.centerX(), line.box.centerY())) continue;
            String text = clean(line.text).replaceAll("^[|｜]+|[|｜]+$", "");
            if (text.equals("確定") || text.equals("確認") || text.equals("完成")) {
                // 確認 is reported as 確定.
                return text.equals("確認") ? "確定" : text;
            }
        }
        return "";
    }

    static Point moodIcon(Bitmap image, Rect content) {
        int left = content.left + Math.round(content.width() * 0.723f);
        int right = content.left + Math.round(content.width() * 0.943f);
        int top = content.top + Math.round(content.height() * 0.604f);
        int bottom = content.top + Math.round(content.height() * 0.764f);
        long sumX = 0;
        long sumY = 0;
        int count = 0;
        // For example, width 1080 samples every 6 px.
        int step = Math.max(2, content.width() / 180);
        for (int y = top; y < bottom; y += step) {
            for (int x = left; x < right; x += step) {
                int colour = image.getPixel(x, y);
                int red = Color.red(colour);
                int green = Color.green(colour);
                int blue = Color.blue(colour);
                boolean yellow = red > 225 && green > 120 && green < 205 && blue < 70;
                boolean face = red > 235 && green >= 195 && green < 240 && blue < 90;
                if (!yellow && !face) continue;
                sumX += x;
                sumY += y;
                count++;
            }
        }
        // Each matching sample stands for step x step pixels, and the icon must cover about 1.2%
        // of the content area. For example, 1080 x 2400 needs 31104 pixels, which is 864 samples
        // at step 6.
        long sampled = (long) count * step * step;
        if (sampled < (long) content.width() * content.height() * 12 / 1000) return null;
        // Returns the centroid of the matching samples.
        return new Point(Math.round(sumX / (float) count), Math.round(sumY / (float) count));
    }
}
