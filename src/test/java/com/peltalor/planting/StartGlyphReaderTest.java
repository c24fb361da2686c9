package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGlyphReaderTest {
    /** A white panel with a green disc at (138, 340) above the caption, holding the given glyph. */
    private static CoinVision.Read refine(Path glyph) {
        Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(70, 190, 90));
        canvas.drawCircle(138, 340, 20, paint);
        paint.setColor(Color.WHITE);
        canvas.drawPath(glyph, paint);
        CoinVision.Read read = new CoinVision.Read();
        read.viewport = new Rect(0, 0, 360, 640);
        read.caption = new Rect(60, 400, 300, 420);
        CoinVision.refineStart(frame, read);
        return read;
    }

    @Test
    public void playTriangleMarksStoppedPanelAndSquareDoesNot() {
        Path play = new Path();
        play.moveTo(130, 328); play.lineTo(152, 340); play.lineTo(130, 352); play.close();
        CoinVision.Read started = refine(play);
        // The grid step is 2 px, so the centre is found to within 2 px.
        assertTrue(Math.abs(started.control.x - 138) <= 2 && Math.abs(started.control.y - 340) <= 2);
        assertTrue(started.frame.stopped && started.frame.panel);
        assertEquals("依當張白色面板與綠色播放鈕確認開始", started.note);

        Path stop = new Path();
        stop.addRect(129, 331, 147, 349, Path.Direction.CW);
        CoinVision.Read square = refine(stop);
        assertNull(square.control);
        assertFalse(square.frame.panel);
        assertEquals("已找到種花字幕；開始鈕圓框／播放符號尚未確認", square.note);
    }
}
