package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class AnnouncementVision {
    /**
     * Both green and blue must be high while red trails the smaller of them by more than 35. For
     * example, (60,200,210) passes and (180,200,210) does not.
     */
    static boolean cyan(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return g > 130 && b > 135 && r < 190 && Math.min(g, b) - r > 35;
    }

    // Scans the region row by row for wide cyan bands with a white edge above them
    // and returns their padded bounds.
    static List<Rect> regions(Bitmap bitmap, Rect region) {
        List<Rect> out = new ArrayList<>();
        // A region not fully inside the bitmap gives an empty list instead of reading out of
        // range.
        if (!new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()).contains(region)) return out;
        // At most about 600 rows and 160 columns are sampled. A 1080×2400 region uses vStep 4 and
        // hStep 6.
        int vStep = Math.max(1, region.height() / 600);
        int hStep = Math.max(1, region.width() / 160);
        int runTop = -1, runBottom = -1, left = region.right, right = region.left;
        for (int y = region.top; y <= region.bottom; y += Math.max(1, Math.min(vStep, region.bottom - y))) {
            int localLeft = region.right, localRight = region.left, samples = 0, hits = 0;
            // The last step is shortened to land on region.bottom, whose row leaves samples at 0,
            // so a band still open there is closed on the final pass.
            if (y < region.bottom) {
                // The outer twelfth of the width on each side is ignored.
                for (int x = region.left + region.width() / 12;
                     x < region.right - region.width() / 12; x += hStep) {
                    samples++;
                    if (cyan(bitmap.getPixel(x, y))) {
                        hits++;
                        localLeft = Math.min(localLeft, x);
                        localRight = Math.max(localRight, x);
                    }
                }
            }
            // A row belongs to a band when more than 62% of its samples are cyan.
            if (samples > 0 && hits > samples * 0.62) {
                // Non-cyan rows inside a band are tolerated while the gap stays within 4% of the
                // region width.
                if (runTop < 0) runTop = y;
                left = Math.min(left, localLeft);
                right = Math.max(right, localRight);
                runBottom = y;
            } else if (runTop >= 0 && (y - runBottom > region.width() * 0.04D || y >= region.bottom)) {
                // Keep bands whose height is between 12% and 50% of the region width.
                double h = runBottom - runTop + vStep;
                if (h > region.width() * 0.12D && h < region.width() * 0.5D) {
                    // The white edge is probed 2.5% of the width above the band at five points,
                    // and at least four must be white.
                    int topY = runTop - Math.round(region.width() * 0.025F);
                    int whiteEdge = 0;
                    if (topY >= region.top) {
                        for (float fraction : new float[]{0.12F, 0.3F, 0.5F, 0.7F, 0.88F}) {
                            if (PetalSlotReader.white(bitmap.getPixel(
                                region.left + Math.round(region.width() * fraction), topY))) {
                                whiteEdge++;
                            }
                        }
                    }
                    if (whiteEdge >= 4) {
                        // The band is padded by 7% of the width sideways and two steps vertically,
                        // then clamped to the region.
                        int pad = Math.round(region.width() * 0.07F);
                        out.add(new Rect(
                            Math.max(region.left, left - pad), Math.max(region.top, runTop - vStep * 2),
                            Math.min(region.right, right + pad), Math.min(region.bottom, runBottom + vStep * 2)));
                    }
                }
                // Resets after every closed band, whether it was kept or not.
                left = region.right;
                right = region.left;
                runTop = -1;
            }
        }
        return out;
    }
}
