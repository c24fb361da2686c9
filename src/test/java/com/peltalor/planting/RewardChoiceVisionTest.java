package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardChoiceVisionTest {
    private static VisionAdapter.Result analyze(boolean confirm, int... cards) {
        return analyze(confirm, 45, new int[]{450}, cards);
    }

    /**
     * The dimmed 選擇獎勵 dialog with grey card outlines of the given half size centred at the
     * given x on each of the rows, and optionally a teal-rimmed 確定 capsule at (270, 820).
     */
    private static VisionAdapter.Result analyze(boolean confirm, int half, int[] rows, int... cards) {
        Bitmap frame = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(30, 30, 40));
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(210, 262, 330, 278, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.rgb(210, 210, 210));
        for (int y : rows) for (int x : cards) canvas.drawRect(x - half, y - half, x + half, y + half, paint);
        List<CoinVision.Line> lines = new ArrayList<>();
        lines.add(new CoinVision.Line("選擇獎勵", new Rect(200, 250, 340, 290)));
        if (confirm) {
            paint.setStrokeWidth(4);
            paint.setColor(Color.rgb(60, 170, 160));
            canvas.drawRoundRect(new RectF(170, 790, 370, 850), 30, 30, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(174, 794, 366, 846), 26, 26, paint);
            lines.add(new CoinVision.Line("確定", new Rect(240, 808, 300, 832)));
        }
        return VisionAdapter.analyze(frame, new Rect(0, 0, 540, 960), lines, 7L);
    }

    @Test
    public void pickedCardOfThreeIsConfirmed() {
        VisionAdapter.Result picked = analyze(true, 135, 270, 405);
        assertTrue(picked.rewardConfirmation.present);
        assertEquals("selected-reward", picked.rewardConfirmation.kind);
        assertEquals("獎勵", picked.rewardConfirmation.label());
        assertEquals(new Point(270, 820), picked.rewardConfirmation.confirm);

        // Without the button nothing is picked yet: the three cards stay the choice.
        VisionAdapter.Result open = analyze(false, 135, 270, 405);
        assertFalse(open.rewardConfirmation.present);
        assertEquals(3, open.rewardChoices.length);
    }

    @Test
    public void twoCardsLeftAreChoicesOrConfirmed() {
        VisionAdapter.Result two = analyze(false, 135, 405);
        assertTrue(two.rewardSelection);
        assertFalse(two.rewardConfirmation.present);
        assertEquals(new Point(135, 450), two.rewardChoices[0]);
        assertEquals(new Point(405, 450), two.rewardChoices[1]);

        VisionAdapter.Result picked = analyze(true, 135, 405);
        assertTrue(picked.rewardConfirmation.present);
        assertEquals("selected-reward", picked.rewardConfirmation.kind);
        assertEquals(new Point(270, 820), picked.rewardConfirmation.confirm);

        // More than twenty grey squares are no row of cards: the dialog stays without choices.
        VisionAdapter.Result grid = analyze(false, 40, new int[]{375, 470, 565, 660, 755},
                75, 170, 265, 360, 455);
        assertTrue(grid.rewardSelection);
        assertNull(grid.rewardChoices);
    }
}
