package com.peltalor.planting;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepGateTest {
    @Test
    public void homeReadsTheNumberBesideTheStepsLabel() {
        Bitmap frame = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(150, 190, 150));
        Rect screen = new Rect(0, 0, 540, 960);
        CoinVision.Line shop = new CoinVision.Line("商店", new Rect(400, 400, 460, 430));
        CoinVision.Line steps = new CoinVision.Line("12,345", new Rect(120, 100, 220, 124));

        QuickRefresh.Read home = QuickRefresh.read(frame, screen, List.of(shop,
                new CoinVision.Line("步數", new Rect(40, 100, 100, 124)), steps), true);
        assertEquals(QuickRefresh.Page.HOME, home.page);
        assertEquals(12345, home.steps);

        // A number with no 步數 label beside it is not a step count.
        assertEquals(-1, QuickRefresh.read(frame, screen, List.of(shop, steps), true).steps);
    }
}
