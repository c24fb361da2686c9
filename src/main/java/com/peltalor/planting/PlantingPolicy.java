package com.peltalor.planting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * The policy of one planting run: its zone, goal and counts, and the decision taken on each fresh
 * frame. Route runs plant to the zone goal, collect, switch the AC route and refresh the game;
 * continuous runs replace the bottle instead of switching zones.
 */
class PlantingPolicy {
    /** The planting facts read from one frame. Counts stay -1 while they are not read. */
    static final class Frame {
        long stamp;
        boolean cap, panel, planting, stopped, inventory, coinHud, coinGlyphVerified, coinConflict;
        int coins = -1, flowers = -1, total = -1;
        String coinEvidence = "";
        RoutePolicy.Zone zone = RoutePolicy.Zone.UNKNOWN;
    }

    enum Step { ENTRY, CHOOSE, START, WATCH, STOP, SETTLE, SWITCH, ARRIVE, REFRESH, RESTART }

    /** What follows the settlement. */
    enum After { SWITCH, BOTTLE, CAP, PAUSE }

    static final String AC = "com.peltalor.mushroomscout";
    static final long WAIT_LIMIT_MS = 90_000L;
    static final long STUCK_MS = 120_000L;
    static final long REWARD_CLOSE_MS = 3_000L;
    static final long AC_STEP_MS = 1_000L;
    static final long RETAP_MS = 3_000L;
    static final long RECALL_MS = 15_000L;
    static final int STOP_TAPS = 4;
    static final int EXPANDS = 3;
    static final int STUCK_RESTARTS = 2;

    Step step = Step.ENTRY;
    After after = After.SWITCH;
    RoutePolicy.Zone zone = RoutePolicy.Zone.UNKNOWN, next = RoutePolicy.Zone.UNKNOWN;
    RunConfig config;
    boolean quick;
    long since;
    int taps, expands, homeFrames;
    long tappedAt, lastFrame, awayAt;
    BottleChoice choice;

    // Counts of this zone; a new bottle adds to them ("花瓶用完換一瓶時，同一區的數量會接著累計").
    int zoneCoins, coinsSeen = -1, coinCandidate = -1, coinChecks;
    int flowerBase, totalSeen = -1;
    long totalAt;
    int stuckRestarts;
    final Set<RoutePolicy.Zone> insured = new HashSet<>(), capped = new HashSet<>();

    // Continuous mode: the remaining petals, estimated from the caption and calibrated at each start.
    int startPetals = -1, startFlowers = -1, petalsLeft = -1;

    // Settlement, AC switch and refresh.
    long collectedAt = -1, acAt;
    int scrolls, restarts, restartPhase;
    boolean routeTab, shot;
    RouteArrival arrival;
    QuickRefresh refresh;
    final List<Location> fixes = new ArrayList<>();
    Location lastFix, speedLast;
    double speedMeters;
    long speedMs;
    LocationListener listener;

    /** The flow of a run; route and continuous runs share it, config.continuous tells them apart. */
    static PlantingPolicy of(RunConfig config) {
        return new PlantingPolicy();
    }

    /** The run's first frame: the starting zone is checked against the location. */
    void begin(AssistantService service) {
        config = service.config;
        quick = SettingsStore.quickRefresh(service);
        zone = config.startingZone;
        since = SystemClock.elapsedRealtime();
        if (config.continuous) return;
        listen(service);
        Location fix = lastFix;
        RoutePolicy.Zone found = fix == null ? RoutePolicy.Zone.UNKNOWN
                : RoutePolicy.zone(fix.getLatitude(), fix.getLongitude());
        if (found == RoutePolicy.Zone.UNKNOWN && fix != null) found = ZoneSpots.near(service, config, fix);
        if (found == RoutePolicy.Zone.UNKNOWN) {
            service.pause("無法確認目前時區：" + (fix == null ? "沒有定位" : "定位 "
                    + fix.getLatitude() + "," + fix.getLongitude() + " 不在新／舊路線附近"));
        } else if (found != zone) {
            service.pause("定位在「" + RoutePolicy.name(found) + "」，但設定從「" + RoutePolicy.name(zone)
                    + "」開始；請確認 AC 的路線與起點");
        }
    }

    /** The run ended: no more fixes, and frames are read the ordinary way again. */
    void end(AssistantService service) {
        VisionAdapter.selectWhilePlanting = false;
        if (listener != null) {
            service.getSystemService(LocationManager.class).removeUpdates(listener);
            listener = null;
        }
    }

    /** Automatic recovery: restart the game and choose a bottle again in the same zone. */
    boolean recover(AssistantService service, String reason) {
        if (config == null) return false;
        restart(service, 1);
        return true;
    }

