package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Callers must pass a card that lies inside the bitmap. card.contains keeps samples within the
 * card only, and getPixel throws for points outside the bitmap.
 */
final class BottleCardEdge {
    static int bottomScanEnd(Rect card, Rect label) {
        return label.bottom + (int) (card.height() * 0.05f);
    }

    /**
     * This is the last row bottom() reads: the scan end plus its inside margin. For a 500x300 card
     * with label.bottom 100, the scan end is 115, the margin is max(2, 4) = 4, and the limit is
     * 119.
     */
    static int bottomPixelLimit(Rect card, Rect label) {
        return bottomScanEnd(card, label)
                + Math.max(2, Math.round(card.width() * 0.008f));
    }

    static boolean matches(Bitmap bitmap, Rect card, Rect label) {
        return side(bitmap, card, label, -1) && side(bitmap, card, label, 1)
                && bottom(bitmap, card, label);
    }

    static boolean searchMatches(Bitmap bitmap, Rect card, Rect label) {
        // This fallback needs all four side offsets to hit, but lets the bottom pass on three
        // adjacent samples.
        return matches(bitmap, card, label) || (side(bitmap, card, label, -1, 4)
                && side(bitmap, card, label, 1, 4)
                && bottom(bitmap, card, label, true));
    }

    static boolean pendingSearchMatches(Bitmap bitmap, Rect card, Rect label) {
        // The second fallback samples each side at five heights, all above label.top, and needs
        // all five.
        return searchMatches(bitmap, card, label) || (side(bitmap, card, label, -1, 5,
                new float[]{-0.140f, -0.115f, -0.090f, -0.065f, -0.040f})
                && side(bitmap, card, label, 1, 5,
                new float[]{-0.140f, -0.115f, -0.090f, -0.065f, -0.040f})
                && bottom(bitmap, card, label, true));
    }

    static boolean inventoryMatches(Bitmap bitmap, Rect card, Rect label) {
        if (matches(bitmap, card, label)) {
            return true;
        }
        // The relaxed checks apply only when the label centre is in the card's left third and the
        // bottom scan reaches within 12% of the card bottom.
        return label.centerX() < card.left + card.width() / 3
                && bottomScanEnd(card, label) >= card.bottom
                - Math.round(card.height() * 0.120f)
                && pendingSearchMatches(bitmap, card, label);
    }

    private static boolean bottom(Bitmap bitmap, Rect card, Rect label) {
        return bottom(bitmap, card, label, false);
    }

    private static boolean bottom(Bitmap bitmap, Rect card, Rect label, boolean tolerant) {
        // The row step grows by one pixel per 600 px of card width.
        int step = Math.max(1, card.width() / 600);
        int inside = Math.max(2, Math.round(card.width() * 0.008f));
        int start = label.bottom + Math.round(card.height() * 0.010f);
        for (int y = start; y <= bottomScanEnd(card, label); y += step) {
            int strong = 0;
            int strongMask = 0;
            int bit = 0;
            for (float offset : new float[]{-0.080f, -0.040f, 0, .04f, .08f}) {
                int x = label.centerX() + Math.round(card.width() * offset);
                // The upper sample must be near white and at least 8 levels brighter than the
                // lower one. Samples falling outside the card count as misses.
                if (card.contains(x, y - inside) && card.contains(x, y + inside)) {
                    int skyPixel = bitmap.getPixel(x, y - inside);
                    int glassPixel = bitmap.getPixel(x, y + inside);
                    boolean bright = Color.red(skyPixel) >= 250
                            && Color.green(skyPixel) >= 250
                            && Color.blue(skyPixel) >= 250;
                    if (bright && light(skyPixel) - light(glassPixel) >= 8) {
                        strong++;
                        strongMask |= 1 << bit;
                    }
                }
                // bit advances even for skipped samples, so each mask bit stays tied to one sample
                // position and the adjacency test stays valid.
                bit++;
            }
            if (strong >= 4) {
                return true;
            }
            // Tolerant mode also accepts three adjacent sample points.
            if (tolerant && (((strongMask & 0b111) == 0b111)
                    || ((strongMask & 0b1110) == 0b1110)
                    || ((strongMask & 0b11100) == 0b11100))) {
                return true;
            }
        }
        return false;
    }

    private static boolean side(Bitmap bitmap, Rect card, Rect label, int direction) {
        return side(bitmap, card, label, direction, 3);
    }

    private static boolean side(Bitmap bitmap, Rect card, Rect label, int direction,
                                int needed) {
        return side(bitmap, card, label, direction, needed,
                new float[]{-0.060f, -0.025f, 0.012f, 0.027f});
    }

    private static boolean side(Bitmap bitmap, Rect card, Rect label, int direction,
                                int needed, float[] verticalOffsets) {
        int step = Math.max(1, card.width() / 600);
        int inside = Math.max(2, Math.round(card.width() * 0.012f));
        int sky = Math.max(2, Math.round(card.width() * 0.006f));
        // Insets run from 10.5% to 17% of card width from the label centre. A width of 600 gives
        // insets 63 to 102, inside 7, sky 4 and step 1.
        for (int inset = Math.round(card.width() * 0.105f);
             inset <= card.width() * 0.170f; inset += step) {
            int hits = 0;
            int x = label.centerX() + direction * inset;
            for (float offset : verticalOffsets) {
                int y = label.top + Math.round(card.height() * offset);
                int glassX = x - direction * inside;
                int skyX = x + direction * sky;
                // Points outside the card are skipped, so a label near the card edge may never
                // reach needed.
                if (!card.contains(glassX, y) || !card.contains(skyX, y)) {
                    continue;
                }
                int glass = bitmap.getPixel(glassX, y);
                int background = bitmap.getPixel(skyX, y);
                // The inner pixel must be near white and at least 8 levels brighter than the outer
                // one.
                boolean rimLight = Color.red(glass) >= 250
                        && Color.green(glass) >= 250
                        && Color.blue(glass) >= 250;
                if (rimLight && light(glass) - light(background) >= 8) {
                    hits++;
                }
            }
            if (hits >= needed) {
                return true;
            }
        }
        return false;
    }

    private static int light(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }
}
