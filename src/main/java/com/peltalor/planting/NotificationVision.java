package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds an item notice: a near-white card, with or without a dark backdrop, whose text tells of
 * an item and which has a single close button.
 */
final class NotificationVision {
    static PopupVision.Read read(Bitmap source, Rect roi, List<CoinVision.Line> lines) {
        // A notice may slide in over the game without dimming it, so the border is not checked.
        Rect card = PopupVision.card(source, roi, false);
        if (card == null) return null;
        List<CoinVision.Line> cardLines = new ArrayList<>();
        for (CoinVision.Line line : lines) if (card.contains(line.box)) cardLines.add(line);
        List<CoinVision.Line> rows = PopupVision.rows(cardLines);
        StringBuilder text = new StringBuilder();
        for (CoinVision.Line line : rows) {
            if (line.box.centerY() < card.top + card.height() * 0.62) text.append(PopupVision.clean(line.text));
        }
        String joined = text.toString();
        if (!joined.matches(".*(道具|物品).*")
                || joined.matches(".*(購買|花費|兌換|刪除|消耗|不足|開始種花|停止種花).*")) return null;
        Point confirm = PopupVision.button(source, roi, card, rows, "確定");
        Point close = PopupVision.button(source, roi, card, rows, "關閉");
        // Exactly one of the two buttons must be present.
        if ((confirm == null) == (close == null)) return null;
        PopupVision.Read read = new PopupVision.Read();
        read.kind = "item";
        read.card = card;
        read.label = confirm != null ? "確定" : "關閉";
        read.action = confirm != null ? confirm : close;
        return read;
    }
}
