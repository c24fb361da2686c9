package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SpatialPetalReader {
  static boolean read(Bitmap bitmap, Rect panel, List<CoinVision.Line> labels, VisionAdapter.Result result) {
    Rect anchor = result.panel.positionAnchor();
    // Rejects the read when the anchor lies below 40% of panel height or a red panel, confirm or
    // collect element is shown.
    if (anchor == null || anchor.centerY() > panel.top + panel.height() * .4 || result.panel.redPanel
        || result.panel.confirm != null || result.panel.collect != null) return false;
    int headerBottom = anchor.bottom + Math.round(panel.height() * .012F);
    float[] headerXs = {.12F, .25F, .5F, .75F, .88F};
    int headerSamples = 0, whiteHeaders = 0;
    // Ten samples are taken just under the anchor. Any sample outside the panel rejects the read,
    // and at least 8 must be white.
    for (float headerX : headerXs) for (int y : new int[]{0, 3}) {
      int x = panel.left + Math.round(panel.width() * headerX), sampleY = headerBottom + y;
      if (!panel.contains(x, sampleY)) return false;
      headerSamples++;
      if (PetalSlotReader.white(bitmap.getPixel(x, sampleY))) whiteHeaders++;
    }
    if (whiteHeaders < headerSamples * .8) return false;
    // 在錨點下方的區域尋找「+」徽章。
    Rect plusRegion = new Rect(panel.left, anchor.bottom + Math.round(panel.height() * .065F), panel.right, panel.bottom);
    List<Point> pluses = pluses(bitmap, plusRegion, panel.width());
    pluses.removeIf(point -> point.y + Math.round(panel.height() * .071F) >= panel.bottom);
    // Between 3 and 12 badges are required, which allows at most four full rows.
    if (pluses.size() < 3 || pluses.size() > 12) return false;
    pluses.sort(Comparator.comparingInt(point -> point.y));
    boolean headerClipped = PetalHeaderClip.present(bitmap, panel, anchor, pluses, labels);
    result.petalRevealTop = headerClipped;
    for (CoinVision.Line label : labels) {
      // Without clipping, a flower label between the header and the first badge row rejects the
      // read.
      if (!headerClipped && VisionAdapter.flowerLabel(label.text) && panel.contains(label.box)
          && label.box.top > anchor.bottom + panel.height() * .1
          && label.box.bottom < pluses.get(0).y + panel.height() * .025) return false;
    }
    List<VisionAdapter.Bottle> all = new ArrayList<>(), converged = new ArrayList<>();
    boolean converge = !headerClipped;
    boolean completeRows = false;
    // 頂端被裁切時列號從 2 起算
    int row = headerClipped ? 1 : 0;
    // Badges are sorted by y. A badge joins the current row while its y is within 2% of panel
    // height of the row's first badge.
    for (int rowIndex = 0; rowIndex < pluses.size(); ) {
      int rowStart = rowIndex++;
      while (rowIndex < pluses.size()
          && pluses.get(rowIndex).y - pluses.get(rowStart).y < panel.height() * .02) rowIndex++;
      List<Point> rowPluses = new ArrayList<>(pluses.subList(rowStart, rowIndex));
      rowPluses.sort(Comparator.comparingInt(point -> point.x));
      Set<Integer> slots = new HashSet<>();
      int nextSlot = 0;
      boolean contiguous = true;
      for (Point plus : rowPluses) {
        // Column is the integer third of the panel width. For example, with width 900 and the
        // badge 520 px from the left, slot = 1 and fraction = 0.578 - 0.333 = 0.244, which is
        // inside the accepted 0.22 to 0.325 band.
        int slot = (plus.x - panel.left) * 3 / panel.width();
        double fraction = (float) (plus.x - panel.left) / panel.width() - slot / 3F;
        // A badge outside its column band, or a second badge in one column, rejects the whole
        // read.
        if (fraction < .22 || fraction > .325 || !slots.add(slot)) return false;
        contiguous &= slot == nextSlot;
        int cardX = plus.x - Math.round(panel.width() * .105F), nameY = plus.y + Math.round(panel.height() * .046F);
        Rect labelRegion = new Rect(cardX - Math.round(panel.width() * .12F), nameY,
            cardX + Math.round(panel.width() * .12F), nameY + Math.round(panel.height() * .025F));
        // A name area outside the panel ends this row and marks it non-contiguous, so converge
        // turns off after this row.
        if (!panel.contains(labelRegion)) {
          contiguous = false;
          break;
        }
        Integer count = count(panel, plus, labels);
        String name = "未讀花名";
        boolean nameKnown = false;
        for (CoinVision.Line label : labels) if (VisionAdapter.flowerLabel(label.text)
            && Math.abs(label.box.centerX() - cardX) < panel.width() * .1
            && Math.abs(label.box.centerY() - labelRegion.centerY()) < panel.height() * .025) {
          name = label.text;
          nameKnown = true;
          break;
        }
        int cardTop = Math.max(plus.y - Math.round(panel.height() * .065F),
            plusRegion.top + Math.round(panel.height() * .012F));
        VisionAdapter.Bottle bottle = new VisionAdapter.Bottle(name, count, new Point(cardX, cardTop), labelRegion);
        bottle.tapSafe = cardTop < plus.y - Math.round(panel.width() * .016F);
        bottle.nameKnown = nameKnown;
        bottle.slot = "瓶位" + (row + 1) + "-" + (slot + 1);
        bottle.badge = new Point(plus);
        bottle.badgeIsPlus = true;
        bottle.quantityRegion = PetalDigitCrop.plusRegion(panel, plus);
        bottle.selectedSamples = 6;
        // Six samples around the card count pure white. Five or more, plus a matching card edge,
        // mark the bottle selected.
        for (float dx : new float[]{-.13F, .13F}) for (float dy : new float[]{-.07F, .005F, .07F}) {
          int sx = cardX + Math.round(panel.width() * dx), sy = plus.y + Math.round(panel.height() * dy);
          if (panel.contains(sx, sy)) {
            int pixel = bitmap.getPixel(sx, sy);
            if (Color.red(pixel) >= 250 && Color.green(pixel) >= 250 && Color.blue(pixel) >= 250)
              bottle.selectedWhite++;
          }
        }
        bottle.selectedEdge = bottle.selectedWhite >= 5
            && BottleCardEdge.inventoryMatches(bitmap, panel, labelRegion);
        bottle.selected = bottle.selectedEdge;
        if (bottle.count != null) try (PetalDigitCrop crop = PetalDigitCrop.create(bitmap, panel, bottle)) {
          if (crop != null) {
            bottle.numberGlyphs = crop.glyphs;
            // 位數與 OCR 數量不符時捨棄數量。
            if (Integer.toString(bottle.count).length() != crop.glyphs) bottle.count = null;
          }
        }
        all.add(bottle);
        // Bottles join converged only while every earlier row was full or a valid last row and
        // this row is still gap-free; once converge turns off, later bottles go only to all.
        if (converge && contiguous) converged.add(bottle);
        nextSlot = slot + 1;
      }
      // A row passes if it fills all three slots. It also passes if it is the final row, holds one
      // or two gap-free badges and the remaining slots look empty.
      if (contiguous && (nextSlot == 3
          || (nextSlot > 0 && nextSlot < 3 && rowIndex == pluses.size()
          && emptySlots(bitmap, panel, labels, rowPluses.get(rowPluses.size() - 1), nextSlot)))) {
        if (nextSlot == 3) completeRows = true;
      } else {
        converge = false;
      }
      row++;
    }
    // At least one full three-slot row is required. Failing here leaves result untouched except
    // petalRevealTop.
    if (!completeRows) return false;
    result.bottles.clear();
    result.bottles.addAll(converged);
    result.visibleBottles.clear();
    result.visibleBottles.addAll(all);
    result.inventoryVisible = true;
    // complete holds only when no header was clipped and every row passed.
    result.complete = converge;
    result.signature = "";
    // A null count is written as "null" in the signature.
    for (VisionAdapter.Bottle bottle : converged) result.signature += bottle.key() + ":" + bottle.count + "|";
    return true;
  }

  static boolean emptySlots(Bitmap bitmap, Rect panel, List<CoinVision.Line> labels,
      Point plus, int firstEmpty) {
    // 末排可能只有一或兩罐；右側空槽須沒有文字且呈空槽底色。
    int plusColumn = (plus.x - panel.left) * 3 / panel.width();
    int columnWidth = Math.round(panel.width() * .305F);
    int cardX = plus.x - Math.round(panel.width() * .105F);
    // The occupied card must show at least 4 warm pixels. A -1 result from an off-panel sample
    // also fails.
    if (warm(bitmap, panel, cardX, plus.y) < 4) return false;
    for (int slot = firstEmpty; slot < 3; slot++) {
      // Steps 30.5% of panel width per column from the badge. For example, with width 1000, a
      // badge in column 1 at x 600 and slot 2, emptyX = 600 + 305 - 105 = 800.
      int emptyX = plus.x + (slot - plusColumn) * columnWidth - Math.round(panel.width() * .105F);
      int nameBottom = plus.y + Math.round(panel.height() * .0585F);
      for (CoinVision.Line label : labels) if (panel.contains(label.box)
          && label.text.matches(".*[\\p{IsHan}0-9].*") && Math.abs(label.box.centerX() - emptyX) < panel.width() * .12F
          && label.box.centerY() > plus.y - panel.height() * .03F
          && label.box.centerY() < nameBottom + panel.height() * .02F) return false;
      int emptyWarm = warm(bitmap, panel, emptyX, plus.y);
      // An empty slot needs at most one warm pixel and no off-panel sample, plus the empty-slot
      // background.
      if (emptyWarm < 0 || emptyWarm >= 2 || !eventBackground(bitmap, panel, emptyX, plus.y)) return false;
    }
    return true;
  }

  static int warm(Bitmap bitmap, Rect panel, int center, int plusY) {
    // 計算上方暖色像素數；取樣點超出面板時回傳 -1。
    int warm = 0;
    for (float dx : new float[]{-.06F, -.03F, 0, .03F, .06F})
      for (float dy : new float[]{-.02F, -.04F, -.06F, -.08F}) {
        // Vertical offsets are scaled by panel width, like the horizontal ones.
        int x = center + Math.round(panel.width() * dx), y = plusY + Math.round(panel.width() * dy);
        if (!panel.contains(x, y)) return -1;
        int pixel = bitmap.getPixel(x, y);
        if (Color.red(pixel) > 100 && Color.red(pixel) - Color.blue(pixel) > 35
            && Color.green(pixel) > 55) ++warm;
      }
    return warm;
  }

  static boolean eventBackground(Bitmap bitmap, Rect panel, int center, int plusY) {
    // 空槽底色須佔七成以上的取樣點。
    int matching = 0, samples = 0;
    for (float dx : new float[]{-.08F, -.04F, 0, .04F, .08F})
      for (float dy : new float[]{-.10F, -.06F, -.02F, .02F}) {
        int x = center + Math.round(panel.width() * dx), y = plusY + Math.round(panel.width() * dy);
        if (!panel.contains(x, y)) return false;
        ++samples;
        int pixel = bitmap.getPixel(x, y), red = Color.red(pixel), green = Color.green(pixel),
            blue = Color.blue(pixel);
        if (red >= 205 && red <= 248 && green - red >= 4 && blue - red >= 4
            && Math.max(green, blue) - red <= 30) ++matching;
      }
    // 14 of the 20 samples must match.
    return matching >= samples * .7;
  }

  static Integer count(Rect panel, Point plus, List<CoinVision.Line> labels) {
    // 數量須在「+」左側的窗口內，且所有讀數一致。
    int halfHeight = Math.max(4, Math.round(panel.width() * .033F));
    Rect field = new Rect(plus.x - Math.round(panel.width() * .17F), plus.y - halfHeight,
        plus.x - Math.round(panel.width() * .016F), plus.y + halfHeight);
    Integer count = null;
    // Up to five digits, so parseInt cannot overflow. A trailing "+" is dropped, and differing
    // readings give null.
    for (CoinVision.Line label : labels) if (label.text.matches("[0-9]{1,5}\\+?") && field.contains(label.box)) {
      int value = Integer.parseInt(label.text.replace("+", ""));
      if (count != null && !count.equals(value)) return null;
      count = value;
    }
    return count;
  }

  static List<Point> pluses(Bitmap bitmap, Rect panel, int screenWidth) {
    // 只有大小與寬高比接近方形的橙色連通元件可視為「+」，
    // 再以 glyphWhite 找出最接近元件中心的白色十字。
    List<Point> result = new ArrayList<>();
    // For example, a screen width of 1080 gives downsample 2, so every second pixel of every
    // second row is tested. Leftover edge pixels are ignored.
    int downsample = Math.max(1, screenWidth / 500), columns = panel.width() / downsample,
        rows = panel.height() / downsample;
    if (columns <= 0 || rows <= 0) return result;
    // Each cell is queued at most once, so a queue the size of the mask cannot overflow.
    boolean[] mask = new boolean[columns * rows], seen = new boolean[mask.length];
    int[] queue = new int[mask.length], row = new int[panel.width()];
    for (int y = 0; y < rows; y++) {
      bitmap.getPixels(row, 0, panel.width(), panel.left, panel.top + y * downsample, panel.width(), 1);
      for (int x = 0; x < columns; x++) mask[y * columns + x] = PetalSlotReader.orange(row[x * downsample]);
    }
    for (int start = 0; start < mask.length; start++) {
      if (!mask[start] || seen[start]) continue;
      int at = 0, len = 0, minX = columns, maxX = 0, minY = rows, maxY = 0;
      queue[len++] = start;
      seen[start] = true;
      while (at < len) {
        int current = queue[at++], x = current % columns, y = current / columns;
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
        int[] next = {x > 0 ? current - 1 : -1, x + 1 < columns ? current + 1 : -1,
            y > 0 ? current - columns : -1, y + 1 < rows ? current + columns : -1};
        for (int candidate : next) if (candidate >= 0 && mask[candidate] && !seen[candidate]) {
          seen[candidate] = true;
          queue[len++] = candidate;
        }
      }
      int width = (maxX - minX + 1) * downsample, height = (maxY - minY + 1) * downsample;
      // A component is kept only if each side is 3.5% to 8% of screen width, the aspect ratio is
      // 0.75 to 1.33, and it fills at least 40% of its bounding box.
      if (width < screenWidth * .035 || width > screenWidth * .08 || height < screenWidth * .035
          || height > screenWidth * .08 || width / (float) height < .75 || width / (float) height > 1.33
          || len * downsample * downsample < width * height * .4) continue;
      int centerX = panel.left + (minX + maxX) * downsample / 2,
          centerY = panel.top + (minY + maxY) * downsample / 2, arm = Math.max(1, Math.round(width * .13F)),
          search = Math.max(downsample, Math.round(width * .1F)), bestDistance = Integer.MAX_VALUE;
      int bestX = centerX, bestY = centerY;
      boolean found = false;
      // The nearest pixel to the box center whose four arm points are also glyph-white becomes the
      // badge point.
      for (int dx = -search; dx <= search; dx++) for (int dy = -search; dy <= search; dy++) {
        int x = centerX + dx, y = centerY + dy;
        if (!PetalSlotReader.glyphWhite(bitmap.getPixel(x, y)) || !PetalSlotReader.glyphWhite(bitmap.getPixel(x - arm, y))
            || !PetalSlotReader.glyphWhite(bitmap.getPixel(x + arm, y))
            || !PetalSlotReader.glyphWhite(bitmap.getPixel(x, y - arm))
            || !PetalSlotReader.glyphWhite(bitmap.getPixel(x, y + arm))) continue;
        found = true;
        int distance = dx * dx + dy * dy;
        if (distance < bestDistance) {
          bestDistance = distance;
          bestX = x;
          bestY = y;
        }
      }
      // 沒有白色十字就不是「+」。
      if (!found) continue;
      // 元件左側須為白色面板。
      int componentLeft = panel.left + minX * downsample, whitePanelSide = 0;
      for (float dx : new float[]{.2F, .4F}) for (float dy : new float[]{-.3F, .3F}) {
        int x = componentLeft - Math.round(width * dx), y = centerY + Math.round(height * dy);
        if (panel.contains(x, y) && PetalSlotReader.white(bitmap.getPixel(x, y))) ++whitePanelSide;
      }
      if (whitePanelSide < 3) continue;
      result.add(new Point(bestX, bestY));
    }
    return result;
  }
}
