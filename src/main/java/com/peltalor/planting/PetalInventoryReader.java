package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Re-reads the planting inventory as three enlarged column tiles and maps the tile lines back
// into screen coordinates so they can be merged with the full-frame lines.
final class PetalInventoryReader implements AutoCloseable {
    /**
     * Enlarged three-tile bitmap built by create; this reader owns it and close recycles it.
     */
    final Bitmap image;
    final List<Tile> tiles;

    PetalInventoryReader(Bitmap image, List<Tile> tiles) {
        this.image = image;
        this.tiles = tiles;
    }

    /**
     * Same as needed(shown, false).
     */
    static boolean needed(VisionAdapter.Result shown) {
        return needed(shown, false);
    }

    /**
     * debug forces a pass whenever the panel conditions hold, even if the full-frame read was
     * complete. With a viewport 2000 px tall, the anchor centre must be within 800 px of its top.
     */
    static boolean needed(VisionAdapter.Result shown, boolean debug) {
        // A tile pass is only worth it when the full-frame read left something unresolved and the
        // inventory is shown with its anchor in the upper part of the viewport.
        final Rect anchor = shown.panel.positionAnchor();
        return (debug || !shown.complete || shown.evidenceBottles().stream().anyMatch(bottle -> !bottle.nameKnown)
                || FlowerIdentity.ambiguous(shown.evidenceBottles()))
                && (shown.inventoryVisible || shown.panel.frame.panel && shown.panel.frame.stopped)
                && !shown.panel.frame.planting && shown.panel.confirm == null && shown.panel.collect == null
                && anchor != null
                && anchor.centerY() - shown.panel.viewport.top <= shown.panel.viewport.height() * 0.4;
    }

    static PetalInventoryReader create(Bitmap source, Rect safePanel, VisionAdapter.Result shown) {
        return create(source, safePanel, shown, false);
    }

    /**
     * Returns null when no pass is needed, when safePanel is not wholly inside the source bitmap,
     * or when there is no room under the anchor. A non-null result must be closed by the caller.
     */
    static PetalInventoryReader create(Bitmap source, Rect safePanel, VisionAdapter.Result shown, boolean debug) {
        if (!needed(shown, debug) || !new Rect(0, 0, source.getWidth(), source.getHeight()).contains(safePanel)) {
            return null;
        }
        // Petal counts sit below the position anchor; start the crop a small margin under it.
        final float topInset = 0.065F;
        // With a panel 1000 px tall, the crop starts 65 px below the anchor's bottom edge.
        final int contentTop = shown.panel.positionAnchor().bottom + Math.round(safePanel.height() * topInset);
        if (contentTop >= safePanel.bottom) {
            return null;
        }

        // Scale is clamped to 2..3. For a panel 300 px wide, 1200/300 = 4 becomes 3; 500 px gives
        // 2.4; 800 px gives 1.5, raised to 2.
        final float scale = Math.max(2F, Math.min(3F, 1_200F / safePanel.width()));
        // A panel 500 px wide at scale 2.4 gives tiles 400 px wide.
        final int tileWidth = Math.round(safePanel.width() / 3F * scale);
        final int tileHeight = Math.round((safePanel.bottom - contentTop) * scale);
        final int margin = 24;
        // Each tile has a margin on both sides, so with 400 px tiles the output is (400 + 48) * 3
        // = 1344 px wide.
        final Bitmap output = Bitmap.createBitmap((tileWidth + margin * 2) * 3, tileHeight + margin * 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        // A new ARGB_8888 bitmap starts transparent; this paints the margins white.
        canvas.drawColor(Color.WHITE);

        final List<Tile> tiles = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            // Integer division makes the columns abut with no gap, and the last one ends exactly
            // at safePanel.right. For a panel 500 px wide: 0-166, 166-333, 333-500.
            final Rect region = new Rect(
                    safePanel.left + safePanel.width() * index / 3,
                    contentTop,
                    safePanel.left + safePanel.width() * (index + 1) / 3,
                    safePanel.bottom
            );
            final Rect target = new Rect(
                    margin + index * (tileWidth + margin * 2), margin, margin + index * (tileWidth + margin * 2) + tileWidth, margin + tileHeight
            );
            // Bitmap filtering smooths the enlargement instead of repeating pixels.
            canvas.drawBitmap(source, region, target, new Paint(Paint.FILTER_BITMAP_FLAG));
            tiles.add(new Tile(region, target));
        }
        return new PetalInventoryReader(output, tiles);
    }

