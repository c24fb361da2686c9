package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Reads counts for bottles whose count is still null by drawing their badge crops onto one sheet
 * for text recognition. The reader owns the sheet bitmap, and close() recycles it.
 */
final class PetalBadgeReader implements AutoCloseable {
    final Bitmap image;
    final List<Tile> tiles;
    /**
     * Bottles that PetalZeroReader found to show zero. The set uses identity, so two equal but
     * distinct bottle objects stay separate.
     */
    final Set<VisionAdapter.Bottle> pixelZeros =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private PetalBadgeReader(Bitmap image, List<Tile> tiles) {
        this.image = image;
        this.tiles = tiles;
    }

    /**
     * True only when no popup, warning, reward, confirm or collect state is showing. The inventory
     * must be visible or the panel stopped, and planting must not be under way. The name anchor
     * must sit in the top 40% of the viewport, and at least one evidence bottle must still lack a
     * count.
     */
    static boolean needed(VisionAdapter.Result result) {
        return result.popup.card == null && !result.speedWarning.present
                && !result.rewardConfirmation.present && !result.rewardCollection
                && result.panel.confirm == null && result.panel.collect == null
                && (result.inventoryVisible || (result.panel.frame.panel
                        && result.panel.frame.stopped))
                && !result.panel.frame.planting
                && result.panel.positionAnchor() != null
                && result.panel.positionAnchor().centerY()
                        - result.panel.viewport.top
                        <= result.panel.viewport.height() * .40
                && result.evidenceBottles().stream().anyMatch(bottle ->
                        bottle.count == null);
    }

    // Estimated number badge area just above a bottle's name label.
    static Rect region(Rect panel, Rect name) {
        // The badge is 23% of the panel wide and centred 2.5% right of the label. It spans from 8%
        // to 2.4% of the panel height above the label top. Example: panel 1000x2000, label centreX
        // 300, top 1000 gives (210, 840, 440, 952).
        int cx = name.centerX()
                + Math.round(panel.width() * .025f);
        int halfWidth = Math.round(panel.width() * .115f);
        Rect number = new Rect(cx - halfWidth,
                name.top - Math.round(panel.height() * .080f),
                cx + halfWidth,
                name.top - Math.round(panel.height() * .024f));
        return panel.contains(number) && number.width() >= 1
                && number.height() >= 1 ? number : null;
    }

    static PetalBadgeReader create(Bitmap panel, Rect viewport,
            VisionAdapter.Result result) { return create(panel, viewport, result, null); }

