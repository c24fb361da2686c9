package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantServiceTest {
    AssistantService service;

    @Before
    public void connect() throws IOException {
        CloudJobsTest.offline();
        GameScreen.show(png(Color.rgb(90, 160, 90)));
        service = Robolectric.buildService(AssistantService.class).create().get();
        service.onServiceConnected();
    }

    @After
    public void reset() throws Exception {
        stopLoop(service);
        service.end("測試結束");
        // Replies of the cloud checks the main screen started land in this test, not in the next.
        CloudJobsTest.settle();
        AssistantService.instance = null;
        AssistantService.status = "";
        AssistantService.frames = AssistantService::screenshot;
        CloudAccess.transport = CloudAccess::https;
    }

    /**
     * Behind the gate: begins the run and ends its capture loop before the loop hands a frame to
     * the flow; the test hands the frames. A capture of the loop waits until the loop is ended.
     */
    static void beginByHand(AssistantService service, RunConfig config) {
        AssistantService.Frames frames = AssistantService.frames;
        AssistantService.frames = s -> { Thread.sleep(Long.MAX_VALUE); return null; };
        service.begin(config);
        service.paused = true;
        stopLoop(service);
        service.paused = false;
        AssistantService.frames = frames;
    }

    /** Ends the capture loop and waits for its thread, so no step of it overlaps the test or the next one. */
    static void stopLoop(AssistantService service) {
        Thread loop = service.loop;
        service.loop = null;
        if (loop == null) return;
        loop.interrupt();
        try {
            loop.join();
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
    }

    static File png(int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return png(bitmap);
    }

    static File png(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("frame", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the capture thread's work to reach the main thread. */
    static void await(java.util.function.BooleanSupplier done) {
        long until = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static void click(Dialog dialog, String text) { find(dialog.getWindow().getDecorView(), text).performClick(); }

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
        beginByHand(service, RunConfig.continuous(500));
        idle();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(android.view.WindowManager.class));
        assertTrue(windows.getViews().contains(service.hud));
        assertEquals(2032, service.overlayType);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        assertEquals("等皮克敏回來", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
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
        try (CoinLedgerStore store = new CoinLedgerStore(service)) {
            assertTrue(store.segmentPage(0).text.endsWith("｜已暫停"));
        }
        find(page, "繼續原流程").performClick();
        assertFalse(service.paused);
        find(page, "結束助手").performClick();
        idle();
        assertNull(service.policy);
        assertNull(service.hud);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("已由使用者結束", AssistantService.status);
    }

    @Test
    public void aStepStillInTheFlowWhenTheRunEndsKeepsTheEndsStatus() throws Exception {
        java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1),
                inFlow = new java.util.concurrent.CountDownLatch(1), ended = new java.util.concurrent.CountDownLatch(1);
        AssistantService.Frames screen = AssistantService.frames;
        AssistantService.frames = s -> { ready.await(); return screen.capture(s); };
        service.begin(RunConfig.continuous(500));
        Thread loop = service.loop;
        service.policy = new PlantingPolicy() {
            @Override void step(AssistantService s, Bitmap bitmap, Rect game, java.util.List<CoinVision.Line> lines,
                                VisionAdapter.Result result, long stamp) {
                inFlow.countDown();
                try { ended.await(); } catch (InterruptedException stop) { return; }
                s.setStatus("持續種花 · 剩約 100 片 · 少於 500 片換下一瓶");
            }
        };
        ready.countDown();
        assertTrue(inFlow.await(60, java.util.concurrent.TimeUnit.SECONDS));
        service.end("已由使用者結束");
        ended.countDown();
        loop.join();
        assertEquals("已由使用者結束", AssistantService.status);
    }

    @Test
    public void aNewRunClosesTheLedgerOfTheRunBefore() {
        beginByHand(service, RunConfig.continuous(500));
        android.database.sqlite.SQLiteDatabase first = service.ledger.getWritableDatabase();
        beginByHand(service, RunConfig.continuous(500));
        assertFalse(first.isOpen());
        assertTrue(service.ledger.getWritableDatabase().isOpen());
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
    public void beginStartsTheCaptureLoop() {
        service.begin(RunConfig.continuous(500));
        await(() -> service.gameBounds() != null);
        assertEquals(new Rect(0, 0, 360, 640), service.gameBounds());
    }

    @Test
    public void aGameScreenFrameIsCapturedReadAndHandedToTheFlow() throws IOException {
        Bitmap frame = ScreenOcrTest.plantedTotal();
        GameScreen.show(png(frame));
        VisionAdapter.Result[] seen = new VisionAdapter.Result[1];
        beginByHand(service, RunConfig.continuous(500));
        service.policy = new PlantingPolicy() {
            @Override void step(AssistantService s, Bitmap bitmap, Rect game, java.util.List<CoinVision.Line> lines,
                                VisionAdapter.Result result, long stamp) { seen[0] = result; }
        };
        service.step();
        assertEquals(1234, seen[0].total);
        assertTrue(AssistantService.readLog(service).matches("(?s).*逐張流程：擷取=\\d+/1，.*結果=已交給流程，平均亮度=\\d+.*，文字=[1-9]\\d*行，.*"));
    }

    /** The Pikmin home: menu and compass buttons on the bottom row. */
    static Bitmap home() {
        Bitmap home = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        home.eraseColor(Color.rgb(150, 150, 150));
        Canvas canvas = new Canvas(home);
        Paint green = new Paint(), white = new Paint();
        green.setColor(Color.rgb(60, 170, 60));
        white.setColor(Color.WHITE);
        canvas.drawCircle(35, 580, 20, green);
        for (int y = 574; y <= 586; y += 6) canvas.drawRect(29, y - 1, 42, y + 2, white);
        canvas.drawCircle(180, 580, 20, green);
        white.setStyle(Paint.Style.STROKE);
        white.setStrokeWidth(3);
        canvas.drawCircle(180, 580, 9, white);
        return home;
    }

    @Test
    public void calibrateRecordsOneTapOnAHomeScreenFrame() throws IOException {
        GameScreen.show(png(home()));
        service.calibrate();
        assertEquals("等待皮克敏首頁，將顯示一次性入口校正框", AssistantService.status);
        await(() -> service.calibration != null);
        View overlay = service.calibration;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 306, 512, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 306, 512, 0));
        assertEquals(0.85f, service.getSharedPreferences("assistant", 0).getFloat("entryX", 0), 0.001f);
        assertEquals(0.8f, service.getSharedPreferences("assistant", 0).getFloat("entryY", 0), 0.001f);
        assertEquals("種花入口已校正，可回助手開始", AssistantService.status);
        assertNull(service.calibration);
        assertTrue(shadowOf(service).getGesturesDispatched().isEmpty());
    }

    @Test
    public void hudSettingsOpenOverTheGameAndSave() {
        beginByHand(service, SettingsStore.load(service));
        idle();
        find(service.hud, "設定").performClick();
        assertEquals(2032, dialog().getWindow().getAttributes().type);
        click(dialog(), "路線與執行");
        assertEquals(2032, dialog().getWindow().getAttributes().type);
        click(dialog(), "儲存");
        assertTrue(AssistantService.readLog(service).contains("懸浮路線與執行已儲存"));
        assertTrue(AssistantService.readLog(service).contains("路線與執行已套用：正在走的路線不中斷"));
    }

    @Test
    public void continuousHudSettingsOpenFlowerChoiceAndSettlementsOverTheGame() {
        beginByHand(service, RunConfig.continuous(500));
        idle();
        find(service.hud, "設定").performClick();
        assertNull(find(dialog().getWindow().getDecorView(), "路線與執行"));
        click(dialog(), "選花設定");
        assertEquals(2032, dialog().getWindow().getAttributes().type);
        assertNotNull(find(dialog().getWindow().getDecorView(), "持續種花 · 選花設定"));
        click(dialog(), "儲存");
        assertTrue(AssistantService.readLog(service).contains("懸浮選花設定已儲存"));
        find(service.hud, "設定").performClick();
        click(dialog(), "結算紀錄");
        assertEquals(2032, dialog().getWindow().getAttributes().type);
        assertNotNull(find(dialog().getWindow().getDecorView(), "結算紀錄"));
    }

    /** A system that refuses the accessibility overlay (2032) and takes the ordinary one. */
    public static class RefusedOverlay extends AssistantService {
        @Override public Object getSystemService(String name) {
            Object real = super.getSystemService(name);
            if (!WINDOW_SERVICE.equals(name)) return real;
            return java.lang.reflect.Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{android.view.WindowManager.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("addView") && ((android.view.WindowManager.LayoutParams) args[1]).type == 2032)
                            throw new android.view.WindowManager.BadTokenException("refused");
                        return method.invoke(real, args);
                    });
        }
    }

    @Test
    public void theHudFallsBackToTheOrdinaryOverlay() {
        AssistantService refused = Robolectric.buildService(RefusedOverlay.class).create().get();
        beginByHand(refused, RunConfig.continuous(500));
        idle();
        assertNotNull(refused.hud);
        assertEquals(2038, refused.overlayType);
        assertTrue(AssistantService.readLog(refused).contains("無障礙懸浮失敗：BadTokenException，改用一般懸浮"));
        refused.end("測試結束");
        idle();
    }

    @Test
    public void theCloudPausesARunTakenOverOrUnreachable() {
        CloudAccess.transport = (endpoint, json) -> new CloudAccess.Reply(200,
                "{\"run\":{\"takenOver\":true,\"message\":\"這個裝置已在另一支手機開始執行\"}}");
        beginByHand(service, RunConfig.continuous(500));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AssistantService.BEAT_MS));
        await(() -> service.paused);
        assertTrue(AssistantService.status.startsWith("這個裝置已在另一支手機開始執行"));
        service.resumeRun();
        CloudAccess.transport = (endpoint, json) -> { throw new IOException("離線"); };
        service.cloudLost = SystemClock.elapsedRealtime() - AssistantService.CLOUD_LIMIT_MS;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AssistantService.BEAT_MS));
        await(() -> service.paused);
        assertTrue(AssistantService.status, AssistantService.status.startsWith("連不上雲端超過 10 分鐘：離線\n可能原因"));
    }

    @Test
    public void recoveryComesFirstThenThePause() {
        beginByHand(service, RunConfig.continuous(500));
        service.policy = new PlantingPolicy() {
            @Override boolean recover(AssistantService s, String reason) { return true; }
        };
        service.pauseOrRecover("顏色篩選控制位置連續 15 秒不穩");
        assertEquals("卡住，重開遊戲（1/2）", PlainStatus.of(AssistantService.status));
        service.pauseOrRecover("顏色篩選控制位置連續 15 秒不穩");
        service.pauseOrRecover("顏色篩選控制位置連續 15 秒不穩");
        assertTrue(service.paused);
    }

    @Test
    public void aShortfallIsRecheckedOnceBeforeThePause() {
        beginByHand(service, RunConfig.continuous(500));
        FlowerSearchSession search = new FlowerSearchSession(FlowerPreferences.load(service), true);
        search.skippedByMemory = 1;
        service.flowerSearch = search;
        service.pauseUnlessRecheck("持續種花已停止：所有設定的花種／顏色都不足 500 片（白色）");
        assertFalse(service.paused);
        assertNull(service.flowerSearch);
        service.flowerSearch = search;
        service.pauseUnlessRecheck("持續種花已停止：所有設定的花種／顏色都不足 500 片（白色）");
        assertTrue(service.paused);
    }

    @Test
    public void failedCapturesRetryThenPause() {
        AssistantService.frames = s -> { throw new IOException("無畫面"); };
        beginByHand(service, RunConfig.continuous(500));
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
        beginByHand(service, RunConfig.continuous(500));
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
}
