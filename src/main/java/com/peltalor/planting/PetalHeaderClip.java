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

/** Detects a bottle row clipped just below the panel header. */
final class PetalHeaderClip {
    static boolean present(Bitmap image, Rect frame, Rect measured,
                           List<Point> flowers, List<CoinVision.Line> fallbackLines) {
        // Frames under 100 px wide never report a clipped row.
        if (image == null || frame == null || measured == null
                || !new Rect(0, 0, image.getWidth(), image.getHeight())
                .contains(frame) || frame.width() < 100) return false;
        List<Point> top = new ArrayList<>();
        // Flowers are grouped by y within 2% of frame height. The first group of exactly three
        // ends the search; any other group is discarded.
        for (Point flower : flowers) {
            if (!top.isEmpty()
                    && Math.abs(flower.y - top.get(0).y) >= frame.height() * .02) {
                if (top.size() == 3) break;
                top.clear();
            }
            top.add(flower);
        }
        // The first visible row must hold exactly three flowers in the column slots.
        if (top.size() != 3) return false;
        top.sort(Comparator.comparingInt(flower -> flower.x));
        for (int i = 0; i < 3; i++) {
            // Offset inside its own third of the frame. For example, x=850 in a 900 px frame for
            // i=2 gives 0.944−0.667=0.278, which passes.
            double offset = (float) (top.get(i).x - frame.left) / frame.width() - i / 3f;
            if (offset < .22 || offset > .325) return false;
        }
        // Sampling every width/500 px, never less than 1.
        int stride = Math.max(1, frame.width() / 500);
        // The scan runs from 3.5% to 12% of frame height below the measured bottom.
        int firstEdge = measured.bottom + Math.round(frame.height() * .035f);
        int finalEdge = Math.min(frame.bottom - 1,
                measured.bottom + Math.round(frame.height() * .120f));
        for (int row = firstEdge; row < finalEdge; row += stride) {
            int band = Math.max(2, Math.round(frame.width() * .004f));
            // Rows within 10% of frame height above the first flowers are skipped.
            if (row >= top.get(0).y - frame.height() * .10) continue;
            // The rows just above must be white.
            if (!whiteRow(image, frame, row - band * 2)
                    || !whiteRow(image, frame, row - band * 3)) continue;
            // All three columns must show a clipped capsule.
            boolean orange = true;
            for (int slot = 0; slot < 3 && orange; slot++) {
                orange = clippedCapsule(image, frame, row, slot, stride);
            }
            if (orange) return true;
            // Otherwise fall back to the text labels of a hidden row.
            if (whiteRow(image, frame, Math.min(frame.bottom - 1,
                    row + Math.round(frame.width() * .04f)))) continue;
            if (hiddenRow(frame, row, flowers, fallbackLines)) return true;
        }
        return false;
    }

