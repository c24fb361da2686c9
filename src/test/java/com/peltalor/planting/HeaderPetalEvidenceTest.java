package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The header count, on a Result built as PendingSearchPanelRecovery builds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeaderPetalEvidenceTest {
    @Test
    public void oneCountOnTheWhiteHeaderAboveTheAnchor() {
        Bitmap frame = Bitmap.createBitmap(540, 1200, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        VisionAdapter.Result result = new VisionAdapter.Result();
        result.panel = new CoinVision.Read();
        result.panel.viewport = new Rect(0, 0, 540, 1200);
        result.panel.recoveryAnchor = new Rect(100, 400, 440, 430);
        result.panel.control = new Point(200, 330);
        result.panel.frame.stopped = true;
        CoinVision.Line count = new CoinVision.Line("1,234", new Rect(40, 330, 100, 350));
        CoinVision.Line below = new CoinVision.Line("56", new Rect(40, 500, 70, 520));
        assertEquals(Integer.valueOf(1234),
                HeaderPetalEvidence.read(frame, result, List.of(count, below)).count);
        // No count in the header, or two different ones, give none.
        assertNull(HeaderPetalEvidence.read(frame, result, List.of(below)));
        assertNull(HeaderPetalEvidence.read(frame, result, List.of(count,
                new CoinVision.Line("1235", new Rect(300, 330, 360, 350)))));
    }
}