    void listen(AssistantService service) {
        LocationManager locations = service.getSystemService(LocationManager.class);
        listener = this::located;
        try {
            for (String provider : locations.getAllProviders()) {
                Location known = locations.getLastKnownLocation(provider);
                if (known != null && (lastFix == null || known.getElapsedRealtimeNanos() > lastFix.getElapsedRealtimeNanos())) {
                    lastFix = known;
                }
            }
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException error) {
            AssistantService.log(service, "無法讀取定位：" + error.getClass().getSimpleName());
        }
    }

    void located(Location fix) {
        synchronized (fixes) {
            fixes.add(new Location(fix));
        }
    }

    /** The fixes since the last frame; they also give the zone's average speed. */
    List<Location> drain() {
        List<Location> taken;
        synchronized (fixes) {
            taken = new ArrayList<>(fixes);
            fixes.clear();
        }
        for (Location fix : taken) {
            // Moves between fixes at most 10 s apart add up to the zone's average speed.
            long ms = speedLast == null ? 0 : RouteArrival.millis(fix) - RouteArrival.millis(speedLast);
            if (ms > 0 && ms <= 10_000) {
                speedMeters += speedLast.distanceTo(fix);
                speedMs += ms;
            }
            speedLast = fix;
            lastFix = fix;
        }
        return taken;
    }

    /** Average km/h of the moves seen in this zone, -1 when unknown. */
    double speed() {
        return speedMs <= 0 ? -1 : speedMeters / (speedMs / 1000.0) * 3.6;
    }

    String zoneName() { return RoutePolicy.name(zone); }

    int target() {
        if (config.flowerGoal) return zone == RoutePolicy.Zone.NEW ? config.newFlowers : config.oldFlowers;
        return zone == RoutePolicy.Zone.NEW ? config.newCoins : config.oldCoins;
    }

    void go(Step to) {
        step = to;
        shot &= to != Step.SETTLE;
        since = SystemClock.elapsedRealtime();
        taps = 0;
    }

    boolean tap(AssistantService service, Point point, Rect game, long stamp, String status) {
        if (point == null || !service.tapFresh(point, game, stamp)) return false;
        service.setStatus(status);
        return true;
    }

    /**
     * Acts on one fresh analysed frame (game is its game rect, stamp its elapsedRealtime), on the
     * capture thread, while the run is not paused.
     */
    void step(AssistantService service, Bitmap bitmap, Rect game, List<CoinVision.Line> lines,
              VisionAdapter.Result read, long stamp) {
        // A frame read while the run ended or paused drives nothing.
        if (service.policy != this || service.paused) return;
        long now = SystemClock.elapsedRealtime();
        if (config == null) {
            begin(service);
            if (service.paused) return;
        }
        // Time without frames (a pause) does not count as waiting.
        long gap = lastFrame > 0 ? now - lastFrame : 0;
        if (gap > 10_000) since += gap;
        lastFrame = now;
        List<Location> moved = drain();
        if (step == Step.SWITCH) { acSwitch(service, now); return; }
        if (step == Step.ARRIVE) { arrive(service, moved, now); return; }
        if (step == Step.RESTART) { restarting(service, now); return; }
        if (away(service, now)) {
            if (gap <= 10_000) since += gap;
            return;
        }
        if (read.popup.card != null && read.popup.action == null && read.popup.confirm == null
                && read.popup.collect == null && service.ocr != null) {
            lines = popupLines(service, bitmap, lines, read.popup);
            read = VisionAdapter.analyze(bitmap, game, lines, stamp);
        }
        if (step == Step.REFRESH) { refreshing(service, bitmap, game, lines, read, stamp, now); return; }
        if (overlay(service, read, game, stamp)) return;
        CoinVision.Read panel = read.panel;
        panel.frame.zone = zone;
        switch (step) {
            case ENTRY: entry(service, bitmap, game, panel, read, stamp); break;
            case CHOOSE:
                if (choice == null) choice = new BottleChoice(service, config.continuous ? "continuous." : "");
                if (choice.step(bitmap, game, lines, read, stamp)) {
                    // The real count of the chosen bottle calibrates the caption's estimate.
                    FlowerSearchSession search = service.flowerSearch;
                    Integer chosen = search != null ? search.pendingCount : service.pendingPetals;
                    startPetals = selectedPetals(read) >= 0 ? selectedPetals(read) : chosen != null ? chosen : -1;
                    go(Step.START);
                    start(service, game, panel, stamp);
                }
                break;
            case START: start(service, game, panel, stamp); break;
            case WATCH: watch(service, bitmap, game, lines, panel, read, stamp, now); break;
            case STOP: stopping(service, game, panel, stamp); break;
            case SETTLE: settle(service, bitmap, game, lines, panel, stamp, now); break;
            default: break;
        }
        if (step != Step.CHOOSE && !service.paused && service.waitedWithoutBlank(since, now) > WAIT_LIMIT_MS) {
            service.pause("等待超過 90 秒：" + AssistantService.status);
        }
    }

