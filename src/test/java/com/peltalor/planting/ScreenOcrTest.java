package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenOcrTest {
    /** A light map frame with the planted total 1,234 over its label. */
    static Bitmap plantedTotal() {
        Bitmap frame = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(240, 246, 230));
        canvas.drawText("1,234", 450, 1240, text(64));
        canvas.drawText("種植的花朵總數", 400, 1300, text(40));
        return frame;
    }

    static Paint text(float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(size);
        return paint;
    }

    @Test public void framesLinesGiveThePlantedTotal() {
        Bitmap frame = plantedTotal();
        Canvas canvas = new Canvas(frame);
        Paint paint = text(40);
        // Two labels side by side, which Tesseract reads as one line.
        canvas.drawText("白色玫瑰", 60, 1500, paint);
        canvas.drawText("黃色向日葵", 400, 1500, paint);
        ScreenOcr ocr = new ScreenOcr(RuntimeEnvironment.getApplication());
        List<CoinVision.Line> lines = ocr.read(frame);
        ocr.close();
        List<String> texts = new ArrayList<>();
        for (CoinVision.Line line : lines) texts.add(line.text);
        assertTrue(texts.toString(), texts.contains("白色玫瑰") && texts.contains("黃色向日葵"));
        assertEquals(1234, VisionAdapter.analyze(frame, new Rect(0, 0, 1080, 2400), lines, 1).total);
        assertTrue(ocr.read(frame).isEmpty());
    }
}