    // Builds a sheet with one row per unread bottle: the plain crop and a high-contrast grey crop.
    static PetalBadgeReader create(Bitmap panel, Rect viewport,
            VisionAdapter.Result result, VisionAdapter.Bottle focus) {
        List<VisionAdapter.Bottle> targets = new ArrayList<>();
        List<Rect> regions = new ArrayList<>();
        for (VisionAdapter.Bottle bottle : result.evidenceBottles()) {
            // Counted bottles are skipped. With a focus, only that bottle is read.
            if (bottle.count != null || (focus != null && focus != bottle)) continue;
            Rect region = bottle.numberRegion != null
                    ? new Rect(bottle.numberRegion)
                    : region(viewport, bottle.label);
            if (region != null && viewport.contains(region)) {
                targets.add(bottle);
                regions.add(region);
            }
        }
        // Returns null when nothing is readable or when more than 12 bottles would be stacked.
        if (targets.isEmpty() || targets.size() > 12) return null;
        // Upscale is clamped to 2..4. A 400 px viewport gives 3, a 1080 px one gives 2 and a 200
        // px one gives 4.
        float scale = Math.max(2.0f, Math.min(4.0f,
                1200.0f / viewport.width()));
        // Every cell takes the first region's size. Other regions are stretched into it by
        // drawBitmap.
        int w = Math.round(regions.get(0).width() * scale);
        int h = Math.round(regions.get(0).height() * scale);
        // A 24 px white margin surrounds each crop.
        int cellWidth = w + 48, cellHeight = h + 48;
        Bitmap sheet = Bitmap.createBitmap(cellWidth * 2,
                cellHeight * targets.size(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        canvas.drawColor(Color.WHITE);
        List<Tile> tiles = new ArrayList<>();
        ColorMatrix contrast = new ColorMatrix();
        contrast.setSaturation(0);
        // After greying, each channel becomes 1.6x - 55, with alpha kept. Grey 100 becomes 105,
        // 200 clips to 255, and 34 falls to about 0.
        contrast.postConcat(new ColorMatrix(new float[] {
                1.6f, 0, 0, 0, -55, 0, 1.6f, 0, 0, -55,
                0, 0, 1.6f, 0, -55, 0, 0, 0, 1, 0}));
        for (int row = 0; row < targets.size(); row++) {
            for (int variant = 0; variant < 2; variant++) {
                Rect target = new Rect(variant * cellWidth + 24,
                        row * cellHeight + 24,
                        variant * cellWidth + 24 + w,
                        row * cellHeight + 24 + h);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                if (variant == 1) paint.setColorFilter(
                        new ColorMatrixColorFilter(contrast));
                canvas.drawBitmap(panel, regions.get(row), target, paint);
                // Tiles alternate normal (even index) and contrast (odd index) per bottle, and
                // apply() relies on this pairing.
                tiles.add(new Tile(targets.get(row), regions.get(row), target, variant));
            }
        }
        PetalBadgeReader reader = new PetalBadgeReader(sheet, tiles);
        // The pixel zero test and glyph count run only while the inventory is visible.
        if (result.inventoryVisible) for (VisionAdapter.Bottle bottle : targets) {
            if (PetalZeroReader.read(panel, viewport, bottle))
                reader.pixelZeros.add(bottle);
            try (PetalDigitCrop crop = PetalDigitCrop.create(panel, viewport, bottle)) {
                if (crop != null) bottle.numberGlyphs = crop.glyphs;
            }
        }
        return reader;
    }

    // The single numeric line inside the tile, or null when the tile holds anything ambiguous.
    static CoinVision.Line number(
            Tile tile, List<CoinVision.Line> lines) {
        CoinVision.Line match = null;
        for (CoinVision.Line line : lines) {
            if (!Rect.intersects(tile.target, line.box)) continue;
            if (line.text.equals("+")) continue;
            // Any overlapping line that pokes outside the tile, or is not 1–5 digits with an
            // optional trailing plus, makes the tile ambiguous.
            if (!tile.target.contains(line.box)
                    || !line.text.matches("[0-9]{1,5}\\+?"))
                return null;
            // A repeated line is accepted only with the same digits and an overlap of at least 80%
            // of the smaller box.
            if (match != null) {
                Rect overlap = new Rect(match.box);
                if (!match.text.replace("+", "")
                                .equals(line.text.replace("+", ""))
                        || !overlap.intersect(line.box)
                        || overlap.width() * overlap.height()
                                < Math.min(
                                        match.box.width() * match.box.height(),
                                        line.box.width() * line.box.height()) * .80)
                    return null;
                continue;
            }
            match = line;
        }
        return match;
    }

    void apply(VisionAdapter.Result result,
            List<CoinVision.Line> lines) {
        for (int index = 0; index < tiles.size(); index += 2) {
            Tile normal = tiles.get(index), contrast = tiles.get(index + 1);
            CoinVision.Line first = number(normal, lines),
                    second = number(contrast, lines);
            // A pixel zero is set only if neither tile shows other text. Recognised digits never
            // override it.
            if (normal.bottle.count == null
                    && pixelZeros.contains(normal.bottle)) {
                if (!contradictsZero(normal, lines)
                        && !contradictsZero(contrast, lines))
                    normal.bottle.count = 0;
                continue;
            }
            // Both variants must agree on the digits, ignoring any plus.
            if (first == null || second == null
                    || !first.text.replace("+", "").equals(
                            second.text.replace("+", ""))) continue;
            // When the glyph count is known (> 0), the digit count must match it.
            if (normal.bottle.count == null
                    && (normal.bottle.numberGlyphs <= 0
                    || first.text.replace("+", "").length()
                            == normal.bottle.numberGlyphs)) {
                normal.bottle.count = Integer.valueOf(
                        first.text.replace("+", ""));
                // Maps the text's top centre back to panel pixels, then moves up 2.5% of the
                // viewport height. A 230 px source in a 460 px target gives scale 0.5.
                float scaleX = normal.source.width() / (float) normal.target.width();
                float scaleY = normal.source.height() / (float) normal.target.height();
                normal.bottle.point = new Point(
                        Math.round(normal.source.left + (first.box.centerX() - normal.target.left) * scaleX),
                        Math.round(normal.source.top + (first.box.top - normal.target.top) * scaleY
                                - result.panel.viewport.height() * .025f));
            }
        }
        // The signature is rebuilt over all bottles, not only the ones read here.
        result.signature = "";
        for (VisionAdapter.Bottle bottle : result.bottles)
            result.signature += bottle.key() + ":" + bottle.count + "|";
    }

    static boolean contradictsZero(Tile tile,
            List<CoinVision.Line> lines) {
        for (CoinVision.Line line : lines) {
            if (!Rect.intersects(tile.target, line.box)) continue;
            // Blank text, "0", "O" and "o" all count as zero. Anything else contradicts it.
            String text = line.text.replace("+", "").trim();
            if (!text.isEmpty() && !text.equals("0")
                    && !text.equals("O") && !text.equals("o")) return true;
        }
        return false;
    }

    /**
     * Returns an empty string when every evidence bottle has a count.
     */
    static String missing(VisionAdapter.Result result) {
        List<String> names = new ArrayList<>();
        for (VisionAdapter.Bottle bottle : result.evidenceBottles())
            if (bottle.count == null) names.add(bottle.name);
        return String.join("、", names);
    }

    @Override
    public void close() { image.recycle(); }

    static final class Tile {
        final VisionAdapter.Bottle bottle;
        final Rect source, target;
        final int variant;

        Tile(VisionAdapter.Bottle bottle, Rect source, Rect target, int variant) {
            this.bottle = bottle;
            this.source = source;
            this.target = target;
            this.variant = variant;
        }
    }
}