    /**
     * Acts only while the game is in front: another app's window waits, and after a while the
     * game is called back.
     */
    boolean away(AssistantService service, long now) {
        String front = front(service);
        if (front.isEmpty() || front.equals(AssistantService.GAME)) {
            if (awayAt > 0) AssistantService.log(service, "皮克敏回到前景，接回原本流程");
            awayAt = 0;
            return false;
        }
        if (awayAt == 0) {
            awayAt = now;
            AssistantService.log(service, "前景是 " + front + "，不點擊其他 APP");
        }
        long left = RECALL_MS - (now - awayAt);
        if (left <= 0) {
            launchGame(service);
            awayAt = now;
            left = RECALL_MS;
        }
        service.setStatus("等待皮克敏在前景，不會點擊其他 APP；" + (left + 999) / 1000 + " 秒後自動叫回皮克敏");
        return true;
    }

    /** The popup card read again, enlarged, and merged with the frame's lines. */
    static List<CoinVision.Line> popupLines(AssistantService service, Bitmap bitmap, List<CoinVision.Line> lines,
                                            PopupVision.Read popup) {
        try (PopupVision.Crop crop = new PopupVision.Crop(bitmap, popup.card)) {
            List<CoinVision.Line> second = PopupVision.mergeOcr(popup.card, lines, crop.map(service.ocr.read(crop.image)));
            return PopupVision.mergeSafetyOcr(popup, lines, second);
        } catch (RuntimeException error) {
            AssistantService.log(service, "提示卡第二次辨識失敗：" + error.getClass().getSimpleName());
            return lines;
        }
    }

    /** Popups, speed warnings, daily screens and rewards come first; true when one was handled. */
    boolean overlay(AssistantService service, VisionAdapter.Result read, Rect game, long stamp) {
        if (read.speedWarning.present) {
            if (!tap(service, read.speedWarning.dismiss, game, stamp, "關閉移動速度提示：我不是司機")) {
                service.setStatus("等待移動速度提示的關閉鈕");
            }
            return true;
        }
        if (read.popup.card != null) {
            Point point = read.popup.collect != null ? read.popup.collect
                    : read.popup.confirm != null ? read.popup.confirm : read.popup.action;
            if (!tap(service, point, game, stamp, "關閉提示：" + read.popup.label)) {
                service.setStatus("等待提示「" + read.popup.label + "」的按鈕");
            }
            return true;
        }
        if (read.daily.present()) {
            if (!tap(service, read.daily.action, game, stamp, "略過" + DailyScreenVision.name(read.daily.kind))) {
                service.setStatus("等待" + DailyScreenVision.name(read.daily.kind) + "的按鈕");
            }
            return true;
        }
        if (read.rewardChoices != null && read.rewardChoices.length > 0) {
            // 只剩兩個金盆時隨機選一個。
            int index = read.rewardChoices.length == 3 ? config.rewardChoice
                    : new Random().nextInt(read.rewardChoices.length);
            tap(service, read.rewardChoices[index], game, stamp, "選擇獎勵（第 " + (index + 1) + " 個）");
            return true;
        }
        if (read.rewardConfirmation.present) {
            if (!tap(service, read.rewardConfirmation.confirm, game, stamp, "已選取獎勵，確認")) {
                service.setStatus("等待獎勵確認鈕：" + read.rewardConfirmation.label());
            }
            return true;
        }
        if (read.rewardCollection || read.dailyCollect != null) {
            if (!tap(service, read.dailyCollect, game, stamp, "已送出收集，等待手勢完成與獎勵畫面關閉")) {
                service.setStatus("等待獎勵蒐集鈕");
            }
            return true;
        }
        return false;
    }

    /** Open the panel through the calibrated entry and pull it up. */
    void entry(AssistantService service, Bitmap bitmap, Rect game, CoinVision.Read panel,
               VisionAdapter.Result read, long stamp) {
        if (panel.frame.planting || panel.plantingUnderneath) {
            service.setStatus("種花面板已開啟，不重點首頁入口");
            planting(false);
            go(Step.WATCH);
            return;
        }
        if (panel.frame.panel || read.inventoryVisible || panel.caption != null) {
            // The bottles show once the panel is pulled up.
            if (read.bottles.isEmpty() && !read.inventoryVisible && expand(service, game, panel)) return;
            service.setStatus("種花面板已開啟，不重點首頁入口");
            if (choice != null) choice.reset();
            go(Step.CHOOSE);
            return;
        }
        if (HomeVision.dashboardControls(bitmap, game, read) || HomeVision.mapControls(bitmap, game, read)) {
            SharedPreferences prefs = service.getSharedPreferences("assistant", Context.MODE_PRIVATE);
            float x = prefs.getFloat("entryX", -1), y = prefs.getFloat("entryY", -1);
            if (!HomeVision.matches(bitmap, game, x, y, read)) {
                service.pause("種花入口尚未校正或不在遊戲畫面範圍內：請在助手 App 按「校正種花入口」後繼續");
                return;
            }
            // After a tap, two more home frames are seen before the entry is tapped again.
            if (homeFrames > 0) {
                homeFrames--;
                return;
            }
            Point entry = new Point(game.left + Math.round(game.width() * x), game.top + Math.round(game.height() * y));
            if (tap(service, entry, game, stamp, "已確認首頁／種花地圖，開啟校正的種花入口")) {
                expands = 0;
                homeFrames = 2;
                service.setStatus("已點擊種花入口，等待面板展開或兩張首頁畫面確認");
            }
            return;
        }
        service.setStatus(panel.caption != null || panel.positionAnchor() != null
                ? "等待種花面板：" + panel.note : "等待新畫面確認首頁／種花地圖，再點校正入口");
    }

