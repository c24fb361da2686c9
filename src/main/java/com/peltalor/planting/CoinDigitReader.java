package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CoinDigitReader implements AutoCloseable {
    final Rect source;
    final Bitmap image;
    final Rect[] tiles;
    CoinSixNineShape shape;
    Rect numericBounds;
    int glyphCount;
    Rect wholeNumberBounds;
    boolean singleOne;
    boolean maskIncomplete;

    private CoinDigitReader(Bitmap image, Rect source, Rect[] tiles) {
        this.image = image;
        this.source = source;
        this.tiles = tiles;
    }

    static boolean header(String text) {
        return text.matches(".*目前的獲得(?:[數数敷敦]|[數数][數数敦])量.*");
    }

    // 標題後半被遮住時，只讀得到的前半截「目前的獲…」。
    static boolean coveredHeader(String text) {
        return text.matches("目前的獲(?:得[數数敷敦]?)?");
    }

    // 僅在其正下方有「距離下一…」這行且位置對齊時，才把被遮的「目前的獲…」視為標題；
    // 任一種出現超過一次則不採用。
    static Rect coveredHeaderRow(Rect game, List<CoinVision.Line> lines) {
        Rect header = null;
        Rect next = null;
        for (CoinVision.Line line : lines) {
            if (!game.contains(line.box) || line.box.centerY() >= game.top + game.height() * 0.45f) continue;
            if (coveredHeader(line.text) && line.box.centerX() > game.left + game.width() * 0.45f) {
                // A repeated covered header is ambiguous, so nothing is returned.
                if (header != null) return null;
                header = new Rect(line.box);
            } else if (line.text.matches(".*距離下[一ー].*")) {
                if (next != null) return null;
                next = new Rect(line.box);
            }
        }
        // The next line must start below the header, within two header heights of it, with left
        // edges within two header heights.
        if (header == null || next == null || next.top < header.bottom
                || next.top - header.bottom > header.height() * 2 || Math.abs(next.left - header.left) > header.height() * 2) {
            return null;
        }
        return header;
    }

    static CoinDigitReader create(CoinHudReader.Crop capture, Rect game, List<CoinVision.Line> lines, float scale) {
        return create(capture, game, lines, scale, new StringBuilder());
    }

    /**
     * Always returns null, so callers can return it directly after logging the reason.
     */
    static CoinDigitReader unavailable(StringBuilder evidence, String reason) {
        evidence.append(reason);
        return null;
    }

    static CoinDigitReader create(CoinHudReader.Crop capture, Rect game, List<CoinVision.Line> lines, float scale,
                                  StringBuilder evidence) {
        // Rejects NaN, infinite or non-positive scale before any division by it.
        if (!Float.isFinite(scale) || scale <= 0) return unavailable(evidence, "無效縮放");
        Rect labelSource = null;
        for (CoinVision.Line line : lines) {
            if (header(line.text) && game.contains(line.box)
                    && line.box.centerX() > game.left + game.width() * 0.45f
                    && line.box.centerY() < game.top + game.height() * 0.45f) {
                // Overlapping header matches are merged into one box; disjoint matches make the
                // position ambiguous.
                if (labelSource != null && !Rect.intersects(labelSource, line.box)) {
                    return unavailable(evidence, "標題位置不唯一");
                }
                if (labelSource == null) labelSource = new Rect(line.box);
                else labelSource.union(line.box);
            }
        }
        if (labelSource == null) {
            labelSource = coveredHeaderRow(game, lines);
            if (labelSource != null) evidence.append("標題後半被遮（只讀到前半截），以正下方「距離下一枚金幣」對齊確認；");
        }
        if (labelSource == null || labelSource.height() < 4) return unavailable(evidence, "缺少有效計數標題；遊戲範圍=" + game);
        // A label 20 tall gives margin 6; a label 5 tall gives round(1.5) = 2, which is also the
        // floor.
        int margin = Math.max(2, Math.round(labelSource.height() * 0.30f));
        // capture.source is in capture units, so it is multiplied by scale. Low edges use ceil and
        // high edges use floor so the bounds never reach past the capture.
        int captureTop = (int) Math.ceil(capture.source.top * scale);
        int captureBottom = (int) Math.floor(capture.source.bottom * scale);
        int captureLeft = (int) Math.ceil(capture.source.left * scale);
        int captureRight = (int) Math.floor(capture.source.right * scale);
        if (captureLeft >= labelSource.right) return unavailable(evidence, "原始裁圖未涵蓋標題右側");
        Rect captureBounds = new Rect(captureLeft, captureTop, captureRight, captureBottom);
        Rect source = new Rect(Math.max(labelSource.left, captureBounds.left), Math.max(labelSource.top - margin, captureBounds.top),
                Math.min(game.right, captureBounds.right),
                Math.min(labelSource.bottom + margin, captureBounds.bottom));
        // Cut the row off above the following line so its text never enters the crop.
        for (CoinVision.Line line : lines) {
            if (line.text.contains("距離下一") && line.box.top > labelSource.bottom) {
                source.bottom = Math.min(source.bottom, line.box.top - 1);
            }
        }
        // The row must still cover the whole label height and extend right of the label, or there
        // is no room for the number.
        if (!game.contains(source) || source.top > labelSource.top || source.bottom < labelSource.bottom
                || source.right <= labelSource.right) {
            return unavailable(evidence, "計數列不完整：" + source + "，標題=" + labelSource);
        }
        float sourceScaleX = (float) capture.image.getWidth() / capture.source.width();
        float sourceScaleY = (float) capture.image.getHeight() / capture.source.height();
        // local is source mapped back into capture-image pixels: undo scale, subtract the capture
        // origin, then multiply by pixels per unit. Example: scale 2, source.left 400,
        // capture.source.left 100, sourceScaleX 1.5 gives (200 - 100) * 1.5 = 150.
        Rect local = new Rect(
                Math.round((source.left / scale - capture.source.left) * sourceScaleX),
                Math.round((source.top / scale - capture.source.top) * sourceScaleY),
                Math.round((source.right / scale - capture.source.left) * sourceScaleX),
                Math.round((source.bottom / scale - capture.source.top) * sourceScaleY));
        if (!new Rect(0, 0, capture.image.getWidth(), capture.image.getHeight()).contains(local)
                || local.width() < 1 || local.height() < 1) {
            return unavailable(evidence, "局部範圍超界：" + local + "，原圖=" + capture.source + "，縮放=" + scale);
        }

        // Scale the row so the label is about 80 px tall, at most 4x. A label 40 tall gives 2; a
        // label 10 tall would give 8 and is capped at 4.
        final float zoom = Math.min(4f, 80f / labelSource.height());
        Rect glyph = CoinGlyphRegion.find(capture.image, local, labelSource.height() * sourceScaleY / scale);
        Rect glyphInk = glyph == null ? null : CoinGlyphRegion.inkBounds(capture.image, glyph, labelSource.height() * sourceScaleY / scale);
        Rect wholeNumber = glyphInk == null ? null : toAnalysis(glyphInk, local, source);
        boolean maskIncomplete = false;
        if (glyph != null) {
            Rect glyphAnalysis = toAnalysis(glyph, local, source);
            for (CoinVision.Line line : lines) {
                // A numeric OCR box that starts at or after the glyph but extends past its right
                // edge, sits in the right fifth of the game and is centred in the row means the
                // isolation missed digits.
                if (line.text.matches("[0-9]{1,8}") && line.box.left >= glyphAnalysis.left
                        && line.box.centerX() > game.left + game.width() * 0.8f
                        && line.box.height() >= source.height() * 0.30f
                        && line.box.centerY() > source.top + source.height() * 0.20f
                        && line.box.centerY() < source.bottom - source.height() * 0.20f
                        && line.box.right > glyphAnalysis.right && line.box.right <= source.right) {
                    // A lone "1" whose glyph matches a full one means only the OCR box is offset,
                    // so the isolation is kept.
                    if (line.text.equals("1") && CoinOneGlyph.matches(capture.image, glyph)) {
                        evidence.append("單字1框偏移，採當張完整字形；");
                        continue;
                    }
                    int visible = CoinGlyphCount.read(capture.image, glyph);
                    // With at least two glyphs visible, more OCR digits than glyphs means part of
                    // the number is masked. The final fallback then returns -1 instead of the
                    // prior count.
                    if (visible >= 2 && line.text.length() > visible) {
                        maskIncomplete = true;
                    }
                    // OCR 讀到的數字框超出隔離框：改以該框為完整數字範圍，並取消隔離。
                    wholeNumber = new Rect(line.box);
                    evidence.append("隔離框未含完整數字，改讀整列；");
                    glyph = null;
                    break;
                }
            }
        }
        int height = Math.max(1, Math.round(source.height() * zoom));
        int width = Math.max(1, Math.round(source.width() * zoom));
        int pad = 24;
        int row = height + pad * 2;
        Bitmap comparison = Bitmap.createBitmap(pad * 2 + width, row * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(comparison);
        canvas.drawColor(Color.WHITE);
        Rect[] tiles = new Rect[2];
        ColorMatrix contrast = new ColorMatrix();
        contrast.setSaturation(0f);
        // Grayscale first, then contrast 1.8 with offset -90. Gray 50 maps to 0, 128 maps to about
        // 140, and 200 clamps to 255, so dark strokes are pushed to black.
        contrast.postConcat(new ColorMatrix(new float[]{
                1.8f, 0, 0, 0, -90,
                0, 1.8f, 0, 0, -90,
                0, 0, 1.8f, 0, -90,
                0, 0, 0, 1, 0}));
        for (int index = 0; index < 2; index++) {
            tiles[index] = new Rect(pad, index * row + pad, pad + width, index * row + pad + height);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            if (index == 1) {
                paint.setColorFilter(new ColorMatrixColorFilter(contrast));
            }
            canvas.drawBitmap(capture.image, local, tiles[index], paint);
            if (glyph != null) {
                Rect cell = new Rect(tiles[index].left + Math.round((float) ((glyph.left - local.left) * width) / local.width()),
                        tiles[index].top, tiles[index].left + Math.round((float) ((glyph.right - local.left) * width) / local.width()),
                        tiles[index].bottom);
                Paint erase = new Paint();
                erase.setColor(Color.WHITE);
                // White out everything left and right of the glyph cell in both tiles, so OCR of a
                // tile sees only the isolated number.
                canvas.drawRect(tiles[index].left, tiles[index].top, cell.left, tiles[index].bottom, erase);
                canvas.drawRect(cell.right, tiles[index].top, tiles[index].right, tiles[index].bottom, erase);
                if (index == 1) {
                    // Tile 1's glyph cell is redrawn by nearest-neighbour sampling: gold pixels
                    // become black and all others white. Math.min keeps the sampled index inside
                    // local.
                    for (int py = cell.top; py < cell.bottom; py++) {
                        for (int px = cell.left; px < cell.right; px++) {
                            int sx = local.left + Math.min(local.width() - 1, (px - tiles[index].left) * local.width() / width);
                            int sy = local.top + Math.min(local.height() - 1, (py - tiles[index].top) * local.height() / height);
                            comparison.setPixel(px, py, CoinHudReader.gold(capture.image.getPixel(sx, sy)) ? Color.BLACK : Color.WHITE);
                        }
                    }
                }
            }
        }

        evidence.append("窄列=").append(source).append("，原圖=").append(capture.source).append("，縮放=").append(scale);
        CoinDigitReader reader = new CoinDigitReader(comparison, source, tiles);
        reader.maskIncomplete = maskIncomplete;
        reader.wholeNumberBounds = wholeNumber;
        // Shape, single-1 and glyph-count data exist only while the isolation survives.
        if (glyph != null) reader.shape = CoinSixNineShape.read(capture.image, glyph);
        if (glyph != null) reader.singleOne = CoinOneGlyph.matches(capture.image, glyph);
        if (glyph != null) reader.glyphCount = CoinGlyphCount.read(capture.image, glyph);
        if (glyph != null) reader.numericBounds = new Rect(source.left + Math.round((float) ((glyph.left - local.left)
                * source.width()) / local.width()), source.top, source.left + Math.round((float) ((glyph.right - local.left)
                        * source.width()) / local.width()), source.bottom);
        evidence.append("，數字隔離=").append(reader.numericBounds);
        evidence.append("，完整數字範圍=").append(reader.wholeNumberBounds);
        return reader;
    }

    /**
     * Maps glyph columns from capture-image pixels, relative to local, into analysis columns.
     * Vertically it always spans the full source row.
     */
    static Rect toAnalysis(Rect glyph, Rect local, Rect source) {
        return new Rect(source.left + Math.round((float) ((glyph.left - local.left) * source.width())
                / local.width()), source.top,
                source.left + Math.round((float) ((glyph.right - local.left) * source.width())
                        / local.width()), source.bottom);
    }

    /**
     * Without bounds every line passes. Otherwise the box must cover the whole number horizontally
     * within 5% of the row height, minimum 1; a row 30 tall gives 2.
     */
    boolean wholeNumber(CoinVision.Line line) {
        if (wholeNumberBounds == null) return true;
        int tolerance = Math.max(1, Math.round(source.height() * 0.05f));
        return line.box.left <= wholeNumberBounds.left + tolerance
                && line.box.right >= wholeNumberBounds.right - tolerance;
    }

    /**
     * Only lines fully inside the tile are kept, then rescaled from tile pixels to source
     * coordinates.
     */
    List<CoinVision.Line> map(int index, List<CoinVision.Line> lines) {
        List<CoinVision.Line> mapped = new ArrayList<>();
        Rect tile = tiles[index];
        for (CoinVision.Line line : lines) {
            if (tile.contains(line.box)) mapped.add(new CoinVision.Line(line.text, new Rect(
                    source.left + Math.round((float) ((line.box.left - tile.left) * source.width())
                            / tile.width()),
                    source.top + Math.round((float) ((line.box.top - tile.top) * source.height())
                            / tile.height()),
                    source.left + Math.round((float) ((line.box.right - tile.left) * source.width())
                            / tile.width()),
                    source.top + Math.round((float) ((line.box.bottom - tile.top) * source.height())
                            / tile.height()))));
        }
        return mapped;
    }

    int apply(Bitmap screen, Rect game, List<CoinVision.Line> full, List<CoinVision.Line> crisp,
              PlantingPolicy.Frame frame) {
        frame.coinGlyphVerified = false;
        int[] values = new int[]{-1, -1};
        StringBuilder evidence = new StringBuilder();
        Set<Integer> wholeValues = new HashSet<>();
        if (shape != null) evidence.append("字形6/9=").append(shape.pattern).append('；');
        if (singleOne) evidence.append("完整單字形1／白邊確認；");
        if (glyphCount > 0) evidence.append("完整字形位數=").append(glyphCount).append('；');
        int confirmed = frame.coins;
        boolean conflict = false;
        if (numericBounds != null) {
            boolean impossible = false;
            for (CoinVision.Line line : full) {
                // At most 8 digits, so parseInt cannot overflow an int. A correctly sized
                // candidate above 300 marks the frame as a conflict.
                if (numericCandidate(line) && !wrongLength(line) && Integer.parseInt(line.text) > 300) impossible = true;
            }
            List<CoinVision.Line> isolated = CoinHudReader.uniqueNumbers(full);
            // With isolation, frame.coins is discarded. The value must come from exactly one valid
            // isolated reading, and a second one is a conflict.
            confirmed = -1;
            for (CoinVision.Line line : isolated) {
                if (validNumeric(line)) {
                    int value = correct(Integer.parseInt(line.text));
                    if (value < 0) impossible = true;
                    if (confirmed >= 0) impossible = true;
                    confirmed = value;
                }
            }
            conflict = impossible;
        }
        for (int index = 0; index < 2; index++) {
            List<CoinVision.Line> local = map(index, crisp);
            List<CoinVision.Line> digits = new ArrayList<>();
            for (CoinVision.Line line : local) {
                if (!wrongLength(line) && (!line.text.matches("[0-9]{1,8}") || wholeNumber(line))) digits.add(line);
            }
            if (numericBounds != null) {
                for (CoinVision.Line line : local) {
                    if (numericCandidate(line) && !wrongLength(line) && Integer.parseInt(line.text) > 300) conflict = true;
                }
            }
            for (CoinVision.Line line : digits) {
                if ((numericBounds == null || validNumeric(line))
                        && line.box.centerX() > game.left + game.width() * 0.80f
                        && line.text.matches("[0-9]{1,8}")) {
                    int correct = correct(Integer.parseInt(line.text));
                    if (correct < 0) conflict = true;
                    if (correct >= 0) wholeValues.add(correct);
                }
            }
            // The full OCR keeps its text lines, but its numeric lines are replaced by this tile's
            // filtered digits before readVisual.
            List<CoinVision.Line> filtered = new ArrayList<>();
            for (CoinVision.Line line : full) {
                if (!line.text.matches("[0-9]{1,8}")) filtered.add(line);
            }
            filtered.addAll(digits);
            values[index] = CoinHudReader.readVisual(screen, game, CoinHudReader.combine(game,
                    List.of(), filtered));
            if (numericBounds != null) {
                // With isolation, the readVisual result is replaced by the single valid reading in
                // this tile, or -1.
                values[index] = -1;
                for (CoinVision.Line line : CoinHudReader.uniqueNumbers(local)) {
                    if (validNumeric(line)) {
                        if (values[index] >= 0) conflict = true;
                        int correct = correct(Integer.parseInt(line.text));
                        if (correct < 0) conflict = true;
                        values[index] = correct;
                    }
                }
            }
            evidence.append(index == 0 ? "數字原色=" : "，數字對比=").append(values[index])
                    .append(':').append(AssistantService.coinOcr(local));
            if (digits.size() != local.size()) evidence.append("（已排除不符完整字形範圍或位數的讀值）");
            if (values[index] >= 0 && confirmed >= 0 && values[index] != confirmed) conflict = true;
        }
        frame.coinEvidence = evidence.toString();
        // Any corrected-value disagreement is a conflict: two distinct whole values, a confirmed
        // value outside them, or the two tiles reading different numbers.
        frame.coinConflict = conflict || wholeValues.size() > 1 || confirmed >= 0 && !wholeValues.isEmpty()
                && !wholeValues.contains(confirmed) || values[0] >= 0 && values[1] >= 0 && values[0] != values[1];
        if (frame.coinConflict) return -1;
        // Priority order: verified single 1, then a complete 6/9 shape, then the isolated tile
        // readings, then tile agreement, then the confirmed value.
        if (singleOne) {
            frame.coinGlyphVerified = true;
            return 1;
        }
        if (shape != null && shape.completeValue() >= 0) {
            frame.coinGlyphVerified = true;
            return shape.completeValue();
        }
        // 有數字隔離時優先採用比對圖的讀值，兩張都讀不到才保留原讀值。
        if (numericBounds != null) {
            if (values[0] >= 0) confirmed = values[0];
            else if (values[1] >= 0) confirmed = values[1];
            // Verified only when the digit count equals glyphCount. For example, 12 with
            // glyphCount 2 is verified; with glyphCount 0 it never is.
            frame.coinGlyphVerified = confirmed >= 0 && String.valueOf(confirmed).length() == glyphCount;
            return confirmed;
        }
        if (values[0] >= 0 && values[0] == values[1]) return values[0];
        return maskIncomplete ? -1 : confirmed;
    }

    boolean numericCandidate(CoinVision.Line line) {
        return numericBounds.contains(line.box) && line.text.matches("[0-9]{1,8}")
                && line.box.height() >= source.height() * 0.30f
                && line.box.centerY() > source.top + source.height() * 0.20f
                && line.box.centerY() < source.bottom - source.height() * 0.20f;
    }

    boolean wrongLength(CoinVision.Line line) {
        // Length is checked only once at least two glyphs were counted.
        return glyphCount >= 2 && line.text.matches("[0-9]{1,8}") && line.text.length() != glyphCount;
    }

    boolean validNumeric(CoinVision.Line line) {
        return numericCandidate(line) && wholeNumber(line) && !wrongLength(line)
                && Integer.parseInt(line.text) <= 300;
    }

    int correct(int value) {
        // A verified single 1 accepts only 1, 11 or 111, all corrected to 1; any other value gives
        // -1.
        if (singleOne) return value == 1 || value == 11 || value == 111 ? 1 : -1;
        return shape == null ? value : shape.correct(value);
    }

    /**
     * Recycles the comparison bitmap; tiles must not be read after this.
     */
    @Override public void close() {
        image.recycle();
    }
}
