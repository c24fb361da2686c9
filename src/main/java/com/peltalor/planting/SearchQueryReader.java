package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Renders the search field twice, enlarged, so two OCR reads of the same text can be compared.
 */
final class SearchQueryReader implements AutoCloseable {
    final Bitmap image;
    final List<Rect> targets = new ArrayList<>();
    final Rect source;

    SearchQueryReader(Bitmap screen, Rect panel, FlowerSearchVision.Read search) {
        source = new Rect(
                panel.left + Math.round(panel.width() * 0.115f),
                search.field.top,
                panel.left + Math.round(panel.width() * 0.870f),
                search.field.bottom);
        source.intersect(search.field);
        source.intersect(panel);
        // Aims for 180 px tall text, clamped to 2x to 4x. Height 60 gives 3x, height 30 gives 4x
        // and height 120 gives 2x.
        float scale = Math.max(2f, Math.min(4f, 180f / source.height()));
        int width = Math.round(source.width() * scale);
        int height = Math.round(source.height() * scale);
        // A 32 px white margin on each side of each copy.
        int rowHeight = height + 64;
        image = Bitmap.createBitmap(width + 64, rowHeight * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        // Row 0 keeps the colours, row 1 is a grayscale copy.
        for (int row = 0; row < 2; row += 1) {
            Rect target = new Rect(32, row * rowHeight + 32, 32 + width,
                    row * rowHeight + 32 + height);
            targets.add(target);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            if (row == 1) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0f);
                paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            canvas.drawBitmap(screen, source, target, paint);
        }
    }

    /**
     * Returns false, leaving search unchanged, unless both copies give the same key.
     */
    boolean apply(FlowerSearchVision.Read search, List<CoinVision.Line> raw) {
        String agreed = null;
        for (Rect target : targets) {
            List<CoinVision.Line> words = new ArrayList<>();
            for (CoinVision.Line line : raw) {
                if (!Rect.intersects(target, line.box)) continue;
                // Any word crossing a copy's border or holding non-letters rejects the whole read.
                if (!target.contains(line.box)
                        || !line.text.matches("[\\p{IsHan}A-Za-z]{1,24}")) {
                    return false;
                }
                words.add(line);
            }
            if (words.isEmpty()) return false;
            words.sort(Comparator.comparingInt(line -> line.box.left));
            StringBuilder builder = new StringBuilder();
            for (CoinVision.Line line : words) {
                // Every word must sit within a third of the copy height of the leftmost word's
                // centre, so only one line of text is accepted.
                if (Math.abs(line.box.centerY() - words.get(0).box.centerY())
                        > target.height() / 3) {
                    return false;
                }
                builder.append(line.text);
            }
            String query = builder.toString();
            if (query.length() > 24 || agreed != null
                    && !SearchInventoryReader.key(agreed).equals(
                    SearchInventoryReader.key(query))) {
                return false;
            }
            // The stored query is the text of the last copy, the grayscale one.
            agreed = query;
        }
        search.query = agreed;
        search.queryKnown = true;
        search.empty = false;
        search.querySource = "搜尋框放大雙讀";
        return true;
    }

    @Override
    public void close() {
        // The image cannot be used after close().
        image.recycle();
    }
}
