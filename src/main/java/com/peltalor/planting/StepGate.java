package com.peltalor.planting;

import android.graphics.Rect;

import java.util.List;

/** 首頁／選單上「步數」旁邊的數字；讀不到或有兩個候選就回傳 -1。 */
final class StepGate {
    static int read(List<CoinVision.Line> lines, Rect screen) {
        CoinVision.Line label = null;
        for (CoinVision.Line line : lines) {
            if (!screen.contains(line.box.centerX(), line.box.centerY())) continue;
            String text = QuickRefresh.clean(line.text).replace('数', '數');
            // OCR can read the label and its number as one line, e.g. 步數12345.
            if (text.matches("步數[0-9]{1,6}")) return Integer.parseInt(text.substring(2));
            if (text.equals("步數")) {
                // Two labels leave the binding ambiguous.
                if (label != null) return -1;
                label = line;
            }
        }
        if (label == null) return -1;
        int steps = -1, height = label.box.height();
        for (CoinVision.Line line : lines) {
            // normalize drops thousands separators, so 12,345 reads as 12345.
            String text = CoinVision.normalize(line.text);
            if (!text.matches("[0-9]{1,6}")) continue;
            // The number sits on the label's row to its right, or directly above or below it
            // within three label heights.
            boolean beside = Math.abs(line.box.centerY() - label.box.centerY()) < height
                    && line.box.left >= label.box.right - 2
                    && line.box.left - label.box.right < screen.width() * 0.3f;
            boolean stacked = Math.abs(line.box.centerX() - label.box.centerX()) < screen.width() * 0.12f
                    && Math.abs(line.box.centerY() - label.box.centerY()) < height * 3
                    && !Rect.intersects(line.box, label.box);
            if (beside || stacked) {
                if (steps >= 0) return -1;
                steps = Integer.parseInt(text);
            }
        }
        return steps;
    }
}
