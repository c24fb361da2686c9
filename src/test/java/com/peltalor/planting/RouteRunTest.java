package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.peltalor.standin.AcStandIn;
import com.peltalor.standin.AppInfoStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteRunTest {
    static final Rect VIEW = new Rect(0, 0, 540, 960);
    Rect game = VIEW;
    AssistantService service;
    AcStandIn ac;

    @Before
    public void connect() {
        CloudJobsTest.offline();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(AssistantService.class).create().get();
        service.onServiceConnected();
        service.getSharedPreferences("assistant", 0).edit().putFloat("entryX", .85f).putFloat("entryY", .9f).apply();
        ac = new AcStandIn(service);
    }

    @After
    public void reset() throws Exception {
        ac.stop();
        service.end("測試結束");
        if (service.ocr != null) service.ocr.close();
        AssistantService.frames = AssistantService::screenshot;
        // The cloud beat's reply lands in this test, not in the next.
        CloudJobsTest.settle();
        CloudAccess.transport = CloudAccess::https;
        AssistantService.instance = null;
        AssistantService.status = "";
        VisionAdapter.selectWhilePlanting = false;
    }

    void at(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setMock(true);
        shadowOf(service.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    PlantingPolicy begin(RunConfig config) {
        AssistantServiceTest.beginByHand(service, config);
        service.game = game;
        return service.policy;
    }

    static Bitmap screen(int colour) { return screen(colour, 960); }

    static Bitmap screen(int colour, int height) {
        Bitmap bitmap = Bitmap.createBitmap(540, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    static void fill(Bitmap bitmap, int colour, Rect box) {
        Paint paint = new Paint();
        paint.setColor(colour);
        new Canvas(bitmap).drawRect(new RectF(box), paint);
    }

    /** A red planting panel with its white stop button over the caption, and the gold coin counter. */
    static Bitmap planting() { return planting(960); }

    static Bitmap planting(int height) {
        Bitmap bitmap = screen(Color.rgb(196, 222, 184), height);
        fill(bitmap, Color.rgb(240, 150, 100), new Rect(0, 380, 540, 600));
        fill(bitmap, Color.WHITE, new Rect(188, 488, 212, 512));
        fill(bitmap, Color.WHITE, new Rect(0, 600, 540, height));
        fill(bitmap, Color.WHITE, new Rect(290, 88, 536, 136));
        fill(bitmap, Color.rgb(250, 190, 40), new Rect(476, 100, 504, 124));
        return bitmap;
    }

    /**
     * The map with the coin counter as the game draws it at 1080 x 1920 (header, coin and gold
     * count) and, with panel, planting()'s red panel with its stop control and the caption below.
     */
    static Bitmap drawn(String coins, boolean panel) {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(196, 222, 184));
        canvas.drawRect(580, 176, 1072, 272, BottleChoiceTest.paint(Color.WHITE));
        canvas.drawCircle(920, 224, 24, BottleChoiceTest.paint(CoinHudReaderTest.GOLD));
        canvas.drawText("目前的獲得數量", 600, 240, text(Color.DKGRAY, 40));
        Paint gold = text(CoinHudReaderTest.GOLD, 48);
        gold.setFakeBoldText(true);
        canvas.drawText(coins, 960, 242, gold);
        if (!panel) return bitmap;
        canvas.drawRect(0, 1000, 1080, 1440, BottleChoiceTest.paint(Color.rgb(240, 150, 100)));
        canvas.drawRect(376, 1196, 424, 1244, BottleChoiceTest.paint(Color.WHITE));
        canvas.drawRect(0, 1440, 1080, 1920, BottleChoiceTest.paint(Color.WHITE));
        canvas.drawText("約120朵花的步行距離", 260, 1520, text(Color.DKGRAY, 40));
        return bitmap;
    }

    static Paint text(int colour, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        paint.setTextSize(size);
        return paint;
    }

    /** The service's capture loop takes the next GameScreen frame, a second after the last. */
    void capture() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.step();
    }

    static CoinVision.Line line(String text, int left, int top, int right, int bottom) {
        return new CoinVision.Line(text, new Rect(left, top, right, bottom));
    }

    static List<CoinVision.Line> lines(CoinVision.Line... lines) { return List.of(lines); }

    static List<CoinVision.Line> plantingLines(String caption, String coins) {
        List<CoinVision.Line> lines = new ArrayList<>(List.of(line(caption, 100, 605, 440, 630),
                line("目前的獲得數量", 300, 100, 420, 124)));
        if (coins != null) lines.add(line(coins, 474, 100, 506, 124));
        return lines;
    }

    /** One fresh frame, a second after the last action, through the run's policy. */
    VisionAdapter.Result show(PlantingPolicy policy, Bitmap bitmap, List<CoinVision.Line> lines) {
        return show(policy, bitmap, lines, 1);
    }

    VisionAdapter.Result show(PlantingPolicy policy, Bitmap bitmap, List<CoinVision.Line> lines, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        long stamp = SystemClock.elapsedRealtime();
        VisionAdapter.Result read = VisionAdapter.analyze(bitmap, game, lines, stamp);
        policy.step(service, bitmap, game, lines, read, stamp);
        return read;
    }

    int taps() { return shadowOf(service).getGesturesDispatched().size(); }

    Point touched() { return BottleChoiceTest.touched(service); }

    @Test
    public void routeRunPlantsToTheGoalCollectsSwitchesZoneAndRefreshes() throws Exception {
        RunConfig config = new RunConfig("家附近", "海邊", 100, 5, 1, 1);
        ac.show();
        PlantingPolicy.importRoutes(service, config);
        shadowOf(service).setWindows(new ArrayList<>());
        SettingsStore.quickRefresh(service, true);
        at(21.43, -158.0);
        PlantingPolicy policy = begin(config);
        Bitmap planting = planting();

        show(policy, planting, plantingLines("約120朵花的步行距離", "3"));
        assertEquals(PlantingPolicy.Step.WATCH, policy.step);
        // A reading counts once a second frame repeats it.
        show(policy, planting, plantingLines("約120朵花的步行距離", "3"));
        show(policy, planting, plantingLines("約120朵花的步行距離", "3"));
        assertEquals("舊時區 · 金幣 3 / 5 · 持續監看", AssistantService.status);
        show(policy, planting, plantingLines("約110朵花的步行距離", "5"));
        show(policy, planting, plantingLines("約110朵花的步行距離", null));
        assertEquals("舊時區 · 金幣 3 / 5 · 本次未讀到（上次讀值）", AssistantService.status);
        show(policy, planting, plantingLines("約110朵花的步行距離", "5"));
        show(policy, planting, plantingLines("約110朵花的步行距離", "5"));
        // Goal met: the stop control is tapped on the same frame.
        assertEquals(PlantingPolicy.Step.STOP, policy.step);
        assertEquals("已送出停止，等待新畫面確認遊戲停下", AssistantService.status);
        assertEquals(1, taps());
        try (CoinLedgerStore ledger = new CoinLedgerStore(service)) {
            assertEquals(5, ledger.total(service.coinSession));
        }

        Bitmap white = screen(Color.WHITE);
        show(policy, white, lines(line("種過的花朵總數", 60, 300, 300, 330), line("12", 380, 300, 420, 330),
                line("種花時間", 60, 360, 200, 390), line("00:10:00", 380, 360, 480, 390), line("確定", 230, 850, 310, 890)));
        assertEquals(PlantingPolicy.Step.SETTLE, policy.step);
        show(policy, white, lines(line("種過的花朵總數", 60, 300, 300, 330), line("確定", 230, 850, 310, 890)));
        assertEquals(1, SettlementShots.list(service, RoutePolicy.Zone.OLD).size());
        show(policy, white, lines(line("這是種花的獎勵", 150, 100, 390, 140), line("收集", 230, 850, 310, 890)));
        assertEquals(3, taps());
        show(policy, white, lines());
        show(policy, white, lines());
        show(policy, white, lines());
        assertEquals(PlantingPolicy.Step.SWITCH, policy.step);

        // AC, opened, starts the new zone's route; its fixes confirm the move.
        ac.show();
        show(policy, white, lines());
        assertEquals("海邊", ac.running);
        for (int i = 0; i < 8 && policy.step == PlantingPolicy.Step.ARRIVE; i++) show(policy, white, lines());
        assertEquals(RoutePolicy.Zone.NEW, policy.zone);
        assertEquals(PlantingPolicy.Step.REFRESH, policy.step);
        // Nothing is tapped while AC is still in front.
        int tapped = taps();
        show(policy, white, lines(line("商店", 400, 500, 460, 530), line("步數", 200, 60, 260, 90)));
        assertEquals("等待皮克敏在前景，不會點擊其他 APP；15 秒後自動叫回皮克敏", AssistantService.status);
        assertEquals(tapped, taps());
        shadowOf(service).setWindows(new ArrayList<>());

        // Quick refresh: ≡ → 設定 → × → back home, then the planting entry again.
        List<CoinVision.Line> home = lines(line("商店", 400, 500, 460, 530), line("步數", 200, 60, 260, 90),
                line("三", 40, 890, 64, 914));
        List<CoinVision.Line> menu = lines(line("皮克敏", 60, 545, 140, 575), line("明信片", 60, 605, 140, 635),
                line("參加活動", 60, 665, 160, 695), line("設定", 60, 725, 120, 755));
        List<CoinVision.Line> settings = lines(line("帳號", 60, 100, 120, 130), line("通知", 60, 180, 120, 210),
                line("聲音", 60, 260, 120, 290), line("隱私權", 60, 340, 140, 370), line("輔助功能", 60, 420, 160, 450));
        for (List<CoinVision.Line> page : List.of(home, menu, settings, settings, settings, settings, settings,
                menu, menu, menu, menu, menu, home)) {
            show(policy, white, page);
        }
        assertEquals(PlantingPolicy.Step.ENTRY, policy.step);
        show(policy, white, home);
        assertEquals("等待新畫面確認首頁／種花地圖，再點校正入口", AssistantService.status);

        // The new zone's goal met, AC starts the old zone's route, the first row, on the way back.
        for (int i = 0; i < 3; i++) show(policy, planting, plantingLines("約100朵花的步行距離", "1"));
        assertEquals(PlantingPolicy.Step.STOP, policy.step);
        show(policy, white, lines(line("種過的花朵總數", 60, 300, 300, 330), line("確定", 230, 850, 310, 890)));
        show(policy, white, lines(line("這是種花的獎勵", 150, 100, 390, 140), line("收集", 230, 850, 310, 890)));
        for (int i = 0; i < 3; i++) show(policy, white, lines());
        assertEquals(PlantingPolicy.Step.SWITCH, policy.step);
        ac.show();
        show(policy, white, lines());
        assertEquals("家附近", ac.running);
        for (int i = 0; i < 8 && policy.step == PlantingPolicy.Step.ARRIVE; i++) show(policy, white, lines());
        assertEquals(RoutePolicy.Zone.OLD, policy.zone);
    }

    @Test
    public void routeRunReadsTheCoinCounterThroughTheScreenOcrAndStopsAtTheGoal() throws Exception {
        at(21.43, -158.0);
        PlantingPolicy policy = begin(new RunConfig("舊時區", "新時區", 100, 5, 1, 1));
        File three = AssistantServiceTest.png(drawn("3", false)), five = AssistantServiceTest.png(drawn("5", false));
        // The panel shows, is folded away for the map with the counter, and shows again.
        GameScreen.show(AssistantServiceTest.png(drawn("3", true)), three, three, five, five,
                AssistantServiceTest.png(drawn("5", true)));
        for (int i = 0; i < 3; i++) capture();
        assertEquals("舊時區 · 金幣 3 / 5 · 持續監看", AssistantService.status);
        capture();
        capture();
        assertEquals(PlantingPolicy.Step.STOP, policy.step);
        try (CoinLedgerStore ledger = new CoinLedgerStore(service)) {
            assertEquals(5, ledger.total(service.coinSession));
        }
        // Stop is tapped once the panel shows it.
        capture();
        assertEquals(1, taps());
    }

    @Test
    public void theSettlementsConfirmIsTappedWhereTheScreenOcrReadsIt() throws Exception {
        at(21.43, -158.0);
        PlantingPolicy policy = begin(new RunConfig("舊時區", "新時區", 100, 60, 1, 1));
        Bitmap settlement = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        settlement.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(settlement);
        canvas.drawText("種過的花朵總數", 120, 640, text(Color.DKGRAY, 44));
        canvas.drawText("1,500", 760, 640, text(Color.DKGRAY, 44));
        canvas.drawText("確定", 492, 1720, text(Color.DKGRAY, 48));
        // The game stops by itself: the settlement follows the planting panel.
        GameScreen.show(AssistantServiceTest.png(drawn("3", true)), AssistantServiceTest.png(settlement));
        capture();
        capture();
        assertEquals(PlantingPolicy.Step.SETTLE, policy.step);
        assertEquals(1, taps());
        assertTrue(touched().toString(), new Rect(492, 1676, 588, 1724).contains(touched().x, touched().y));
    }

    @Test
    public void importRoutesFromTheAppFillsAcUnderTheConfiguredNamesEachWithItsOwnStart() {
        ac.show();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenTest.click(activity.root, "路線與執行");
        activity.oldName.setText("家附近");
        activity.newName.setText("海邊");
        MainScreenTest.click(MainScreenTest.dialog(), "匯入新／舊內建路線到 AC");
        AssistantServiceTest.await(() -> AssistantService.status.startsWith("已匯入"));
        assertEquals(List.of("家附近", "海邊"), new ArrayList<>(ac.routes.keySet()));
        assertEquals(1.91, ac.routes.get("海邊").get(0)[0], 1e-9);
        for (String route : ac.routes.keySet()) {
            try (AcUi ui = new AcUi(service, AcStandIn.PACKAGE)) {
                assertTrue(route, ui.routeStart(route).click());
            }
            assertEquals(route, ac.running);
        }
    }

    /** The home screen's bottom row: the menu button (≡) and the compass in the middle. */
    static Bitmap home() {
        Bitmap bitmap = screen(Color.GRAY, 1200);
        Canvas canvas = new Canvas(bitmap);
        Paint green = BottleChoiceTest.paint(Color.rgb(60, 170, 60)), white = BottleChoiceTest.paint(Color.WHITE);
        canvas.drawCircle(54, 1100, 30, green);
        for (int bar = 1091; bar <= 1109; bar += 9) canvas.drawRect(44, bar - 1, 65, bar + 2, white);
        canvas.drawCircle(270, 1100, 30, green);
        white.setStyle(Paint.Style.STROKE);
        white.setStrokeWidth(4);
        canvas.drawCircle(270, 1100, 13, white);
        return bitmap;
    }

    VisionAdapter.Result show(PlantingPolicy policy, BottleChoiceTest.Screen screen) {
        return show(policy, screen.bitmap, screen.lines);
    }

    @Test
    public void continuousRunFromHomeChoosesStartsAndReplacesItsBottle() {
        game = BottleChoiceTest.GAME;
        PlantingPolicy policy = begin(RunConfig.continuous(500));
        Bitmap home = home();
        show(policy, home, lines());
        assertEquals(new Point(459, 1080), touched());
        show(policy, home, lines());
        show(policy, home, lines());
        assertEquals(1, taps());
        // The panel opens without its bottles: it is pulled up, and the list shows.
        show(policy, new BottleChoiceTest.Screen(0, null));
        assertEquals(2, taps());
        String[] list = {"紅色玫瑰:300", "白色百合:650", "藍色鬱金香:900"};
        show(policy, BottleChoiceTest.row(0, false, list));
        assertEquals(PlantingPolicy.Step.CHOOSE, policy.step);
        // The rose is under the threshold; the lily is tapped, and its selection is verified.
        show(policy, BottleChoiceTest.row(0, false, list));
        assertEquals(new Point(288, 499), touched());
        show(policy, BottleChoiceTest.row(0, true, list));
        assertEquals(PlantingPolicy.Step.START, policy.step);
        assertEquals(new Point(205, 120), touched());
        Bitmap planting = planting(1200);
        show(policy, planting, plantingLines("約100朵花的步行距離", null));
        assertEquals(PlantingPolicy.Step.WATCH, policy.step);
        show(policy, planting, plantingLines("約100朵花的步行距離", null));
        assertEquals("持續種花 · 剩約 650 片 · 少於 500 片換下一瓶", AssistantService.status);
        // 40 of the 100 flowers' petals left: about 260 of the bottle's 650.
        show(policy, planting, plantingLines("約40朵花的步行距離", null));
        assertEquals(PlantingPolicy.Step.STOP, policy.step);
        show(policy, planting, plantingLines("約40朵花的步行距離", null));
        assertEquals(5, taps());
        Bitmap white = screen(Color.WHITE, 1200);
        List<CoinVision.Line> settlement = lines(line("種過的花朵總數", 60, 300, 300, 330), line("確定", 230, 850, 310, 890));
        show(policy, white, settlement);
        show(policy, white, settlement);
        show(policy, white, lines(line("這是種花的獎勵", 150, 100, 390, 140), line("收集", 230, 850, 310, 890)));
        show(policy, white, lines(), 4);
        assertEquals(PlantingPolicy.Step.ENTRY, policy.step);
        assertEquals(7, taps());

        // The lily is now short: the choice runs again and takes the tulip.
        String[] after = {"紅色玫瑰:300", "白色百合:260", "藍色鬱金香:900"};
        show(policy, BottleChoiceTest.row(0, false, after));
        show(policy, BottleChoiceTest.row(0, false, after));
        assertEquals(new Point(468, 499), touched());
        show(policy, new BottleChoiceTest.Screen(0, null).bottle(0, 0, "紅色玫瑰", 300, false)
                .bottle(1, 0, "白色百合", 260, false).bottle(2, 0, "藍色鬱金香", 900, true));
        assertEquals(new Point(205, 120), touched());
        show(policy, planting, plantingLines("約100朵花的步行距離", null));
        assertEquals("持續種花 · 剩約 900 片 · 少於 500 片換下一瓶", AssistantService.status);
    }

    @Test
    public void routeRunFromHomeChoosesItsBottleAndStartsPlanting() {
        game = BottleChoiceTest.GAME;
        // The continuous run's flower settings are not the route's.
        new FlowerPreferences(List.of(new FlowerPreferences.Rule("鬱金香", List.of(3))))
                .save(service, FlowerPreferences.CONTINUOUS);
        at(21.43, -158.0);
        PlantingPolicy policy = begin(new RunConfig("舊時區", "新時區", 500, 60, 1, 5));
        show(policy, home(), lines());
        assertEquals(new Point(459, 1080), touched());
        show(policy, new BottleChoiceTest.Screen(0, null));
        assertEquals(2, taps());
        String[] list = {"紅色玫瑰:300", "白色百合:650", "藍色鬱金香:900"};
        show(policy, BottleChoiceTest.row(0, false, list));
        show(policy, BottleChoiceTest.row(0, false, list));
        assertEquals(new Point(288, 499), touched());
        show(policy, BottleChoiceTest.row(0, true, list));
        assertEquals(new Point(205, 120), touched());
        Bitmap planting = planting(1200);
        show(policy, planting, plantingLines("約100朵花的步行距離", "3"));
        assertEquals("已確認正在種花", AssistantService.status);
        show(policy, planting, plantingLines("約100朵花的步行距離", "3"));
        show(policy, planting, plantingLines("約100朵花的步行距離", "3"));
        assertEquals("舊時區 · 金幣 3 / 60 · 持續監看", AssistantService.status);
    }

    @Test
    public void unknownZoneOrScreenPausesWithTheAppsReason() {
        Bitmap grey = screen(Color.GRAY);
        show(begin(new RunConfig("舊時區", "新時區", 100, 60, 1, 5)), grey, lines());
        assertTrue(service.paused);
        assertTrue(AssistantService.status.startsWith("無法確認目前時區：沒有定位\n"));

        at(1.91, -157.45);
        show(begin(new RunConfig("舊時區", "新時區", 100, 60, 1, 5)), grey, lines());
        assertTrue(AssistantService.status.startsWith("定位在「新時區」，但設定從「舊時區」開始"));

        at(21.43, -158.0);
        PlantingPolicy policy = begin(new RunConfig("舊時區", "新時區", 100, 60, 1, 5));
        show(policy, grey, lines());
        assertEquals("等待新畫面確認首頁／種花地圖，再點校正入口", AssistantService.status);
        for (int i = 0; i < 19; i++) show(policy, grey, lines(), 5);
        assertTrue(service.paused);
        assertTrue(AssistantService.status, AssistantService.status.startsWith(
                "等待超過 90 秒：等待新畫面確認首頁／種花地圖，再點校正入口\n可能原因：助手認不出這支手機的皮克敏首頁"));

        service.getSharedPreferences("assistant", 0).edit().clear().commit();
        show(begin(new RunConfig("舊時區", "新時區", 100, 60, 1, 5)),
                Bitmap.createScaledBitmap(AssistantServiceTest.home(), 540, 960, false), lines());
        assertTrue(AssistantService.status, AssistantService.status.startsWith("種花入口尚未校正或不在遊戲畫面範圍內："
                + "請在助手 App 按「校正種花入口」後繼續\n可能原因：遊戲視窗大小或方向改變了"));
    }

    @Test
    public void theDailyCapStopsCollectsAndRestartsInPlace() {
        at(21.43, -158.0);
        PlantingPolicy policy = begin(new RunConfig("舊時區", "新時區", 100, 60, 1, 5));
        List<CoinVision.Line> capped = new ArrayList<>(plantingLines("約120朵花的步行距離", "40"));
        capped.add(line("今日金幣已達上限", 60, 200, 300, 230));
        show(policy, planting(), capped);
        show(policy, planting(), capped);
        assertEquals("已送出停止（上限保險），收集後關開遊戲兩次、刷新後在舊時區重新種", AssistantService.status);
        show(policy, planting(), capped);
        assertEquals(1, taps());
        Bitmap white = screen(Color.WHITE);
        show(policy, white, lines(line("種過的花朵總數", 60, 300, 300, 330), line("確定", 230, 850, 310, 890)));
        show(policy, white, lines(line("種過的花朵總數", 60, 300, 300, 330), line("確定", 230, 850, 310, 890)));
        show(policy, white, lines(line("這是種花的獎勵", 150, 100, 390, 140), line("收集", 230, 850, 310, 890)));
        show(policy, white, lines(), 4);
        assertEquals(PlantingPolicy.Step.RESTART, policy.step);
        assertEquals(2, policy.restarts);
        // No system app-info page answers: the restart gives up with the app's reason.
        for (int i = 0; i < 5 && !service.paused; i++) show(policy, white, lines(), 8);
        assertTrue(AssistantService.status, AssistantService.status.startsWith("無法重開皮克敏：應用程式資訊頁沒有可用的強制停止\n"
                + "可能原因：系統擋住了自動重開遊戲"));
    }

    @Test
    public void aRecoveryForceStopsTheGameOnItsAppInfoPageRelaunchesItAndLooksForTheEntryAgain() throws Exception {
        AppInfoStandIn system = new AppInfoStandIn(service);
        game = BottleChoiceTest.GAME;
        PlantingPolicy policy = begin(RunConfig.continuous(500));
        show(policy, home(), lines());
        assertEquals(1, taps());
        // A stuck step asks the service to recover: the run restarts the game.
        service.pauseOrRecover("花瓣面板尚未展開");
        assertEquals(PlantingPolicy.Step.RESTART, policy.step);
        show(policy, home(), lines());
        show(policy, home(), lines());
        assertEquals("已點擊皮克敏強制停止，等待系統確認", AssistantService.status);
        show(policy, home(), lines());
        assertEquals("已確認強制停止，等待系統停止完成後重開皮克敏", AssistantService.status);
        assertFalse(system.running);
        show(policy, home(), lines(), 2);
        assertEquals(PlantingPolicy.Step.ENTRY, policy.step);
        for (int i = 0; i < 3; i++) show(policy, home(), lines());
        assertTrue(system.running);
        assertEquals(2, taps());
        assertEquals(new Point(459, 1080), touched());
    }
}