    /** Infers a hidden row from the spacing of two visible rows and its flower labels. */
    static boolean hiddenRow(Rect frame, int row, List<Point> measuredFlowers,
                             List<CoinVision.Line> fallbackLines) {
        // Group the first two rows of flowers by their y position.
        List<Point> top = new ArrayList<>(), bottom = new ArrayList<>();
        for (Point flower : measuredFlowers) {
            // A flower matching neither group, such as a third row, is ignored.
            if (top.isEmpty()
                    || Math.abs(flower.y - top.get(0).y) < frame.height() * .02) {
                top.add(flower);
            } else if (bottom.isEmpty()
                    || Math.abs(flower.y - bottom.get(0).y) < frame.height() * .02) {
                bottom.add(flower);
            }
        }
        if (top.size() != 3 || bottom.size() != 3) return false;
        top.sort(Comparator.comparingInt(flower -> flower.x));
        bottom.sort(Comparator.comparingInt(flower -> flower.x));
        float pitch = 0;
        for (int i = 0; i < 3; i++) {
            double offset = (float) (bottom.get(i).x - frame.left) / frame.width()
                    - i / 3f;
            if (offset < .22 || offset > .325
                    || Math.abs(top.get(i).x - bottom.get(i).x)
                    > frame.width() * .025) return false;
            pitch += bottom.get(i).y - top.get(i).y;
        }
        pitch /= 3f;
        // Pitch must be 12–30% of height. The projected hidden row must lie between 8% above and
        // 1.2% below the divider.
        if (pitch < frame.height() * .12 || pitch > frame.height() * .30
                || top.get(0).y - pitch > row + frame.height() * .012
                || top.get(0).y - pitch < row - frame.height() * .08) return false;
        List<CoinVision.Line> hidden = new ArrayList<>();
        for (CoinVision.Line line : fallbackLines) {
            // Labels must sit below the divider, centred 3.5–8.5% of height under the projected
            // hidden row.
            if (VisionAdapter.flowerLabel(line.text) && frame.contains(line.box)
                    && line.box.top > row + frame.height() * .012
                    && line.box.centerY() > top.get(0).y - pitch + frame.height() * .035
                    && line.box.centerY() < top.get(0).y - pitch + frame.height() * .085) {
                hidden.add(line);
            }
        }
        for (CoinVision.Line label : hidden) {
            Set<Integer> columns = new HashSet<>();
            for (CoinVision.Line peer : hidden) {
                if (Math.abs(peer.box.centerY() - label.box.centerY())
                        >= frame.height() * .02) continue;
                // A label is expected about 10.5% of the width left of its flower, within 9%.
                int column = (peer.box.centerX() - frame.left) * 3 / frame.width();
                if (column < 0 || column >= 3
                        || Math.abs(peer.box.centerX() - (top.get(column).x
                        - frame.width() * .105)) >= frame.width() * .09) continue;
                columns.add(column);
            }
            // Labels in two columns on one line are enough.
            if (columns.size() >= 2) return true;
        }
        return false;
    }

    static boolean whiteRow(Bitmap image, Rect frame, int y) {
        // Rows above the frame never count as white.
        if (y < frame.top) return false;
        int white = 0;
        // 31 samples at 1/32 steps; up to two may miss.
        for (int i = 1; i <= 31; i++) {
            int color = image.getPixel(frame.left + frame.width() * i / 32, y);
            if (Color.red(color) > 245 && Color.green(color) > 245
                    && Color.blue(color) > 245) white++;
        }
        return white >= 29;
    }

    static boolean clippedCapsule(Bitmap image, Rect frame, int divider,
                                  int column, int stride) {
        // Each column window spans 19%–33% of the width within its third.
        int from = frame.left + Math.round(frame.width()
                * (.19f + column / 3f));
        int to = frame.left + Math.round(frame.width()
                * (.33f + column / 3f));
        int below = Math.min(frame.bottom, divider + Math.round(frame.width() * .035f));
        int minX = to, maxX = from, minY = below,
                maxY = divider, mass = 0;
        // Bounding box of the orange pixels below the row.
        for (int y = divider; y < below; y += stride) for (int x = from; x < to;
                                                           x += stride) {
            if (PetalSlotReader.orange(image.getPixel(x, y))) {
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                mass++;
            }
        }
        int width = maxX - minX + stride, height = maxY - minY + stride;
        // The orange box must be 3.5–8% of frame width wide, at least 0.9% of width tall and no
        // taller than 1.1 times its width. It must start within 3 strides or 1.2% of width of the
        // divider, and be at least 40% filled, with mass*stride² as the area.
        if (width < frame.width() * .035 || width > frame.width() * .08
                || height < frame.width() * .009 || height > width * 1.1
                || minY - divider > Math.max(stride * 3,
                frame.width() * .012)
                || mass * stride * stride < width * height * .4) return false;
        // White pixels must sit left of the orange capsule.
        int whiteProbes = 0;
        // Six probes: 18, 32 and 46% of the capsule width to its left, at 20% and 75% of its
        // height. Three must be white.
        for (float down : new float[]{.20f, .75f}) for (float inward
                : new float[]{.18f, .32f, .46f}) {
            int x = minX - Math.round(width * inward), y = minY + Math.round(height * down);
            if (frame.contains(x, y) && PetalSlotReader.white(image.getPixel(x, y))) whiteProbes++;
        }
        return whiteProbes >= 3;
    }
}