    /** Pulls a captioned panel up by swiping from its blank spot; true when a swipe was sent. */
    boolean expand(AssistantService service, Rect game, CoinVision.Read panel) {
        if (panel.expandFrom == null || expands >= EXPANDS) return false;
        float x = (panel.expandFrom.x - game.left) / (float) game.width();
        if (!service.swipe(game, x, (panel.expandFrom.y - game.top) / (float) game.height(), x, 0.25f, 400)) return false;
        expands++;
        service.setStatus("從白色空白區向上展開面板（" + expands + " / " + EXPANDS + "），等待面板移到上方");
        return true;
    }

    /** The petals of the selected, counted bottle in this frame, -1 when none. */
    static int selectedPetals(VisionAdapter.Result read) {
        for (VisionAdapter.Bottle bottle : read.evidenceBottles()) {
            if (bottle.selected && bottle.count != null) return bottle.count;
        }
        return -1;
    }

    /** Tap the start control once the bottle is chosen, until the panel turns red. */
    void start(AssistantService service, Rect game, CoinVision.Read panel, long stamp) {
        if (panel.frame.planting || panel.plantingUnderneath) {
            planting(true);
            service.setStatus(config.continuous ? continuousStatus() : "已確認正在種花");
            go(Step.WATCH);
            return;
        }
        if (!panel.frame.stopped || panel.control == null || panel.controlEstimated) {
            String problem = "花瓶已確認，開始鈕仍未辨識：" + panel.note;
            if (service.waitedWithoutBlank(since, SystemClock.elapsedRealtime()) > WAIT_LIMIT_MS) service.pause(problem);
            else service.setStatus(problem);
            return;
        }
        if (taps >= STOP_TAPS) {
            service.pause("所選花瓶連續按開始 " + taps + " 次仍未開始種花");
            return;
        }
        if (taps > 0 && SystemClock.elapsedRealtime() - tappedAt < RETAP_MS) return;
        if (tap(service, panel.control, game, stamp, "已送出開始，等待種花確認")) {
            taps++;
            tappedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Watching begins: after a tap on start the per-planting readings start over while the zone
     * counts go on; a planting found running keeps them.
     */
    void planting(boolean started) {
        if (started) {
            if (totalSeen > 0) flowerBase += totalSeen;
            totalSeen = -1;
            coinsSeen = -1;
            coinCandidate = -1;
            startFlowers = -1;
            petalsLeft = startPetals;
        }
        totalAt = SystemClock.elapsedRealtime();
        VisionAdapter.selectWhilePlanting = config.continuous;
    }

    String continuousStatus() {
        return "持續種花 · 剩約 " + Math.max(0, petalsLeft) + " 片 · 少於 " + config.minPetals + " 片換下一瓶";
    }

    /** Watch the zone goal, the cap, an empty bottle and a stuck total. */
    void watch(AssistantService service, Bitmap bitmap, Rect game, List<CoinVision.Line> lines,
               CoinVision.Read panel, VisionAdapter.Result read, long stamp, long now) {
        Frame frame = panel.frame;
        boolean planting = frame.planting || panel.plantingUnderneath;
        if (panel.confirm != null || panel.collect != null || frame.stopped && !planting) {
            // The bottle ran out or the game stopped by itself: collect, then a new bottle here.
            VisionAdapter.selectWhilePlanting = false;
            after = After.BOTTLE;
            int count = config.flowerGoal ? flowerBase + Math.max(0, totalSeen) : zoneCoins;
            service.setStatus(config.continuous ? "持續種花：遊戲已停，先收結算再換下一瓶"
                    : "花瓶用完、遊戲已停：先收結算，再在" + zoneName() + "換一瓶繼續種（這一區已累計 "
                    + count + (config.flowerGoal ? " 朵" : " 枚") + "）");
            go(Step.SETTLE);
            settle(service, bitmap, game, lines, panel, stamp, now);
            return;
        }
        // Waiting counts only while the goal's count goes unread.
        if (config.continuous || (config.flowerGoal ? frame.total : frame.coins) >= 0) since = now;
        if (config.continuous) {
            if (panel.caption != null && frame.flowers >= 0) {
                if (startFlowers < 0) startFlowers = frame.flowers;
                petalsLeft = startPetals >= 0 && startFlowers > 0
                        ? (int) ((long) startPetals * frame.flowers / startFlowers) : frame.flowers;
                service.setStatus(continuousStatus());
                if (petalsLeft < config.minPetals) {
                    VisionAdapter.selectWhilePlanting = false;
                    after = After.BOTTLE;
                    go(Step.STOP);
                }
            } else if (!expand(service, game, panel) && !panel.frame.panel) {
                // 種花中自動打開面板偵測剩餘花瓣。
                entry(service, bitmap, game, panel, read, stamp);
            }
            coins(service, bitmap, game, lines, frame);
            return;
        }
        if (!config.flowerGoal) coins(service, bitmap, game, lines, frame);
        if (!config.flowerGoal && frame.cap) {
            // The first cap of a zone gets the insurance (restart in place); a cap seen again there
            // means the zone is done for today, and with both zones done the run pauses.
            boolean again = !insured.add(zone);
            if (again) capped.add(zone);
            boolean both = capped.size() == 2;
            after = both ? After.PAUSE : again ? After.SWITCH : After.CAP;
            go(Step.STOP);
            service.setStatus(both ? "已送出停止（兩邊都上限），收集後暫停"
                    : again ? "已送出停止，收集後切換" + RoutePolicy.name(other())
                    : "已送出停止（上限保險），收集後關開遊戲兩次、刷新後在" + zoneName() + "重新種");
            return;
        }
        String name = zoneName();
        int target = target();
        if (config.flowerGoal) {
            if (frame.total < 0) {
                service.setStatus(totalSeen < 0 ? name + " · 花朵 待辨識 / " + target + " · 花朵總數讀取中"
                        : name + " · 花朵 " + (flowerBase + totalSeen) + " / " + target + " · 花朵總數本次未讀到（上次讀值）");
            } else {
                if (frame.total != totalSeen) totalAt = now;
                boolean repeated = frame.total == totalSeen;
                totalSeen = frame.total;
                int count = flowerBase + totalSeen;
                if (count >= target && repeated) {
                    after = After.SWITCH;
                    go(Step.STOP);
                    service.setStatus("花朵已達標，正在確認停止按鈕");
                    stopping(service, game, panel, stamp);
                    return;
                }
                service.setStatus(name + " · 花朵 " + count + " / " + target + (count >= target ? " · 達標待複核" : " · 持續監看"));
            }
            stuck(service, now);
            return;
        }
        if (frame.total >= 0) {
            if (frame.total != totalSeen) totalAt = now;
            totalSeen = frame.total;
        }
        if (stuck(service, now)) return;
        if (frame.coins < 0) {
            service.setStatus(coinsSeen < 0 ? name + " · 金幣 待辨識 / " + target + " · 讀取中"
                    : name + " · 金幣 " + zoneCoins + " / " + target + " · 本次未讀到（上次讀值）");
        } else if (coinsSeen != frame.coins) {
            service.setStatus(zoneCoins + frame.coins - Math.max(0, coinsSeen) >= target
                    ? name + " · 金幣 " + (zoneCoins + frame.coins - Math.max(0, coinsSeen)) + " / " + target + " · 達標待複核"
                    : "金幣持續複核，第 " + coinChecks + " 次，讀值確認 " + frame.coins + "（上次可信 " + coinsSeen + "）");
        } else if (zoneCoins >= target) {
            after = After.SWITCH;
            go(Step.STOP);
            service.setStatus("金幣已達標，正在確認停止按鈕");
            stopping(service, game, panel, stamp);
        } else {
            service.setStatus(name + " · 金幣 " + zoneCoins + " / " + target + " · 持續監看");
        }
    }

    /**
     * The planted total has not grown for two minutes while AC keeps moving: restart the game
     * and plant on in the same zone, twice, then pause.
     */
    boolean stuck(AssistantService service, long now) {
        Location fix = lastFix;
        if (totalSeen < 0 || fix == null || now - RouteArrival.millis(fix) > 10_000
                || service.waitedWithoutBlank(totalAt, now) <= STUCK_MS) return false;
        if (stuckRestarts >= STUCK_RESTARTS) {
            service.pause("種花總數兩分鐘未增加");
            return true;
        }
        stuckRestarts++;
        service.setStatus("遊戲卡住：種花總數兩分鐘沒增加、AC 有在走，自動關開遊戲 " + stuckRestarts + "/"
                + STUCK_RESTARTS + "，回同一區接著種");
        restart(service, 1);
        return true;
    }

    /**
     * The coin tracker: a counter reading read on two frames in a row is confirmed; the first
     * confirmed reading of a planting counts whole, later ones add their increase to the ledger.
     */
    void coins(AssistantService service, Bitmap bitmap, Rect game, List<CoinVision.Line> lines, Frame frame) {
        crossCheck(service, bitmap, game, lines, frame);
        if (frame.coins < 0) return;
        if (frame.coins != coinCandidate) {
            coinCandidate = frame.coins;
            coinChecks++;
            return;
        }
        if (frame.coins == coinsSeen) return;
        int gain = coinsSeen < 0 || frame.coins < coinsSeen ? frame.coins : frame.coins - coinsSeen;
        coinsSeen = frame.coins;
        coinChecks = 0;
        if (gain <= 0) return;
        zoneCoins += gain;
        synchronized (service) {
            try {
                if (service.ledger != null) service.ledger.addGain(service.coinSession, zone, gain, System.currentTimeMillis());
            } catch (RuntimeException error) {
                service.coinLedgerError = "金幣紀錄無法寫入：" + error.getClass().getSimpleName();
            }
        }
        AssistantService.log(service, zoneName() + " 金幣 +" + gain + "（讀值 " + frame.coins + "，本區 " + zoneCoins + "）");
    }

    /**
     * The counter row read again by CoinDigitReader (its second OCR on the crop's tiles); a conflict
     * drops this frame's reading, and a conflict or an unreadable count keeps the evidence.
     */
    void crossCheck(AssistantService service, Bitmap bitmap, Rect game, List<CoinVision.Line> lines, Frame frame) {
        ScreenOcr ocr = service.ocr;
        if (!frame.coinHud) return;
        Bitmap image = game.equals(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())) ? bitmap
                : Bitmap.createBitmap(bitmap, game.left, game.top, game.width(), game.height());
        CoinHudReader.Crop crop = new CoinHudReader.Crop(image, game);
        StringBuilder evidence = new StringBuilder();
        int value = -1;
        if (ocr != null) {
            try (CoinDigitReader reader = CoinDigitReader.create(crop, game, lines, 1f, evidence)) {
                if (reader != null) value = reader.apply(bitmap, game, lines, ocr.read(reader.image), frame);
            } catch (RuntimeException error) {
                evidence.append("數字複核失敗：").append(error.getClass().getSimpleName());
            }
        }
        if (frame.coinConflict || value < 0 && (ocr != null || frame.coins < 0)) {
            CoinEvidenceStore.capture(service, crop, 1f, lines,
                    frame.coinEvidence.isEmpty() ? evidence.toString() : frame.coinEvidence);
        }
        if (frame.coinConflict) frame.coins = -1;
        else if (value >= 0) frame.coins = value;
    }

    /** Tap stop on the red panel until the game shows it stopped. */
    void stopping(AssistantService service, Rect game, CoinVision.Read panel, long stamp) {
        boolean planting = panel.frame.planting || panel.plantingUnderneath;
        if (panel.confirm != null || panel.collect != null || panel.frame.stopped && !planting) {
            service.setStatus(after == After.SWITCH ? "已送出停止，收集後切換" + RoutePolicy.name(other())
                    : AssistantService.status);
            go(Step.SETTLE);
            return;
        }
        if (!planting || panel.control == null) {
            service.setStatus((config.flowerGoal ? "花朵" : "金幣") + "已達標，正在確認可操作的停止按鈕");
            return;
        }
        if (taps >= STOP_TAPS) {
            service.pause("已按停止 " + taps + " 次，遊戲仍在種花");
            return;
        }
        if (taps > 0 && SystemClock.elapsedRealtime() - tappedAt < RETAP_MS) return;
        if (tap(service, panel.control, game, stamp, "已送出停止，等待新畫面確認遊戲停下")) {
            taps++;
            tappedAt = SystemClock.elapsedRealtime();
        }
    }

    RoutePolicy.Zone other() {
        return zone == RoutePolicy.Zone.NEW ? RoutePolicy.Zone.OLD : RoutePolicy.Zone.NEW;
    }

    /** Save the settlement before tapping 確定, collect, wait until the reward closed. */
    void settle(AssistantService service, Bitmap bitmap, Rect game, List<CoinVision.Line> lines,
                CoinVision.Read panel, long stamp, long now) {
        String then = after == After.SWITCH ? "切換" + RoutePolicy.name(other())
                : after == After.BOTTLE ? "在" + zoneName() + "換一瓶繼續種" : "上限保險：關開遊戲兩次、刷新後在" + zoneName() + "重新種";
        if (panel.confirm != null) {
            if (!shot) {
                SettlementShots.Entry entry = SettlementShots.read(lines);
                entry.time = System.currentTimeMillis();
                entry.speed = speed();
                try {
                    SettlementShots.save(service, zone, bitmap, entry);
                    shot = true;
                } catch (IOException | RuntimeException error) {
                    AssistantService.log(service, "結算畫面保存失敗：" + error.getClass().getSimpleName());
                }
            }
            if (!tap(service, panel.confirm, game, stamp, "等待停止／收集完成，接著" + then + (after == After.SWITCH ? "；不在原時區重新種花" : ""))) {
                return;
            }
            collectedAt = -1;
            return;
        }
        if (panel.collect != null) {
            if (tap(service, panel.collect, game, stamp, "收集點擊已完成，至少等待 " + REWARD_CLOSE_MS / 1000
                    + " 秒並確認獎勵已關閉，接著" + then)) {
                collectedAt = now;
            }
            return;
        }
        boolean planting = panel.frame.planting || panel.plantingUnderneath;
        if (planting) {
            go(Step.STOP);
            return;
        }
        if (collectedAt < 0 ? service.waitedWithoutBlank(since, now) < 20_000 : now - collectedAt < REWARD_CLOSE_MS) {
            if (collectedAt < 0) service.setStatus("等待停止／收集完成，接著" + then);
            return;
        }
        collectedAt = -1;
        if (after == After.BOTTLE) {
            service.setStatus("結算已收集，等獎勵關閉後在" + zoneName() + "換一瓶繼續種");
            if (choice != null) choice.reset();
            go(Step.ENTRY);
            return;
        }
        if (after == After.PAUSE) {
            service.pause("今天的金幣已達遊戲上限");
            go(Step.ENTRY);
            return;
        }
        if (after == After.CAP) {
            restart(service, 2);
            return;
        }
        String reason = "切換" + RoutePolicy.name(other());
        service.segment((segment, wall) -> segment.save(wall, now, reason, true));
        next = other();
        scrolls = 0;
        routeTab = false;
        acAt = 0;
        go(Step.SWITCH);
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(AC);
        if (launch != null) service.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        service.setStatus("切換" + RoutePolicy.name(next) + "：開啟 AC 路線「" + config.route(next) + "」");
    }

    /** Start the other zone's route in AC through its accessibility tree. */
    void acSwitch(AssistantService service, long now) {
        if (now - acAt < AC_STEP_MS) return;
        acAt = now;
        String route = service.config.route(next);
        try (AcUi ui = new AcUi(service, AC)) {
            if (!ui.present()) {
                service.setStatus("等待 AC 畫面，開啟路線「" + route + "」");
            } else {
                AcUi.Node later = ui.updateLater();
                if (later != null) {
                    later.click();
                    return;
                }
                AcUi.Node start = ui.routeStart(route);
                if (start != null && start.click()) {
                    arrival = new RouteArrival(now, lastFix, true);
                    AssistantService.log(service, "AC 已開始路線「" + route + "」，等待新定位");
                    service.setStatus("已點擊 AC 路線「" + route + "」，" + arrival.reason);
                    go(Step.ARRIVE);
                    return;
                }
                if (!routeTab && ui.openRouteTab()) {
                    routeTab = true;
                    return;
                }
                if (routeTab && scrolls < 5 && ui.scroll(true)) {
                    scrolls++;
                    return;
                }
                if (routeTab) {
                    service.pause("AC 清單找不到路線「" + route + "」：" + ui.summary());
                    return;
                }
                service.setStatus("等待 AC 的 FreeWay 資料夾與路線分頁：" + ui.summary());
            }
        }
        if (now - since > WAIT_LIMIT_MS) service.pause("路線操作逾時：AC 沒有顯示路線「" + route + "」");
    }

    /** The route moves the character: confirm the new zone with mock fixes, then refresh the game. */
    void arrive(AssistantService service, List<Location> moved, long now) {
        for (Location fix : moved) {
            if (!arrival.observe(fix, now)) continue;
            ZoneSpots.remember(service, service.config.route(next), fix);
            AssistantService.log(service, "已抵達" + RoutePolicy.name(next) + "：" + arrival.reason);
            zone = next;
            config = service.config;
            zoneCoins = 0;
            flowerBase = 0;
            totalSeen = -1;
            coinsSeen = -1;
            coinCandidate = -1;
            stuckRestarts = 0;
            speedMeters = 0;
            speedMs = 0;
            RoutePolicy.Zone arrived = zone;
            service.segment((segment, wall) -> segment.start(arrived, wall, now));
            if (choice != null) choice.reset();
            refresh(service, now);
            return;
        }
        service.setStatus("切換" + RoutePolicy.name(next) + "：" + arrival.reason);
        if (now - since > WAIT_LIMIT_MS) {
            service.pause("路線操作：AC 的路線「" + service.config.route(next) + "」90 秒內沒有移到" + RoutePolicy.name(next)
                    + "（" + arrival.reason + "）");
        }
    }

    void launchGame(AssistantService service) {
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(AssistantService.GAME);
        if (launch != null) service.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Quick refresh or restarts, restartCount times; 0 skips. */
    void refresh(AssistantService service, long now) {
        launchGame(service);
        int count = config.restartCount;
        if (count == 0) {
            go(Step.ENTRY);
            return;
        }
        if (quick) {
            refresh = new QuickRefresh(count, now);
            go(Step.REFRESH);
            service.setStatus(refresh.status());
        } else {
            restart(service, count);
        }
    }

    void refreshing(AssistantService service, Bitmap bitmap, Rect game, List<CoinVision.Line> lines,
                    VisionAdapter.Result read, long stamp, long now) {
        if (read.quick == null) read.quick = QuickRefresh.read(bitmap, game, lines, Boolean.TRUE.equals(read.dashboardRow));
        QuickRefresh.Step next = refresh.decide(read.quick, now, now);
        if (!next.log.isEmpty()) AssistantService.log(service, next.log);
        switch (next.kind) {
            case TAP:
                if (service.tapFresh(next.point, game, stamp)) {
                    refresh.tapped(next.page, now);
                    service.setStatus(next.status);
                }
                break;
            case BACK:
                if (refresh.backAllowed(now) && service.freshGesture(stamp)) {
                    service.back();
                    refresh.backPressed(now);
                }
                service.setStatus(next.status);
                break;
            case DONE:
                AssistantService.log(service, next.status);
                service.setStatus("等待新畫面確認首頁／種花地圖，再點校正入口");
                expands = 0;
                go(Step.ENTRY);
                break;
            case FAIL:
                AssistantService.log(service, "快速刷新失敗，改回關遊戲重開：" + next.status);
                restart(service, config.restartCount);
                break;
            default:
                service.setStatus(next.status);
        }
    }

    /** Force-stops and relaunches the game count times through the system app-info page. */
    void restart(AssistantService service, int count) {
        restarts = count;
        restartPhase = 0;
        VisionAdapter.selectWhilePlanting = false;
        go(Step.RESTART);
    }

    /** The package of the window in front. */
    static String front(AssistantService service) {
        for (AccessibilityWindowInfo window : service.getWindows()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION || window.getRoot() == null) continue;
            CharSequence name = window.getRoot().getPackageName();
            if (name != null) return name.toString();
        }
        return "";
    }

    void restarting(AssistantService service, long now) {
        if (restartPhase == 0) {
            service.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + AssistantService.GAME)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            restartPhase = 1;
            since = now;
            return;
        }
        if (restartPhase == 3) {
            if (now - since < 2_000) return;
            launchGame(service);
            if (--restarts > 0) {
                restartPhase = 0;
                return;
            }
            AssistantService.log(service, "自動恢復重開完成，重新選花");
            expands = 0;
            go(Step.ENTRY);
            return;
        }
        try (AcUi ui = new AcUi(service, front(service))) {
            if (restartPhase == 1 && ui.appInfoPage() && ui.clickForceStop()) {
                service.setStatus("已點擊皮克敏強制停止，等待系統確認");
                restartPhase = 2;
                since = now;
            } else if (restartPhase == 2 && ui.forceStopDialog() && ui.confirmForceStop()) {
                service.setStatus("已確認強制停止，等待系統停止完成後重開皮克敏");
                restartPhase = 3;
                since = now;
            }
        }
        if (now - since > 30_000) service.pause("無法重開皮克敏：應用程式資訊頁沒有可用的強制停止");
    }

