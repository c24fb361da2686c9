package com.peltalor.planting;

import android.graphics.Point;
import android.graphics.Rect;

/** Places a floating view so that it stays clear of a protected area. */
final class HudAvoidance {
    static Rect protectedArea(Point from, Point to, int halfDiagonal) {
        // The + 1 keeps the far pixels inside, because Rect right and bottom are exclusive. From
        // (10, 20), to (30, 5) and halfDiagonal 4 give (6, 1, 35, 25).
        return new Rect(
                Math.min(from.x, to.x) - halfDiagonal,
                Math.min(from.y, to.y) - halfDiagonal,
                Math.max(from.x, to.x) + halfDiagonal + 1,
                Math.max(from.y, to.y) + halfDiagonal + 1);
    }

    /** Nearest candidate top-left position inside field at which floating avoids
     *  protectedArea, or null if none fits. */
    static Point destination(Rect field, Rect floating, Rect protectedArea) {
        if (floating.width() <= 0 || floating.height() <= 0
                || floating.width() > field.width() || floating.height() > field.height()) return null;
        // There are 25 candidates from 5 x and 5 y values. The current position comes first, so it
        // wins at distance 0 when already clear.
        int[] x = {floating.left, field.left, field.right - floating.width(),
                protectedArea.left - floating.width(), protectedArea.right};
        int[] y = {floating.top, field.top, field.bottom - floating.height(),
                protectedArea.top - floating.height(), protectedArea.bottom};
        Point best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int xx : x) for (int yy : y) {
            // Clamp the candidate into the field and skip it if it overlaps the protected area.
            int ex = Math.max(field.left, Math.min(field.right - floating.width(), xx));
            int ey = Math.max(field.top, Math.min(field.bottom - floating.height(), yy));
            Rect candidate = new Rect(ex, ey, ex + floating.width(), ey + floating.height());
            // Rect.intersects ignores shared edges, so a view touching the protected area is
            // accepted.
            if (Rect.intersects(candidate, protectedArea)) continue;
            long dx = (long) ex - floating.left, dy = (long) ey - floating.top;
            long distance = dx * dx + dy * dy;
            // Strict < keeps the earliest candidate among equal distances. Long math keeps the
            // squares from overflowing.
            if (distance < bestDistance) { bestDistance = distance; best = new Point(ex, ey); }
        }
        return best;
    }
}
