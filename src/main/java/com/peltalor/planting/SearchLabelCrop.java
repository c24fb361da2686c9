package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Builds one OCR sheet from badge rows that have a red petal but no known-name bottle.
 */
final class SearchLabelCrop {
    /**
     * Returns null outside a stopped, non-planting search, when no row qualifies, or when more
     * than 12 rows qualify.
     */
    static PetalInventoryReader create(Bitmap screen, Rect panel, VisionAdapter.Result state) {
        if (!state.searchMode || state.search == null || state.search.field == null
                || !state.panel.frame.stopped || state.panel.frame.planting) {
            return null;
        }
        List<Rect> capsules = PetalCapsuleReader.ink(screen, panel, state.search.contentTop);
        List<Rect> labels = new ArrayList<>();
        for (int column = 0; column < 3; column += 1) {
            List<Rect> local = new ArrayList<>();
            for (Rect part : capsules) {
                if ((part.centerX() - panel.left) * 3 / panel.width() == column) {
                    local.add(part);
                }
            }
            local.sort(Comparator.comparingInt(Rect::centerY));
            for (int index = 0; index < local.size(); index += 1) {
                Rect capsule = new Rect(local.get(index));
                // Same grouping as in SearchInventoryReader. Pieces within 1.2% of width of the
                // union's centre merge, and index skips past them.
                while (index + 1 < local.size() && Math.abs(local.get(index + 1).centerY()
                        - capsule.centerY()) < panel.width() * 0.012) {
                    index += 1;
                    capsule.union(local.get(index));
                }
                float ratio = (capsule.centerX() - panel.left) / (float) panel.width()
                        - column / 3f;
                if (capsule.width() > panel.width() * 0.140
                        || ratio < 0.160 || ratio > 0.320
                        || !PetalSlotReader.onWhiteBadge(screen, panel, capsule)) {
                    continue;
                }
                boolean familiar = false;
                for (VisionAdapter.Bottle bottle : state.evidenceBottles()) {
                    // Only bottles with a known name and a number region hide a capsule.
                    familiar |= bottle.nameKnown && bottle.numberRegion != null
                            && bottle.numberRegion.contains(capsule);
                }
                if (familiar) {
                    continue;
                }
                int badgeX = panel.left + Math.round(panel.width()
                        * (0.193f + column * 0.305f));
                int red = 0;
                float[] sideways = {-0.060f, -0.030f, 0f, 0.030f, 0.060f};
                for (float sidewaysPart : sideways) {
                    float[] down = {-0.020f, -0.040f, -0.060f, -0.080f};
                    for (float downPart : down) {
                        int sampledX = badgeX + Math.round(panel.width() * sidewaysPart);
                        int sampledY = capsule.centerY() + Math.round(panel.width() * downPart);
                        if (!panel.contains(sampledX, sampledY)) {
                            continue;
                        }
                        int color = screen.getPixel(sampledX, sampledY);
                        if (Color.red(color) > 100
                                && Color.red(color) - Color.blue(color) > 35
                                && Color.green(color) > 55) {
                            red += 1;
                        }
                    }
                }
                if (red < 4) {
                    continue;
                }
                // The crop spans ±15% of width around the badge, from 1.2% of height above the
                // capsule to 8.5% below it, clamped to the content and the panel.
                Rect row = new Rect(
                        Math.max(panel.left, badgeX - Math.round(panel.width() * 0.150f)),
                        Math.max(state.search.contentTop,
                                capsule.top - Math.round(panel.height() * 0.012f)),
                        Math.min(panel.right, badgeX + Math.round(panel.width() * 0.150f)),
                        Math.min(panel.bottom,
                                capsule.bottom + Math.round(panel.height() * 0.085f)));
                boolean blocked = false;
                for (Rect announcement : state.blockedAnnouncements) {
                    blocked |= Rect.intersects(row, announcement);
                }
                // A row clamped to under twice the capsule height cannot hold a name, so it is
                // dropped.
                if (!blocked && row.height() >= capsule.height() * 2) {
                    labels.add(row);
                }
            }
        }
        if (labels.isEmpty() || labels.size() > 12) {
            return null;
        }
        // Tiles are sorted top then left, so tile order follows screen order.
        labels.sort(Comparator.comparingInt((Rect part) -> part.top)
                .thenComparingInt(part -> part.left));
        // Stack every label row, scaled to a fixed width, onto one sheet.
        List<PetalInventoryReader.Tile> tiles = new ArrayList<>();
        int sheetHeight = 0;
        for (Rect row : labels) {
            // Each tile is 600 px wide, has a 20 px margin and is followed by a 40 px gap. A 300 x
            // 120 row becomes 600 x 240 at y 20, and the next row starts at y 300.
            int targetHeight = Math.max(1, Math.round(row.height() * 600f / row.width()));
            Rect target = new Rect(20, sheetHeight + 20, 620, sheetHeight + 20 + targetHeight);
            tiles.add(new PetalInventoryReader.Tile(row, target));
            sheetHeight += targetHeight + 40;
        }
        Bitmap sheet = Bitmap.createBitmap(640, sheetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        canvas.drawColor(Color.WHITE);
        for (PetalInventoryReader.Tile tile : tiles) {
            canvas.drawBitmap(screen, tile.source, tile.target, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return new PetalInventoryReader(sheet, tiles);
    }
}
