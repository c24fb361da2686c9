package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationVisionTest {
    @Test
    public void itemNoticeOverUndimmedGameIsClosedByItsButton() {
        // A white card over a green map, not dimmed, with a teal-rimmed 確定 capsule.
        Bitmap frame = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(150, 190, 150));
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(40, 300, 500, 640, paint);
        paint.setColor(Color.rgb(60, 170, 160));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRoundRect(new RectF(170, 550, 370, 610), 30, 30, paint);
        Rect roi = new Rect(0, 0, 540, 960);
        CoinVision.Line button = new CoinVision.Line("確定", new Rect(240, 568, 300, 592));

        PopupVision.Read notice = PopupVision.analyze(frame, roi, List.of(
                new CoinVision.Line("道具的效果已結束", new Rect(120, 380, 420, 410)), button));
        assertEquals("item", notice.kind);
        assertEquals("確定", notice.label);
        assertEquals(new Point(270, 580), notice.action);

        // The same card without item wording is no notice, and undimmed it is no popup either.
        PopupVision.Read other = PopupVision.analyze(frame, roi, List.of(
                new CoinVision.Line("今天天氣很好", new Rect(120, 380, 420, 410)), button));
        assertEquals("", other.kind);
        assertNull(other.card);
    }
}