    List<CoinVision.Line> map(List<CoinVision.Line> tileLines) {
        return map(tileLines, false);
    }

    /**
     * Only lines lying wholly inside one tile are kept, so a line crossing a margin or two tiles
     * is dropped. Output is in source-screen coordinates, and only labels or counts of one to five
     * digits survive.
     */
    List<CoinVision.Line> map(List<CoinVision.Line> tileLines, boolean searchReader) {
        final List<CoinVision.Line> mapped = new ArrayList<>();
        for (Tile tile : tiles) {
            final List<CoinVision.Line> cjk = new ArrayList<>();
            final List<CoinVision.Line> others = new ArrayList<>();
            for (CoinVision.Line line : tileLines) {
                if (tile.target.contains(line.box)) {
                    // Lines made only of Han characters are grouped by PopupVision.rows before
                    // mapping; everything else is mapped as read.
                    if (line.text.matches("[\\p{IsHan}]{1,14}")) {
                        cjk.add(line);
                    } else {
                        others.add(line);
                    }
                }
            }
            others.addAll(PopupVision.rows(cjk));

            for (CoinVision.Line line : others) {
                // A count such as `500+` keeps only its numeral prefix.
                String text = line.text;
                Rect tileBox = line.box;
                // For "500+" with a box 20 px tall, numerals is 3 and the right edge is capped at
                // left + 30 tile pixels.
                if (text.matches("[0-9]{1,5}\\+")) {
                    final int numerals = text.length() - 1;
                    text = text.substring(0, numerals);
                    tileBox = new Rect(tileBox);
                    // Trim the box to about half a line height per digit so the `+` is excluded.
                    tileBox.right = Math.min(tileBox.right,
                            tileBox.left + Math.round(tileBox.height() * 0.5F * numerals));
                }
                // Roughly 1/scale; a 166 px column drawn 400 px wide gives 0.415.
                final float scaleX = (float) tile.source.width() / tile.target.width();
                final float scaleY = (float) tile.source.height() / tile.target.height();
                // Each edge is mapped and rounded on its own, relative to the tile's origin.
                final Rect mappedBox = new Rect(
                        tile.source.left + Math.round((tileBox.left - tile.target.left) * scaleX),
                        tile.source.top + Math.round((tileBox.top - tile.target.top) * scaleY),
                        tile.source.left + Math.round((tileBox.right - tile.target.left) * scaleX),
                        tile.source.top + Math.round((tileBox.bottom - tile.target.top) * scaleY)
                );
                if ((searchReader ? (SearchInventoryReader.label(text)) : (VisionAdapter.flowerLabel(text)))
                        || text.matches("[0-9]{1,5}\\+?")) {
                    mapped.add(new CoinVision.Line(text, mappedBox));
                }
            }
        }
        return mapped;
    }

    /**
     * Tile lines are mapped with the same label rule as the merge, then the result goes to the
     * search reader or the flower reader. This does not close the reader.
     */
    void apply(Bitmap source, Rect safePanel, VisionAdapter.Result shown, List<CoinVision.Line> fullLines,
               List<CoinVision.Line> regionLines) {
        final List<CoinVision.Line> inventory = merge(fullLines, map(regionLines, shown.searchMode),
                safePanel, shown.searchMode);
        if (shown.searchMode) {
            SearchInventoryReader.read(source, safePanel, inventory, shown);
        } else {
            VisionAdapter.inventory(source, safePanel, inventory, shown);
        }
    }

