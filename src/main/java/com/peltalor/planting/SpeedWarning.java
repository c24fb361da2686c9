package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class SpeedWarning {
  static final class Read {
    boolean present;
    Point dismiss;
  }

  static Read analyze(Bitmap bitmap, Rect panel, List<CoinVision.Line> lines) {
    // 只有兩行警告文字與其下方置中的按鈕位置吻合、且周圍皆為白底時，才給出關閉點。
    Read read = new Read();
    List<CoinVision.Line> speed = new ArrayList<>(), limit = new ArrayList<>(),
        closeButton = new ArrayList<>();
    Rect screen = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    if (!screen.contains(panel)) return read;
    for (CoinVision.Line line : lines) {
      // Only lines centered between 20% and 85% of panel height are considered.
      if (!panel.contains(line.box) || line.box.centerY() < panel.top + panel.height() * .2
          || line.box.centerY() > panel.top + panel.height() * .85) continue;
      String text = text(line.text);
      if (text.contains("移動速度太快")) {
        distinct(speed, line);
        read.present = true;
      }
      if (text.contains("遊玩將被限制")) distinct(limit, line);
      if (PopupVision.speedButtonText(text)) {
        distinct(closeButton, line);
        read.present = true;
      }
    }
    // present can be true while dismiss stays null when counts or layout do not match.
    if (!read.present || speed.size() != 1 || limit.size() != 1 || closeButton.size() != 1) return read;
    Rect first = speed.get(0).box, second = limit.get(0).box, button = closeButton.get(0).box;
    // Both text lines must sit above the button, in order, with gaps of at most 8% and 18% of
    // panel height. The button must be centered within 16% of panel width and be 8% to 55% wide.
    if (first.bottom > button.top || second.bottom > button.top || second.top < first.top
        || second.top - first.bottom > panel.height() * .08 || button.top - second.bottom > panel.height() * .18
        || Math.abs(button.centerX() - panel.centerX()) > panel.width() * .16
        || button.width() > panel.width() * .55 || button.width() < panel.width() * .08
        || first.left > panel.centerX() || second.left > panel.centerX()
        || !whiteAround(bitmap, panel, first) || !whiteAround(bitmap, panel, second)
        || !whiteAround(bitmap, panel, button)) return read;
    read.dismiss = new Point(button.centerX(), button.centerY());
    return read;
  }

  static boolean whiteAround(Bitmap bitmap, Rect panel, Rect box) {
    // Six points above and below the box are sampled, and five must be near-white. An off-panel
    // point fails.
    int inset = Math.max(3, Math.round(panel.height() * .006F)), count = 0;
    for (int x : new int[]{box.left, box.centerX(), box.right})
      for (int y : new int[]{box.top - inset, box.bottom + inset}) {
        if (!panel.contains(x, y) || x >= bitmap.getWidth() || y >= bitmap.getHeight()) return false;
        int pixel = bitmap.getPixel(x, y);
        if (Color.red(pixel) > 238 && Color.green(pixel) > 238 && Color.blue(pixel) > 238) count++;
      }
    return count >= 5;
  }

  static String text(String value) { return PopupVision.speedText(value); }

  static void distinct(List<CoinVision.Line> accepted, CoinVision.Line line) {
    for (CoinVision.Line item : accepted) {
      Rect overlap = new Rect(item.box);
      // A line overlapping an accepted one by at least 45% of the smaller area counts as a
      // duplicate.
      if (overlap.intersect(line.box)
          && overlap.width() * overlap.height() >= Math.min(item.box.width() * item.box.height(),
          line.box.width() * line.box.height()) * .45) return;
    }
    accepted.add(line);
  }
}
