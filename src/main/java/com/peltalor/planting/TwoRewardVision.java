package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Comparator;
import java.util.List;

/**
 * Reads the reward choice when only two cards are left under the 選擇獎勵 title: with a 確定
 * button one is already picked and is confirmed, otherwise the two cards are the choices.
 */
final class TwoRewardVision {
    static final class Read {
        DailyRewardVision.Confirmation confirmation = new DailyRewardVision.Confirmation();
        Point[] choices;
    }

    static Read read(Bitmap screen, Rect popup, List<CoinVision.Line> lines) {
        Read read = new Read();
        // present means the backdrop and title were found; three cards belong to the normal choice.
        RewardSelectionReader.Read selection = RewardSelectionReader.read(screen, popup, lines);
        if (!selection.present || selection.choices != null) return read;
        int top = popup.top + popup.height() / 4;
        for (CoinVision.Line line : lines) {
            if (popup.contains(line.box) && PopupVision.clean(line.text).matches("選擇獎勵[!！]?")) {
                top = Math.max(top, line.box.bottom + popup.height() / 30);
            }
        }
        List<Rect> cards = RewardSelectionReader.cards(screen, popup, top);
        cards.sort(Comparator.comparingInt(card -> card.left));
        Point[] pair = null;
        for (int i = 0; i < cards.size(); i++) {
            for (int j = i + 1; j < cards.size(); j++) {
                Rect a = cards.get(i), b = cards.get(j);
                float width = (a.width() + b.width()) / 2f;
                int gap = b.centerX() - a.centerX();
                // Equal cards on one row, either neighbours or the two outer places of three.
                if (Math.abs(a.width() - b.width()) > width * .12
                        || Math.abs(a.centerY() - b.centerY()) > width * .10
                        || gap < width * 1.25 || gap > width * 3.6) continue;
                // Any second pair (such as a third card) makes the row ambiguous.
                if (pair != null) return read;
                pair = new Point[]{new Point(a.centerX(), a.centerY()), new Point(b.centerX(), b.centerY())};
            }
        }
        if (pair == null) return read;
        Point confirm = SelectedRewardVision.confirm(screen, popup, lines);
        if (confirm == null) {
            read.choices = pair;
            return read;
        }
        read.confirmation.present = true;
        read.confirmation.kind = "selected-reward";
        read.confirmation.title = true;
        read.confirmation.icons = true;
        read.confirmation.confirm = confirm;
        return read;
    }
}
