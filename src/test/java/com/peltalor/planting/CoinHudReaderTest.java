package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoinHudReaderTest {
    static final int GOLD = Color.rgb(250, 190, 40);
    static final Rect VIEW = new Rect(0, 0, 540, 960);
    static final CoinVision.Line HEADER = new CoinVision.Line("目前的獲得數量", new Rect(300, 100, 420, 124));

    static void fill(Bitmap bitmap, int color, Rect... boxes) {
        Paint paint = new Paint();
        paint.setColor(color);
        for (Rect box : boxes) new Canvas(bitmap).drawRect(box, paint);
    }

    /** A light map; with hud set, the white counter banner with a gold coin and a gold "12". */
    static Bitmap frame(boolean hud, boolean sheet) {
        Bitmap bitmap = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(196, 222, 184));
        if (sheet) fill(bitmap, Color.WHITE, new Rect(0, 560, 540, 960));
        if (hud) {
            fill(bitmap, Color.WHITE, new Rect(290, 88, 536, 136));
            fill(bitmap, GOLD, new Rect(430, 100, 452, 124), new Rect(476, 101, 482, 123),
                    new Rect(490, 101, 504, 105), new Rect(498, 105, 504, 111), new Rect(490, 111, 504, 115),
                    new Rect(490, 115, 496, 119), new Rect(490, 119, 504, 123));
        }
        return bitmap;
    }

    static VisionAdapter.Result analyze(Bitmap frame, CoinVision.Line... lines) {
        return VisionAdapter.analyze(frame, VIEW, List.of(lines), 1000L);
    }

    @Test
    public void goldCounterRowGivesTheCoinsAndTheBannerWithoutItsNumber() {
        CoinVision.Line number = new CoinVision.Line("12", new Rect(474, 100, 506, 124));
        PlantingPolicy.Frame read = analyze(frame(true, false), HEADER, number).panel.frame;
        assertEquals(12, read.coins);
        assertTrue(read.coinHud);
        // A header line read on through the coin and the count ends where their gold begins.
        read = analyze(frame(true, false), new CoinVision.Line("目前的獲得數量©12", new Rect(300, 100, 506, 124)), number).panel.frame;
        assertEquals(12, read.coins);
        read = analyze(frame(true, false), HEADER).panel.frame;
        assertEquals(-1, read.coins);
        assertTrue(read.coinHud);
        // The same words over a map with no gold are no counter.
        read = analyze(frame(false, false), HEADER, number).panel.frame;
        assertEquals(-1, read.coins);
        assertFalse(read.coinHud);
    }

    @Test
    public void whiteLowerHalfIsTheSheet() {
        assertTrue(analyze(frame(false, true)).sheetVisible);
        assertFalse(analyze(frame(false, false)).sheetVisible);
    }
}