    /**
     * 匯入新／舊內建路線到 AC: each built-in route file goes into AC's import form, its first
     * bookmark renamed to the configured route name. Runs off the main thread; returns the names.
     */
    static String importRoutes(AssistantService service, RunConfig config) throws Exception {
        StringBuilder done = new StringBuilder();
        for (RoutePolicy.Zone zone : new RoutePolicy.Zone[]{RoutePolicy.Zone.OLD, RoutePolicy.Zone.NEW}) {
            JSONObject file;
            try (InputStream in = service.getAssets().open(zone == RoutePolicy.Zone.NEW ? "new-route.json" : "old-route.json")) {
                file = new JSONObject(new String(AssistantService.readAll(in), StandardCharsets.UTF_8));
            }
            file.getJSONArray("bookmarks").getJSONObject(0).put("name", config.route(zone));
            String text = file.toString();
            acWait(service, "AC 畫面沒有「匯入」", ui -> {
                AcUi.Node later = ui.updateLater();
                if (later == null) return ui.click("匯入");
                // AC's update prompt is closed first; 匯入 is tried on the next snapshot.
                later.click();
                return false;
            });
            acWait(service, "AC 匯入畫面沒有唯一的輸入框", ui -> ui.fill(text));
            acWait(service, "AC 匯入畫面沒有「確定」", ui -> ui.click("確定"));
            done.append(done.length() == 0 ? "" : "、").append(config.route(zone));
        }
        return done.toString();
    }

    /** Tries an action on fresh snapshots of AC's screen for up to 10 s. */
    static void acWait(AssistantService service, String failure, Predicate<AcUi> action) throws Exception {
        for (int i = 0; i < 40; i++) {
            try (AcUi ui = new AcUi(service, AC)) {
                if (action.test(ui)) return;
            }
            Thread.sleep(250);
        }
        throw new IOException(failure);
    }
}
