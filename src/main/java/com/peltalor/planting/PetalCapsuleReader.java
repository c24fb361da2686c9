package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Detects the capsule inventory layout: a grid of three columns with a badge per bottle. It
 * rebuilds result.bottles from it.
 */
final class PetalCapsuleReader {
    /**
     * Returns false without touching result when the layout is not recognised.
     */
    static boolean read(Bitmap panel, Rect view,
            List<CoinVision.Line> lines, VisionAdapter.Result result) {
        Rect name = result.panel.positionAnchor();
        if (name == null || name.centerY() > view.top + view.height() * .40)
            return false;
        if (result.panel.redPanel || result.panel.confirm != null
                || result.panel.collect != null) return false;
        // Ten samples just under the name, at five columns by two rows, must show at least 8 white
        // slot panel pixels.
        int slotPanelPixels = 0;
        for (float ratio : new float[] {.12f, .25f, .50f, .75f, .88f})
            for (int offset : new int[] {0, 3}) {
                int x = view.left + Math.round(view.width() * ratio);
                int y = name.bottom + Math.round(view.height() * .012f) + offset;
                if (view.contains(x, y)
                        && PetalSlotReader.white(panel.getPixel(x, y)))
                    slotPanelPixels++;
            }
        if (slotPanelPixels < 8) return false;
        int start = name.bottom + Math.round(view.height() * .065f);
        // Three or more plus signs indicate another layout.
        if (SpatialPetalReader.pluses(panel, new Rect(view.left, start,
                view.right, view.bottom), view.width()).size() >= 3) return false;
        List<Rect> ink = ink(panel, view, start);
        List<Rect> hits = new ArrayList<>();
        for (int column = 0; column < 3; column++) {
            List<Rect> columnHits = new ArrayList<>();
            for (Rect mark : ink) {
                // The column is the third of the view width containing the mark centre.
                int markColumn = (mark.centerX() - view.left)
                        * 3 / view.width();
                if (markColumn == column) columnHits.add(mark);
            }
            columnHits.sort(Comparator.comparingInt(a -> a.centerY()));
            // Merges marks whose centres lie within 1.2% of the width vertically of the growing
            // union.
            for (int index = 0; index < columnHits.size(); ) {
                Rect joined = new Rect(columnHits.get(index));
                index++;
                while (index < columnHits.size()
                        && Math.abs(columnHits.get(index).centerY()
                        - joined.centerY()) < view.width() * .012)
                    joined.union(columnHits.get(index++));
                // Horizontal position of the mark within its column, as a fraction of the view width.
                float offset = (float) (joined.centerX() - view.left) / view.width()
                        - column / 3.0f;
                // The mark must be narrow (≤ 14% of width) and lie 16–32% of the width into its
                // column. It must also sit on a white badge.
                if (joined.width() > view.width() * .140
                        || offset < .16 || offset > .32
                        || !PetalSlotReader.onWhiteBadge(panel, view, joined))
                    continue;
                // The red plus is expected at 19.3% + 30.5% per column. Of 25 samples above the
                // mark, at least 5 must be reddish.
                int plusX = view.left + Math.round(view.width()
                        * (.193f + column * .305f));
                int redHits = 0;
                for (float dx : new float[] {-.06f, -.03f, 0, .03f, .06f})
                    for (float dy :
                            new float[] {-.015f, -.035f, -.055f, -.075f, -.095f}) {
                        int x = plusX + Math.round(view.width() * dx);
                        int y = joined.centerY()
                                + Math.round(view.width() * dy);
                        if (!view.contains(x, y)) continue;
                        int pixel = panel.getPixel(x, y);
                        if (Color.red(pixel) > 100 && Color.red(pixel)
                                - Color.blue(pixel) > 35 && Color.green(pixel)
                                > 55) redHits++;
                    }
                if (redHits >= 5) hits.add(joined);
            }
        }
        hits.sort(Comparator.comparingInt(a -> a.centerY()));
        List<List<Rect>> rows = new ArrayList<>();
        // A row is hits within 2% of the height of its first hit.
        for (int index = 0; index < hits.size(); ) {
            List<Rect> row = new ArrayList<>();
            int center = hits.get(index).centerY();
            while (index < hits.size()
                    && hits.get(index).centerY() - center
                            < view.height() * .020) row.add(hits.get(index++));
            row.sort(Comparator.comparingInt(a -> a.centerX()));
            // A row of exactly two hits rejects the whole layout. Rows of other sizes are ignored.
            // A three-hit row is kept only if it holds one hit per column, in order.
            if (row.size() == 2) return false;
            if (row.size() != 3) continue;
            boolean inColumns = true;
            for (int column = 0; column < 3; column++)
                inColumns &= (row.get(column).centerX() - view.left) * 3
                        / view.width() == column;
            if (inColumns) rows.add(row);
        }
        // Needs at least two rows, with consecutive rows 15–29% of the height apart.
        if (rows.size() < 2) return false;
        for (int row = 1; row < rows.size(); row++) {
            double spacing = rows.get(row).get(0).centerY()
                    - rows.get(row - 1).get(0).centerY();
            if (spacing < view.height() * .150 || spacing > view.height() * .290)
                return false;
        }
        List<VisionAdapter.Bottle> bottles = new ArrayList<>();
        for (int row = 0; row < rows.size(); row++)
            for (int column = 0; column < 3; column++) {
                Rect mark = rows.get(row).get(column);
                // The name slot is guessed 5% of the height below the mark and 24% of the width
                // across. A nearby flower label replaces it.
                int x = view.left + Math.round(view.width()
                        * (.193f + column * .305f));
                int y = mark.centerY() + Math.round(view.height() * .050f);
                Rect slot = new Rect(x - Math.round(view.width() * .120f), y,
                        x + Math.round(view.width() * .120f),
                        y + Math.round(view.height() * .018f));
                String display = "未讀花名";
                boolean confirmed = false;
                for (CoinVision.Line line : lines) {
                    if (VisionAdapter.flowerLabel(line.text)
                            && Math.abs(line.box.centerX() - x)
                                    < view.width() * .100
                            && Math.abs(line.box.top - y)
                                    < view.height() * .025) {
                        display = line.text;
                        slot = new Rect(line.box);
                        confirmed = true;
                        break;
                    }
                }
                // Clips the slot to the view only when it starts inside.
                if (slot.top < view.bottom)
                    slot.bottom = Math.min(slot.bottom, view.bottom);
                Rect numbers = new Rect(mark);
                // Negative insets grow the mark by 3% of width sideways and 1.8% vertically.
                numbers.inset(-Math.round(view.width() * .030f),
                        -Math.round(view.width() * .018f));
                Integer count = null;
                boolean conflict = false;
                for (CoinVision.Line line : lines) {
                    if (!line.text.matches("[0-9]{1,5}\\+?")
                            || !numbers.contains(line.box)) continue;
                    int found = Integer.parseInt(line.text.replace("+", ""));
                    if (count != null && count != found) conflict = true;
                    count = found;
                }
                // Differing numbers inside one badge leave the count unknown.
                if (conflict) count = null;
                VisionAdapter.Bottle bottle = new VisionAdapter.Bottle(
                        display, count,
                        new Point(x, mark.top
                                - Math.round(view.height() * .025f)), slot);
                bottle.slot = "瓶位" + (row + 1) + '-' + (column + 1);
                bottle.nameKnown = confirmed;
                bottle.badge = new Point(
                        mark.centerX(), mark.centerY());
                bottle.numberRegion = new Rect(numbers);
                bottle.capsuleInk = new Rect(mark);
                // Pure white samples around the name card indicate a selected bottle.
                for (float dx : new float[] {-.115f, .115f})
                    for (float dy : new float[] {-.070f, -.008f, .025f}) {
                        int sampleX = slot.centerX()
                                + Math.round(view.width() * dx);
                        int sampleY = slot.top
                                + Math.round(view.height() * dy);
                        if (!view.contains(sampleX, sampleY)) continue;
                        bottle.selectedSamples++;
                        int pixel = panel.getPixel(sampleX, sampleY);
                        if (Color.red(pixel) >= 250 && Color.green(pixel) >= 250
                                && Color.blue(pixel) >= 250)
                            bottle.selectedWhite++;
                    }
                // Needs all six samples inside the view, at least five pure white, and a matching
                // card edge.
                bottle.selectedEdge = bottle.selectedSamples == 6
                        && bottle.selectedWhite >= 5
                        && BottleCardEdge.inventoryMatches(panel, view, slot);
                bottle.selected = bottle.selectedEdge;
                try (PetalDigitCrop crop = PetalDigitCrop.create(panel, view, bottle)) {
                    if (crop != null) {
                        bottle.numberGlyphs = crop.glyphs;
                        // A digit count that differs from the glyph count clears the count.
                        if (count != null
                                && Integer.toString(count).length()
                                        != crop.glyphs)
                            bottle.count = null;
                    }
                }
                bottles.add(bottle);
            }
        if (bottles.size() != rows.size() * 3) return false;
        result.bottles.clear();
        result.bottles.addAll(bottles);
        result.visibleBottles.clear();
        result.visibleBottles.addAll(bottles);
        Rect first = rows.get(0).get(0);
        int descriptionBottom = name.bottom;
        // Wide blocked announcements between the name and the first row push the description
        // bottom down.
        for (Rect blocked : result.blockedAnnouncements)
            if (blocked.top >= name.bottom && blocked.bottom < first.top
                    && blocked.width() > view.width() * .60)
                descriptionBottom = Math.max(descriptionBottom, blocked.bottom);
        // A first row more than 30% of the height below the description marks an incomplete
        // reveal. result.bottles is emptied then, while visibleBottles keeps the grid.
        result.petalRevealTop = first.centerY()
                > descriptionBottom + view.height() * .30;
        result.complete = !result.petalRevealTop;
        result.inventoryVisible = true;
        result.signature = "";
        if (result.petalRevealTop) result.bottles.clear();
        for (VisionAdapter.Bottle bottle : result.bottles)
            result.signature += bottle.key()
                    + ":" + bottle.count + "|";
        return true;
    }

