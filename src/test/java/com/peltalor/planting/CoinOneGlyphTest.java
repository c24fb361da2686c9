package com.peltalor.planting;

import static com.peltalor.planting.CoinHudReaderTest.GOLD;
import static com.peltalor.planting.CoinHudReaderTest.HEADER;
import static com.peltalor.planting.CoinHudReaderTest.VIEW;
import static com.peltalor.planting.CoinHudReaderTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoinOneGlyphTest {
    /** A white counter row right of the header; coin adds the gold coin, then the gold glyph boxes. */
    static Bitmap row(boolean coin, Rect... glyph) {
        Bitmap bitmap = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (coin) fill(bitmap, GOLD, new Rect(430, 100, 452, 124));
        fill(bitmap, GOLD, glyph);
        return bitmap;
    }

    static final Rect[] ONE = {new Rect(470, 101, 476, 123), new Rect(465, 101, 470, 106)};
    static final Rect[] FOUR = {new Rect(472, 101, 476, 123), new Rect(462, 114, 480, 117), new Rect(462, 101, 465, 114)};

    static int read(Bitmap screen, PlantingPolicy.Frame frame, List<CoinVision.Line> full, String crisp, Rect box) {
        CoinHudReader.Crop crop = new CoinHudReader.Crop(screen, VIEW);
        try (CoinDigitReader reader = CoinDigitReader.create(crop, VIEW, List.of(HEADER), 1f)) {
            List<CoinVision.Line> tiles = new ArrayList<>();
            // The contrast sheet's OCR reads crisp over box in both tiles.
            if (crisp != null) for (Rect tile : reader.tiles) tiles.add(new CoinVision.Line(crisp, new Rect(
                    tile.left + (box.left - reader.source.left) * tile.width() / reader.source.width(),
                    tile.top + (box.top - reader.source.top) * tile.height() / reader.source.height(),
                    tile.left + (box.right - reader.source.left) * tile.width() / reader.source.width(),
                    tile.top + (box.bottom - reader.source.top) * tile.height() / reader.source.height())));
            return reader.apply(screen, VIEW, full, tiles, frame);
        }
    }

    @Test
    public void loneGoldOneIsReadAsOneAndOtherGlyphsAreNot() {
        PlantingPolicy.Frame frame = new PlantingPolicy.Frame();
        assertEquals(1, read(row(true, ONE), frame, List.of(HEADER), null, null));
        assertTrue(frame.coinGlyphVerified);
        assertEquals(-1, read(row(true, FOUR), frame, List.of(HEADER), null, null));
        assertFalse(frame.coinGlyphVerified);
    }

    @Test
    public void aNumberReadTwiceInOnePlaceIsOneReadingButTwoNumbersConflict() {
        CoinVision.Line one = new CoinVision.Line("1", new Rect(462, 100, 480, 125));
        PlantingPolicy.Frame frame = new PlantingPolicy.Frame();
        assertEquals(1, read(row(true, ONE), frame, List.of(HEADER, one,
                new CoinVision.Line("1", new Rect(463, 101, 479, 124))), null, null));
        assertFalse(frame.coinConflict);
        assertEquals(-1, read(row(true, ONE), frame, List.of(HEADER, one,
                new CoinVision.Line("7", new Rect(463, 101, 479, 124))), null, null));
        assertTrue(frame.coinConflict);
    }

    @Test
    public void tileDigitsCountOnlyOverGoldDigitsOfTheScreen() {
        // Without the coin there is no glyph isolation, so both tiles are read through readVisual.
        Rect box = new Rect(474, 100, 506, 124);
        PlantingPolicy.Frame frame = new PlantingPolicy.Frame();
        assertEquals(12, read(row(false, new Rect(476, 101, 482, 123), new Rect(490, 101, 504, 123)),
                frame, List.of(HEADER), "12", box));
        assertEquals(-1, read(row(false), frame, List.of(HEADER), "12", box));
    }
}