    // Drops full-frame label lines that run across several columns when the tile pass found one
    // separate label in each of those columns, then adds every tile line that no remaining label
    // or count line overlaps.
    static List<CoinVision.Line> merge(List<CoinVision.Line> full, List<CoinVision.Line> tile,
                                       Rect safePanel, boolean searchReader) {
        // Copies full so the caller's list is not modified; full-frame lines keep precedence.
        final List<CoinVision.Line> merged = new ArrayList<>(full);
        merged.removeIf(line -> splitAcrossColumns(line, tile, safePanel, searchReader));
        for (CoinVision.Line candidate : tile) {
            boolean represented = false;
            // merged grows inside this loop, so a tile line already added also blocks later
            // overlapping tile lines. Full-frame lines that are neither labels nor counts never
            // block.
            for (CoinVision.Line existing : merged) {
                if ((searchReader ? (SearchInventoryReader.label(existing.text))
                        : (VisionAdapter.flowerLabel(existing.text)))
                        || existing.text.matches("[0-9]{1,5}\\+?")) {
                    if (Rect.intersects(existing.box, candidate.box)) {
                        represented = true;
                        break;
                    }
                }
            }
            if (!represented) {
                merged.add(candidate);
            }
        }
        return merged;
    }

    /**
     * True only for a full-frame label wider than a third of the panel whose every spanned column
     * holds exactly one tile fragment.
     */
    static boolean splitAcrossColumns(CoinVision.Line line, List<CoinVision.Line> tile,
                                      Rect safePanel, boolean searchReader) {
        final boolean label = (searchReader
                ? (SearchInventoryReader.label(line.text)) : (VisionAdapter.flowerLabel(line.text)));
        if (!label || !safePanel.contains(line.box) || line.box.width() < safePanel.width() * 0.34F) {
            return false;
        }
        // right - 1 keeps a box ending exactly on a column boundary in the column to its left. In
        // a panel 600 px wide from x=0, a box 150-450 gives start 0 and end 2.
        final int start = (line.box.left - safePanel.left) * 3 / safePanel.width();
        final int end = (line.box.right - 1 - safePanel.left) * 3 / safePanel.width();
        if (start == end) {
            return false;
        }

        final Set<Integer> columns = new HashSet<>();
        for (CoinVision.Line component : tile) {
            final boolean componentLabel = (searchReader
                    ? (SearchInventoryReader.label(component.text)) : (VisionAdapter.flowerLabel(component.text)));
            // Only narrow labels on the same row, each inside a single column, count as fragments.
            if (componentLabel && safePanel.contains(component.box)
                    && component.box.width() <= safePanel.width() * 0.30F
                    && Rect.intersects(line.box, component.box)
                    && Math.abs(line.box.centerY() - component.box.centerY())
                    <= safePanel.height() * 0.012F) {
                final int componentStart = (component.box.left - safePanel.left) * 3 / safePanel.width();
                final int componentEnd = (component.box.right - 1 - safePanel.left) * 3 / safePanel.width();
                // Fragments straddling two columns or lying outside the line's column range are
                // ignored.
                if (componentStart != componentEnd || componentStart < start || componentStart > end) {
                    continue;
                }
                if (!columns.add(componentStart)) {
                    // Two fragments in the same column: keep the full-frame line.
                    return false;
                }
            }
        }
        // A line covering columns 0 to 2 needs three distinct fragment columns.
        return columns.size() == end - start + 1;
    }

    @Override
    public void close() {
        image.recycle();
    }

    /**
     * source is the screen rectangle; target is where it was drawn in the enlarged bitmap.
     */
    static final class Tile {
        final Rect source;
        final Rect target;

        Tile(Rect source, Rect target) {
            this.source = source;
            this.target = target;
        }
    }
}
