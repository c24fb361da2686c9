package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Locale;

/** Samples a frame on a grid for its mean brightness and dark and transparent shares. */
final class FrameBrightness {
    final float mean;
    final float darkShare;
    final float transparentShare;

    /**
     * transparentShare is left at 0.
     */
    FrameBrightness(float mean, float darkShare) {
        this(mean, darkShare, 0);
    }

    FrameBrightness(float mean, float darkShare, float transparentShare) {
        this.mean = mean;
        this.darkShare = darkShare;
        this.transparentShare = transparentShare;
    }

    static FrameBrightness of(Bitmap screen, Rect frame) {
        long sum = 0;
        int dark = 0;
        int transparent = 0;
        int samples = 0;
        // A 36 by 64 grid gives 2304 samples at cell centres. Samples outside the bitmap are
        // skipped.
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 36; x++) {
                int ix = frame.left + (int) ((x + 0.5f) * frame.width() / 36);
                int iy = frame.top + (int) ((y + 0.5f) * frame.height() / 64);
                if (ix < 0 || iy < 0 || ix >= screen.getWidth() || iy >= screen.getHeight()) continue;
                int colour = screen.getPixel(ix, iy);
                // Integer luma with weights 0.299, 0.587 and 0.114, so pure red gives 76.
                int luminance = (Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114) / 1000;
                sum += luminance;
                if (luminance < 24) dark++;
                if (Color.alpha(colour) == 0) transparent++;
                samples++;
            }
        // With no sample on screen the frame reports mean 0 and all dark, which blank() treats as
        // blank.
        if (samples == 0) return new FrameBrightness(0, 1);
        return new FrameBrightness(sum / (float) samples, dark / (float) samples,
                transparent / (float) samples);
    }

    boolean blank() {
        // Blank only when almost every sample is dark and the mean is low.
        return darkShare >= .92f && mean < 20;
    }

    /**
     * The transparent share is shown only when above zero.
     */
    String text() {
        return String.format(Locale.ROOT, "平均亮度=%.0f，暗點=%.0f%%",
                mean, darkShare * 100)
                + (transparentShare > 0
                ? String.format(Locale.ROOT, "，透明=%.0f%%", transparentShare * 100)
                : "");
    }
}
