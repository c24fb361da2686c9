package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantServiceTest {
    AssistantService service;

    @Before
    public void connect() throws IOException {
        GameScreen.show(png(Color.rgb(90, 160, 90)));
        service = Robolectric.buildService(AssistantService.class).create().get();
        service.onServiceConnected();
    }

    @After
    public void reset() {
        service.end("測試結束");
        AssistantService.instance = null;
        AssistantService.status = "";
        AssistantService.frames = AssistantService::screenshot;
    }

    static File png(int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = File.createTempFile("frame", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static View find(View view, String text) {
        if (text.equals(view.getContentDescription())
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void pauseEndAndResumeFromTheMainScreenAndTheHud() {
        service.begin(RunConfig.continuous(500));
        idle();
        assertNotNull(service.hud);
        find(service.hud, "暫停").performClick();
        assertTrue(service.paused);
        assertTrue(AssistantService.status.startsWith("已由使用者暫停"));
        find(service.hud, "繼續").performClick();
        assertFalse(service.paused);
        assertEquals("等待皮克敏在前景，不會點擊其他 APP", AssistantService.status);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = activity.getWindow().getDecorView();
        find(page, "暫停助手").performClick();
        assertTrue(service.paused);
        find(page, "繼續原流程").performClick();
        assertFalse(service.paused);
        find(page, "結束助手").performClick();
        idle();
        assertNull(service.policy);
        assertNull(service.hud);
        assertEquals("已由使用者結束", AssistantService.status);
    }

    @Test
    public void logLinesShowInTheRecentRunLog() {
        AssistantService.log(service, "測試紀錄一");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), "查看最近執行紀錄").performClick();
        String shown = activity.dialogText.getText().toString();
        assertTrue(shown, shown.matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[2\\.7\\.2] 測試紀錄一.*"));
    }

    @Test
    public void theLogKeepsItsNewerHalf() {
        String filler = "x".repeat(1000);
        for (int i = 0; i < 600; i++) AssistantService.log(service, i + filler);
        String log = AssistantService.readLog(service);
        assertTrue(log.length() < AssistantService.LOG_LIMIT);
        assertTrue(log.matches("(?s)\\d\\d-\\d\\d .*599x+\n"));
        assertFalse(log.contains(" 0x"));
    }

    @Test
    public void beginStartsTheCaptureLoop() {
        service.begin(RunConfig.continuous(500));
        long until = System.currentTimeMillis() + 5000;
        while (service.gameBounds() == null && System.currentTimeMillis() < until) Thread.yield();
        assertEquals(new Rect(0, 0, 360, 640), service.gameBounds());
    }

    @Test
    public void failedCapturesRetryThenPause() {
        AssistantService.frames = s -> { throw new IOException("無畫面"); };
        service.begin(RunConfig.continuous(500));
        service.loop = null;
        for (int i = 0; i < AssistantService.CAPTURE_RETRIES - 1; i++) service.step();
        assertEquals("畫面擷取逾時，重新擷取新畫面（4 / 5）", AssistantService.status);
        service.step();
        assertTrue(service.paused);
        assertTrue(AssistantService.status.startsWith("畫面擷取逾時，請確認無障礙與雲手機狀態後繼續\n"));
    }

    @Test
    public void blankFramesDoNotCountAsWaiting() throws IOException {
        GameScreen.show(png(Color.BLACK), png(Color.WHITE));
        long since = SystemClock.elapsedRealtime();
        service.step();
        SystemClock.sleep(300);
        service.step();
        long now = SystemClock.elapsedRealtime();
        assertTrue(service.waitedWithoutBlank(since, now) <= now - since - 250);
    }

    @Test
    public void gesturesNeedAFreshFrameAndMoveTheHudOffTheirPath() {
        service.begin(RunConfig.continuous(500));
        service.loop = null;
        idle();
        SystemClock.sleep(10);
        service.step();
        long stamp = SystemClock.elapsedRealtime();
        Rect game = service.gameBounds();
        assertFalse(service.tapFresh(new Point(10, 10), game, service.lastAction));
        View hud = service.hud;
        hud.layout(0, 0, 200, 60);
        Point onHud = new Point(service.hudParams.x + 20, service.hudParams.y + 20);
        assertTrue(service.tapFresh(onHud, game, stamp));
        assertFalse(service.hudTouching());
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        assertFalse(service.freshGesture(stamp));
    }

    @Test
    public void theHudUsesTheAccessibilityOverlay() {
        service.begin(RunConfig.continuous(500));
        idle();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(android.view.WindowManager.class));
        assertTrue(windows.getViews().contains(service.hud));
        assertEquals(2032, service.overlayType);
    }
}
