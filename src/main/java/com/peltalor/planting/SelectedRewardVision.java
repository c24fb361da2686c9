package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the three-card reward choice once a card has been picked: the game then shows a 確定
 * button under the cards, which confirms the picked reward.
 */
final class SelectedRewardVision {
    static DailyRewardVision.Confirmation read(Bitmap screen, Rect popup, List<CoinVision.Line> lines) {
        DailyRewardVision.Confirmation result = new DailyRewardVision.Confirmation();
        // The selection reader checks the backdrop, the 選擇獎勵 title, spending words and the
        // row of three cards.
        RewardSelectionReader.Read selection = RewardSelectionReader.read(screen, popup, lines);
        if (selection.choices == null) return result;
        Point confirm = confirm(screen, popup, lines);
        if (confirm == null) return result;
        result.present = true;
        result.kind = "selected-reward";
        result.title = true;
        result.icons = true;
        result.confirm = confirm;
        return result;
    }

    /** A single 確定 capsule in the bottom 40% of the popup, as DailyRewardVision.confirmation. */
    static Point confirm(Bitmap screen, Rect popup, List<CoinVision.Line> lines) {
        Rect footer = new Rect(popup.left, popup.top + Math.round(popup.height() * 0.60f),
                popup.right, popup.bottom);
        List<CoinVision.Line> divided = new ArrayList<>();
        for (CoinVision.Line line : PopupVision.rows(lines)) if (popup.contains(line.box)) divided.add(line);
        return PopupVision.button(screen, popup, footer, divided, "確定");
    }
}