    // Connected dark grey components below the given top, limited to the badge band of each column.
    static List<Rect> ink(Bitmap image, Rect view, int top) {
        List<Rect> result = new ArrayList<>();
        int width = view.width(), height = view.bottom - top;
        if (height <= 0) return result;
        boolean[] dark = new boolean[width * height];
        int[] stack = new int[dark.length];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, view.left, top + y, width, 1);
            for (int x = 0; x < width; x++) {
                // Only 43–98% across each column third is scanned. With width 900, that is x
                // 129–294 of each 300 px third.
                float phase = (x * 3f / width) % 1f;
                if (phase < .43 || phase > .98) continue;
                int pixel = row[x];
                int maximum = Math.max(Color.red(pixel), Math.max(
                        Color.green(pixel), Color.blue(pixel)));
                int minimum = Math.min(Color.red(pixel), Math.min(
                        Color.green(pixel), Color.blue(pixel)));
                // Dark grey means the brightest channel is below 140 and the channel spread is
                // below 35.
                dark[y * width + x] = maximum < 140 && maximum - minimum < 35;
            }
        }
        // 8-connected flood fill. Pixels are cleared when pushed, so each enters the stack once
        // and the stack never outgrows the pixel count.
        for (int index = 0; index < dark.length; index++) {
            if (!dark[index]) continue;
            int size = 0, left = width, right = 0, topBound = height,
                    bottom = 0;
            stack[size++] = index;
            dark[index] = false;
            for (int position = 0; position < size; position++) {
                int point = stack[position], x = point % width,
                        y = point / width;
                left = Math.min(left, x);
                right = Math.max(right, x);
                topBound = Math.min(topBound, y);
                bottom = Math.max(bottom, y);
                for (int yy = -1; yy <= 1; yy++)
                    for (int xx = -1; xx <= 1; xx++) {
                        int nextX = x + xx, nextY = y + yy;
                        if (nextX < 0 || nextX >= width || nextY < 0
                                || nextY >= height
                                || !dark[nextY * width + nextX]) continue;
                        dark[nextY * width + nextX] = false;
                        stack[size++] = nextY * width + nextX;
                    }
            }
            int boxHeight = bottom - topBound + 1, boxWidth = right - left + 1;
            // Keeps glyph-like blobs. The height runs from max(5, 1.4% of width) to 3% of width,
            // the width is at most 1.05 × height, and there are at least max(5, 0.0012% × width²)
            // pixels. Width 1000 allows heights 14–30 with at least 12 pixels.
            if (boxHeight < Math.max(5, width * .014)
                    || boxHeight > width * .030 || boxWidth > boxHeight * 1.05
                    || size < Math.max(5, width * width * 0.000012)) continue;
            // Converts to image coordinates with exclusive right and bottom.
            result.add(new Rect(view.left + left, top + topBound,
                    view.left + right + 1, top + bottom + 1));
        }
        return result;
    }
}
