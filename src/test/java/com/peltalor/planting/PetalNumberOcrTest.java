package com.peltalor.planting;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetalNumberOcrTest {
    @Test public void readsTheDigitsOfACrop() throws Exception {
        Bitmap image = Bitmap.createBitmap(360, 120, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(80);
        new Canvas(image).drawText("1,250", 40, 90, paint);
        PetalNumberOcr ocr = new PetalNumberOcr(RuntimeEnvironment.getApplication());
        Task<List<PetalNumberOcr.Reading>> task = ocr.read(
                List.of(new PetalDigitCrop(null, image, null, 4)), SystemClock.elapsedRealtime() + 60_000);
        // Polled: Tasks.await must not run on the test's main thread.
        while (!task.isComplete()) Thread.sleep(20);
        ocr.close();
        assertEquals(Integer.valueOf(1250), task.getResult().get(0).value);
    }
}
