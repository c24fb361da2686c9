package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Badge evidence and zero badges of label-read bottles, through VisionAdapter.inventory. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetalLabelEvidenceTest {
    static final Rect VIEW = new Rect(0, 0, 540, 1200);
    static final Paint INK = new Paint();

    /** A white stopped panel with three labels; above each, a badge drawn by the caller. */
    static Bitmap panel() {
        Bitmap frame = Bitmap.createBitmap(540, 1200, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        INK.setColor(Color.rgb(70, 70, 70));
        return frame;
    }

    /** A rectangular ring 10 x 14 at x, with a bar across its middle when eight is set. */
    static void ring(Canvas canvas, int x, boolean eight) {
        canvas.drawRect(x, 531, x + 10, 545, INK);
        canvas.drawRect(x + 3, 534, x + 7, 542, new Paint() {{ setColor(Color.WHITE); }});
        if (eight) canvas.drawRect(x, 537, x + 10, 539, INK);
    }

    static VisionAdapter.Result inventory(Bitmap frame, CoinVision.Line... counts) {
        VisionAdapter.Result result = new VisionAdapter.Result();
        result.panel = new CoinVision.Read();
        result.panel.viewport = new Rect(VIEW);
        result.panel.caption = new Rect(100, 200, 440, 230);
        result.panel.control = new Point(200, 150);
        result.panel.frame.panel = true;
        result.panel.frame.stopped = true;
        List<CoinVision.Line> lines = new ArrayList<>(List.of(counts));
        lines.add(new CoinVision.Line("紅色玫瑰", new Rect(40, 600, 140, 625)));
        lines.add(new CoinVision.Line("白色玫瑰", new Rect(220, 600, 320, 625)));
        lines.add(new CoinVision.Line("藍色玫瑰", new Rect(400, 600, 500, 625)));
        VisionAdapter.inventory(frame, VIEW, lines, result);
        assertEquals(3, result.bottles.size());
        return result;
    }

    static CoinVision.Line first(String text) {
        return new CoinVision.Line(text, new Rect(93, 529, 114, 547));
    }

    @Test
    public void zeroBadgeCountsAndOtherGlyphsDoNot() {
        Bitmap frame = panel();
        Canvas canvas = new Canvas(frame);
        // "12" over the first label, a 0 over the second and an 8 over the third.
        canvas.drawRect(96, 531, 100, 545, INK);
        canvas.drawRect(106, 531, 110, 545, INK);
        ring(canvas, 279, false);
        ring(canvas, 459, true);
        VisionAdapter.Result result = inventory(frame, first("12"));
        VisionAdapter.Bottle twelve = result.bottles.get(0), zero = result.bottles.get(1),
                eight = result.bottles.get(2);
        assertEquals(Integer.valueOf(12), twelve.count);
        assertEquals(new Rect(96, 531, 110, 545), twelve.capsuleInk);
        assertEquals(new Rect(80, 521, 126, 555), twelve.numberRegion);
        assertNull(SelectedBottleEvidence.quantityProblem(twelve, VIEW));
        assertEquals(Integer.valueOf(0), zero.count);
        assertNull(SelectedBottleEvidence.quantityProblem(zero, VIEW));
        // The 8 gets its badge evidence but no count.
        assertEquals(1, eight.numberGlyphs);
        assertNull(eight.count);
        // Three digits read over two glyphs drop the count.
        assertNull(inventory(frame, first("125")).bottles.get(0).count);
    }

    @Test
    public void contradictedZeroAndCountWithoutInkGetNoEvidence() {
        Bitmap frame = panel();
        ring(new Canvas(frame), 279, false);
        VisionAdapter.Result result = inventory(frame, first("7"),
                new CoinVision.Line("0", new Rect(276, 529, 292, 547)),
                new CoinVision.Line("6", new Rect(278, 530, 291, 546)));
        assertNull(result.bottles.get(0).badge);
        assertEquals(Integer.valueOf(7), result.bottles.get(0).count);
        assertEquals(1, result.bottles.get(1).numberGlyphs);
        assertNull(result.bottles.get(1).count);
    }

    @Test
    public void badgeReaderTakesPixelZeroUnlessTheSheetReadsOtherText() {
        Bitmap frame = panel();
        ring(new Canvas(frame), 279, false);
        ring(new Canvas(frame), 459, true);
        VisionAdapter.Result result = new VisionAdapter.Result();
        result.panel = new CoinVision.Read();
        result.panel.viewport = new Rect(VIEW);
        result.panel.caption = new Rect(100, 200, 440, 230);
        result.inventoryVisible = true;
        for (int x : new int[] {279, 459}) {
            VisionAdapter.Bottle bottle = new VisionAdapter.Bottle("花", null, new Point(x, 500),
                    new Rect(x - 50, 600, x + 50, 625));
            bottle.badge = new Point(x + 5, 538);
            bottle.numberRegion = new Rect(x - 11, 521, x + 21, 555);
            result.visibleBottles.add(bottle);
        }
        try (PetalBadgeReader reader = PetalBadgeReader.create(frame, VIEW, result)) {
            assertEquals(1, reader.pixelZeros.size());
            reader.apply(result, List.of());
            assertEquals(Integer.valueOf(0), result.visibleBottles.get(0).count);
            assertNull(result.visibleBottles.get(1).count);
            result.visibleBottles.get(0).count = null;
            reader.apply(result, List.of(new CoinVision.Line("8", reader.tiles.get(1).target)));
            assertNull(result.visibleBottles.get(0).count);
        }
    }
}
