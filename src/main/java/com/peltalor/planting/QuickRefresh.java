package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 快速刷新：首頁左下三條線 → 選單「設定」→ 設定頁左下 × 回選單，重複 cycles 次後收起選單回首頁。 */
final class QuickRefresh {
    enum Page { HOME, MAP, MENU, PROFILE, SETTINGS, MOVING, OTHER }

    /** 這一幀讀到的畫面和要按的位置。 */
    static final class Read {
        Page page = Page.OTHER;
        Point menu;      // 首頁左下角三條線
        Point back;      // 地圖左下角「<」
        Point settings;  // 選單裡的「設定」按鈕
        Point close;     // 左下角「×」（選單／個人頁／設定頁）
        boolean menuFound;  // 有沒有找到三條線
        boolean closeFound; // × 是不是照像素確認的；false 就是預設位置
        String settingsFrom = ""; // 「設定」怎麼定位的
        String note = "";
        String menuMiss = "";
        int steps = -1;  // 讀到的步數，-1 是沒讀
        String text() {
            return label(page)
                    + (menu != null ? "，左下≡=" + menu.x + "," + menu.y + (menuFound ? "（像素確認）" : "（預設位置）") : "")
                    + (back != null ? "，左下<=" + back.x + "," + back.y : "")
                    + (settings != null ? "，設定鈕=" + settings.x + "," + settings.y + "（" + settingsFrom + "）" : "")
                    + (close != null ? "，左下×=" + close.x + "," + close.y
                    + (closeFound ? "（像素確認）" : "（預設位置）") : "")
                    + (note.isEmpty() ? "" : "，" + note)
                    + (steps >= 0 ? "，步數=" + steps : "");
        }
    }

    static final class Step {
        enum Kind { WAIT, TAP, BACK, DONE, FAIL }
        final Kind kind;
        final Page page;        // 這個判斷看到的畫面
        final Point point;      // 要按的座標（只有 TAP）
        final String status;
        String log = ""; // 有畫面變了才有：「快速刷新畫面：…」，沒變是空字串
        Step(Kind kind, Page page, Point point, String status) {
            this.kind = kind; this.page = page; this.point = point; this.status = status;
        }
    }

    static final float CLOSE_LEFT = 0.0965f;   // 左下 × 中心離畫面左邊的距離（乘畫面寬）
    static final float CLOSE_BOTTOM = 0.0982f; // 左下 × 中心離畫面下邊的距離（乘畫面寬）
    static final float SEARCH = 0.05f;   // 找圖示中心的範圍 ±寬度5%
    static final float CROSS_HALF = 0.0119f; // 「×」半臂長（乘畫面寬）

    static final long STALL_MS = 25_000L;   // 這麼久沒有進展就放棄
    static final int MAX_BACKS = 3;        // 返回鍵最多按幾次
    static final long RETRY_MS = 3_000L;   // 點了還在同一頁，等這麼久再點一次
    static final int MAX_RETRIES = 3;
    static final long INSIDE_MS = 6_000L;  // 最近這麼久內看過選單／設定頁／個人頁就算還在流程裡

    static final long SETTLE_MS = 1_200L; // 點擊後先等畫面切換

    static final String[] SETTINGS_ITEMS = {"帳號", "通知", "聲音", "隱私權", "輔助功能", "生活記錄", "活動挑戰", "幫助", "關於Pikmin"};
    static final String[] MENU_ITEMS = {"皮克敏", "花苞", "明信片", "AR相機", "參加活動", "遊玩指南"};

    boolean opened;      // 已經開過選單
    Page lastPage;
    long pageAt;         // 第一次看到目前這張畫面的時間
    Page tappedOn;
    long tapAt = -1, insideAt = -1, backAt = -1;
    int backs, retries;
    long progressAt;
    final int cycles;
    int done;

    /**
     * cycles below 1 is raised to 1.
     */
    QuickRefresh(int cycles, long now) { this.cycles = Math.max(1, cycles); progressAt = now; }

    /** 返回鍵次數沒用完、離上次按返回也夠久才准再按 */
    boolean backAllowed(long now) {
        // Both limits must hold: at most MAX_BACKS presses and at least BACK_GAP_MS between them.
        return backs < MAX_BACKS && (backAt < 0 || now - backAt >= BACK_GAP_MS);
    }

    void backPressed(long now) { backs++; backAt = now; hold(now); }

    boolean inside(long now) { return insideAt >= 0 && now - insideAt < INSIDE_MS; }

    static final long BACK_GAP_MS = 2_500L;    // 兩次返回之間最少間隔
    static final long BUTTON_WAIT_MS = 4_000L; // 等左下 × 確認出現最多這麼久，過了就照預設位置點

    String status() {
        // done is capped at cycles for display.
        return "快速刷新 " + Math.min(done, cycles) + " / " + cycles + "（左下三條線 → 設定 → 左下 ×）";
    }

    /** 太久沒有進展就回傳失敗原因，否則 null */
    String stalled(long now) {
        if (now - progressAt >= STALL_MS)
            return "快速刷新 " + (STALL_MS / 1000) + " 秒沒有進展（最後畫面=" + (lastPage == null ? "未辨識" : label(lastPage)) + "）";
        return null;
    }

    /**
     * progressAt only moves forward, so an earlier now cannot undo newer progress.
     */
    void hold(long now) { progressAt = Math.max(progressAt, now); }

    void tapped(Page page, long now) {
        tapAt = now;
        // Only a tap on a new page resets progressAt; repeated taps on the same page do not
        // postpone the stall.
        if (tappedOn == page) retries++; else { retries = 0; progressAt = now; }
        tappedOn = page;
        if (page == Page.HOME) opened = true;
    }

    /** 依這一幀讀到的畫面決定下一步；now 用在點擊等待，pageNow 用在畫面計時與進展判斷 */
    Step decide(Read read, long now, long pageNow) {
        Page page = read == null ? Page.OTHER : read.page;
        // The log line is filled only on the frame where the page changes, so a page held for many
        // frames is logged once.
        String seen = page != lastPage
                ? "快速刷新畫面：" + (read == null ? label(page) : read.text()) + "，已完成 " + done + " / " + cycles : "";
        if (page != lastPage) pageAt = pageNow;
        // MOVING also refreshes insideAt, so a slow slide between menu and settings still counts
        // as inside the flow for INSIDE_MS.
        if (page == Page.MENU || page == Page.SETTINGS || page == Page.PROFILE || page == Page.MOVING) insideAt = pageNow;
        lastPage = page;
        Step step = next(read, page, now, pageNow);
        step.log = seen;
        return step;
    }

    private Step next(Read read, Page page, long now, long pageNow) {
        // The stall check runs before the settle wait, so a stalled run fails even right after a
        // tap.
        String dead = stalled(pageNow);
        if (dead != null) return new Step(Step.Kind.FAIL, page, null, dead);
        if (tapAt >= 0 && now < tapAt + SETTLE_MS) return waiting(page, "已點擊，等待畫面切換");

        if (page == Page.SETTINGS) {
            // When × is not confirmed within BUTTON_WAIT_MS, read.close holds the default corner,
            // so the tap goes there.
            if (!read.closeFound && pageNow - pageAt < BUTTON_WAIT_MS)
                return waiting(page, "設定頁：等左下 × 出現");
            return tap(Page.SETTINGS, read.close, "設定頁：點左下 × 回選單（第 " + (done + 1) + " / " + cycles + " 次）", now);
        }
        if (page == Page.MENU) {
            // Coming back to the menu after tapping settings closes one cycle; clearing tappedOn
            // keeps the next frame from counting it again.
            if (tappedOn == Page.SETTINGS) { done++; tappedOn = null; retries = 0; progressAt = pageNow; }
            opened = true;
            if (done >= cycles) {
                // Before giving up on a confirmed ×, wait up to BUTTON_WAIT_MS from when this page
                // was first seen.
                if (!read.closeFound && pageNow - pageAt < BUTTON_WAIT_MS)
                    return waiting(page, "選單：等左下 × 出現");
                if (read.closeFound) return tap(Page.MENU, read.close, "已完成 " + done + " / " + cycles + " 次，點選單左下 × 收起選單", now);
                return closeMenu(read, now);
            }
            if (read.settings == null) return waiting(page, "選單：還沒看到「設定」鈕");
            return tap(Page.MENU, read.settings, "選單：點「設定」（第 " + (done + 1) + " / " + cycles + " 次）", now);
        }
        if (page == Page.PROFILE) {
            if (!read.closeFound && pageNow - pageAt < BUTTON_WAIT_MS)
                return waiting(page, "個人頁：等左下 × 出現");
            return tap(Page.PROFILE, read.close, "不是要去的個人頁：點左下 × 回去", now);
        }
        if (page == Page.MAP) {
            if (opened && done >= cycles) return new Step(Step.Kind.DONE, page, null, "快速刷新完成 " + done + " / " + cycles + "，已回到地圖");
            return tap(Page.MAP, read.back, "種花地圖：點左下 < 回首頁", now);
        }
        if (page == Page.HOME) {
            if (read.menu == null) return waiting(page, "首頁左下三條線還沒確認，先不算回到首頁");
            // 記下三條線的位置，選單收不起來時拿來點
            menuAt = new Point(read.menu);
            // The settings × can also land straight on home, so a cycle is counted here too.
            if (tappedOn == Page.SETTINGS) { done++; tappedOn = null; retries = 0; progressAt = pageNow; }
            // DONE needs opened as well, so a run that starts on home with done already at cycles
            // still opens the menu once.
            if (opened && done >= cycles) return new Step(Step.Kind.DONE, page, null, "快速刷新完成 " + done + " / " + cycles + "，已回到首頁");
            return tap(Page.HOME, read.menu, "首頁：點左下三條線打開選單", now);
        }
        if (page == Page.MOVING) return waiting(page, "選單與設定頁還在切換，等畫面停好");
        return waiting(page, "等待首頁／選單／設定頁");
    }

    /** 找不到按鈕就等；點過還在同一頁就等一下再點，重試太多就失敗 */
    private Step tap(Page page, Point point, String status, long now) {
        if (point == null) return waiting(page, status + "：還沒找到按鈕");
        // A repeat tap on the same page waits RETRY_MS first; with MAX_RETRIES 3 the failure comes
        // after the fourth tap, since retries counts from 0.
        if (tappedOn == page) {
            if (now < tapAt + RETRY_MS) return waiting(page, "已點擊，還在" + label(page) + "，再等一下確認是否沒點到");
            if (retries >= MAX_RETRIES)
                return fail(label(page) + "的按鈕點了 " + (retries + 1) + " 次畫面都沒變");
        }
        return new Step(Step.Kind.TAP, page, point, status);
    }

    private Step fail(String status) { return new Step(Step.Kind.FAIL, lastPage, null, status); }

    /** 完成後左下 × 沒確認：返回鍵與點左下輪流試著收起選單 */
    private Step closeMenu(Read read, long now) {
        if (tappedOn == Page.MENU) {
            if (now < tapAt + RETRY_MS) return waiting(Page.MENU, "已收起，還在選單，再等一下確認");
            if (retries >= MAX_RETRIES)
                return fail("選單按返回、點左下輪流 " + (retries + 1) + " 次都沒收起來");
        }
        String prefix = "已完成 " + done + " / " + cycles + " 次，";
        // 上一次收起沒成功時，偶數次點左下，其餘按返回
        if (tappedOn == Page.MENU && retries % 2 == 0)
            return new Step(Step.Kind.TAP, Page.MENU, menuAt != null ? menuAt : read.close,
                    prefix + "按返回沒收起，點" + (menuAt != null ? "首頁三條線的位置" : "左下量好的位置") + "收起選單");
        return new Step(Step.Kind.BACK, Page.MENU, null, prefix + "左下 × 沒看到，按返回收起選單");
    }

    private Step waiting(Page page, String reason) {
        return new Step(Step.Kind.WAIT, page, null, status() + "：" + reason);
    }

    /** 首頁三條線的位置，選單收不起來時拿來點 */
    Point menuAt;

    static String label(Page page) {
        if (page == Page.HOME) return "首頁";
        if (page == Page.MAP) return "種花地圖";
        if (page == Page.MENU) return "選單";
        if (page == Page.PROFILE) return "個人頁";
        if (page == Page.SETTINGS) return "設定頁";
        if (page == Page.MOVING) return "換頁中（選單與設定頁的字都在）";
        return "其他畫面";
    }

    /** 從截圖和 OCR 文字判斷畫面，並找出左下圖示與「設定」的位置 */
    static Read read(Bitmap bitmap, Rect screen, List<CoinVision.Line> lines, boolean controls) {
        Read read = new Read();
        if (bitmap == null || screen == null || screen.isEmpty()) return read;
        // The screen rect must lie fully inside the bitmap, otherwise an OTHER read is returned.
        if (!new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()).contains(screen)) return read;
        float width = screen.width();
        // Both offsets scale by width. For a 1080 wide screen the corner sits 104 px right of left
        // and 106 px above bottom.
        Point corner = new Point(screen.left + Math.round(CLOSE_LEFT * width), screen.bottom - Math.round(CLOSE_BOTTOM * width));
        read.page = page(lines, screen, false);
        // Text wins first; only when it finds nothing do shop, dashboard controls and the map back
        // icon decide.
        if (read.page == Page.OTHER) {
            CoinVision.Line shop = shop(lines, screen);
            boolean dashboard = controls || HomeVision.dashboardControls(bitmap, screen);
            if (shop != null && (dashboard || dashboardText(lines, screen))) read.page = Page.HOME;
            else if ((read.back = HomeVision.mapBack(bitmap, screen)) != null) read.page = Page.MAP;
            else if (dashboard) { read.page = Page.HOME; read.note = "沒有看到「商店」"; }
        }
        if (read.page == Page.HOME) {
            // The probe step grows with width: 1080 gives step 4 over a ±54 px square, about 784
            // probes instead of 11881.
            Point menu = locate(screen, corner, width, Math.max(1, Math.round(width / 300f)),
                    (x, y) -> HomeVision.menuGlyph(bitmap, screen, x, y));
            if (menu == null) {
                menu = menuText(lines, screen, corner);
                if (menu != null) read.note = (read.note.isEmpty() ? "" : read.note + "，") + "≡ 由文字「三」確認";
            }
            // A × in the home corner only adds a note; menu stays null, so home is not confirmed.
            if (menu == null && locate(screen, corner, width, 1, (x, y) -> crossAt(bitmap, screen, x, y, width * CROSS_HALF)) != null)
                read.note = (read.note.isEmpty() ? "" : read.note + "，") + "左下是 × 不是三條線（選單或其他頁開著）";
            read.menuFound = menu != null;
            read.menu = menu;
        }
        if (read.page == Page.MENU) {
            String[] from = new String[1];
            read.settings = settingsButton(lines, screen, from);
            // 前綴「!」表示畫面還在切換
            if (from[0].startsWith("!")) { read.page = Page.MOVING; read.note = from[0].substring(1); }
            else read.settingsFrom = from[0];
            if (read.page == Page.MENU && read.settings == null)
                read.menuMiss = (from[0].isEmpty() ? "原因不明" : from[0]) + "；選單讀到的字=" + lowerText(lines, screen);
        }
        if (read.page == Page.MENU || read.page == Page.PROFILE || read.page == Page.SETTINGS) {
            Point close = locate(screen, corner, width, 1, (x, y) -> crossAt(bitmap, screen, x, y, width * CROSS_HALF));
            read.closeFound = close != null;
            // When no × is confirmed, the corner default is used and closeFound stays false.
            read.close = close != null ? close : corner;
        }
        if (read.page == Page.HOME || read.page == Page.MENU) read.steps = StepGate.read(lines, screen);
        return read;
    }

    static String clean(String text) {
        if (text == null) return "";
        // All whitespace is dropped so OCR spacing never breaks a match; null becomes empty.
        return text.replaceAll("\\s", "");
    }

    static boolean fastPage(List<CoinVision.Line> lines, Rect screen) {
        Page page = page(lines, screen, false);
        return page == Page.MENU || page == Page.PROFILE || page == Page.SETTINGS || page == Page.MOVING;
    }

    /** 只靠 OCR 文字分辨選單、設定頁、個人頁；兩種字同時出現就當成還在換頁 */
    static Page page(List<CoinVision.Line> lines, Rect screen, boolean fallbackHome) {
        Set<String> settingsSeen = new HashSet<>();
        Set<String> menuSeen = new HashSet<>();
        Set<String> profileSeen = new HashSet<>();
        float topSetting = Float.MAX_VALUE;
        boolean title = false, logout = false;
        int lowSettings = 0;
        for (CoinVision.Line line : lines) {
            if (!screen.contains(line.box.centerX(), line.box.centerY())) continue;
            String text = clean(line.text);
            for (String item : SETTINGS_ITEMS) {
                // Account ID lines are skipped so the profile page's account row does not count as
                // the settings item.
                if (text.contains(item) && !text.contains("帳號ID") && !text.contains("帳號:")) {
                    settingsSeen.add(item);
                    // Lines in the top 10% are left out of topSetting.
                    if (line.box.centerY() > screen.top + screen.height() * 0.1f) topSetting = Math.min(topSetting, line.box.centerY());
                    if (line.box.centerY() > screen.top + screen.height() * 0.4f) lowSettings++;
                }
            }
            // Menu items count only as short lines in the lower 60% of the screen.
            if (text.length() <= 6 && line.box.centerY() > screen.top + screen.height() * 0.4f) {
                for (String item : MENU_ITEMS) {
                    if (text.contains(item)) menuSeen.add(item);
                }
            }
            if (text.equals("設定") && line.box.centerY() < screen.top + screen.height() * 0.25f) title = true;
            if (text.equals("登出")) logout = true;
            if (text.contains("編輯Mi")) profileSeen.add("編輯Mii");
            if (text.contains("帳號ID") || text.startsWith("帳號:") || text.startsWith("帳號：")) profileSeen.add("帳號ID");
            if (text.contains("合計步")) profileSeen.add("合計步數");
            if (text.contains("社群日徽章")) profileSeen.add("社群日徽章");
            if (text.contains("當地活動")) profileSeen.add("當地活動");
        }
        // Three settings items need a title or logout as backup; five are enough alone.
        boolean settings = settingsSeen.size() >= 3 && (title || logout || settingsSeen.size() >= 5);
        boolean menu = menuSeen.size() >= 3;
        boolean settingsAtTop = title || logout || topSetting < screen.top + screen.height() * 0.35f;
        // Menu text together with any settings evidence means the two pages overlap mid slide.
        if (menu && (settings || lowSettings > 0)) return Page.MOVING;
        // Settings items that do not reach the top 35% mean the page is still sliding in.
        if (settings) return settingsAtTop ? Page.SETTINGS : Page.MOVING;
        if (menu) return Page.MENU;
        // Profile needs two distinct markers; "編輯Mi" matches even when the last character is cut.
        if (profileSeen.size() >= 2) return Page.PROFILE;
        if (fallbackHome) return Page.HOME;
        return Page.OTHER;
    }

    /** 找選單裡的「設定」：讀到字就檢查位置，讀不到就從「參加活動」往下一排推算。
     *  out[0] 記怎麼定位的，前綴「!」表示畫面還在切換 */
    static Point settingsButton(List<CoinVision.Line> lines, Rect screen, String[] out) {
        List<CoinVision.Line> found = new ArrayList<>();
        CoinVision.Line join = null, card = null, pet = null, guide = null;
        for (CoinVision.Line line : lines) {
            if (!screen.contains(line.box.centerX(), line.box.centerY())) continue;
            if (line.box.centerY() < screen.top + screen.height() * 0.4f) continue; // 只看畫面下半的選單
            String text = clean(line.text);
            // A short line ending in 設定 also counts, in case OCR adds a leading character.
            if ("設定".equals(text) || (text.length() <= 3 && text.endsWith("設定"))) {
                found.add(line); continue;
            }
            if (text.length() <= 6 && text.contains("參加活動")) {
                join = line; continue;
            }
            if (text.length() <= 6 && text.contains("明信片")) {
                card = line; continue;
            }
            if (text.length() <= 6 && text.contains("遊玩指南")) {
                guide = line; continue;
            }
            if (text.length() <= 6 && (text.contains("皮克敏") || text.contains("花苞")))
                { if (pet == null) pet = line; }
        }
        out[0] = "";
        // Two or more settings labels in the lower half mean the settings page title is sliding
        // past.
        if (found.size() > 1) {
            out[0] = "!讀到 " + found.size() + " 個「設定」（設定頁還在滑動）";
            return null;
        }
        // 用讀到的選單項目量出一排的高度
        int gap;
        // Row height priority: join minus card must itself reach 8% width; guide–pet and join–pet
        // span two rows, hence the halving.
        if (join != null && card != null && join.box.centerY() - card.box.centerY() >= screen.width() * 0.08f)
            gap = join.box.centerY() - card.box.centerY();
        else if (card != null && pet != null) gap = card.box.centerY() - pet.box.centerY();
        else if (guide != null && card != null) gap = guide.box.centerY() - card.box.centerY();
        else if (guide != null && pet != null) gap = (guide.box.centerY() - pet.box.centerY()) / 2;
        else if (join != null && pet != null) gap = (join.box.centerY() - pet.box.centerY()) / 2;
        else gap = -1;
        // A row gap is trusted only between 8% and 20% width, 86.4 to 216 px on a 1080 wide
        // screen.
        boolean rowGap = gap >= screen.width() * 0.08f && gap <= screen.width() * 0.2f;
        if (found.size() == 1) {
            CoinVision.Line settings = found.get(0);
            // With a row gap, the label must lie within 0.35 gap of one row below join.
            if (rowGap && join != null && Math.abs(settings.box.centerY() - (join.box.centerY() + gap)) > gap * 0.35f) {
                out[0] = "!「設定」不在「參加活動」下一排（多半是設定頁標題，還在滑動）";
                return null;
            }
            // The label must share join's column within 12% width, 129.6 px at 1080.
            if (join != null && Math.abs(settings.box.left - join.box.left) > screen.width() * 0.12f) {
                out[0] = "!「設定」不在「參加活動」那一欄";
                return null;
            }
            if (!rowGap && join != null && settings.box.centerY() <= join.box.centerY()) {
                out[0] = "!「設定」在「參加活動」上面（不是選單那顆）";
                return null;
            }
            out[0] = "讀到「設定」";
            return new Point(settings.box.centerX(), settings.box.centerY());
        }
        if (join == null) {
            out[0] = "沒讀到「設定」也沒讀到「參加活動」";
            return null;
        }
        if (!rowGap) {
            out[0] = "沒讀到「設定」，排距量不出來（皮克敏／花苞、明信片、遊玩指南讀不全）";
            return null;
        }
        // With no label read, the button is placed one row below join.
        Point point = new Point(join.box.centerX(), join.box.centerY() + gap);
        if (!screen.contains(point.x, point.y)) {
            out[0] = "由「參加活動」推算的位置在畫面外";
            return null;
        }
        out[0] = "由「參加活動」往下一排推算";
        return point;
    }

    /** 畫面下半讀到的字（最多 16 行），找不到「設定」時記進 log */
    static String lowerText(List<CoinVision.Line> lines, Rect screen) {
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (CoinVision.Line line : lines) {
            if (screen.contains(line.box.centerX(), line.box.centerY())
                    && line.box.centerY() >= screen.top + screen.height() * 0.4f) {
                // count keeps rising past 16, but only the first 16 lines, each cut to 30
                // characters, are written.
                if (count++ < 16) {
                    String text = line.text;
                    out.append(text.substring(0, Math.min(30, text.length()))).append('@').append(line.box).append('|');
                }
            }
        }
        if (out.length() == 0) return "（沒有讀到字）";
        return out.toString();
    }

    /** OCR 把三條線讀成「三」或「≡」時，靠文字找位置 */
    static Point menuText(List<CoinVision.Line> lines, Rect screen, Point corner) {
        // Only an exact 三 or ≡ within 6% width of the corner on both axes counts.
        float reach = screen.width() * 0.06f;
        for (CoinVision.Line line : lines) {
            String text = clean(line.text);
            if ((text.equals("三") || text.equals("≡"))
                    && Math.abs(line.box.centerX() - corner.x) <= reach
                    && Math.abs(line.box.centerY() - corner.y) <= reach)
                return new Point(line.box.centerX(), line.box.centerY());
        }
        return null;
    }

    /** 首頁右半邊中段的「商店」；讀到不只一個就不算 */
    static CoinVision.Line shop(List<CoinVision.Line> lines, Rect screen) {
        CoinVision.Line shop = null;
        for (CoinVision.Line line : lines) {
            String text = clean(line.text);
            if (text.contains("商店") && text.length() <= 4 && screen.contains(line.box.centerX(), line.box.centerY())
                    && line.box.centerX() > screen.left + screen.width() * 0.5f
                    && line.box.centerY() >= screen.top + screen.height() * 0.3f
                    && line.box.centerY() <= screen.top + screen.height() * 0.8f) {
                // A second match makes the shop ambiguous, so neither is used.
                if (shop != null) return null;
                shop = line;
            }
        }
        return shop;
    }

    static boolean dashboardText(List<CoinVision.Line> lines, Rect screen) {
        for (CoinVision.Line line : lines) {
            String text = clean(line.text);
            if (screen.contains(line.box.centerX(), line.box.centerY())
                    && (text.equals("步數") || text.matches(".*星期[一二三四五六日].*")))
                return true;
        }
        return false;
    }

    /** 在 center 周圍 ±寬度 SEARCH 內每隔 step 點試 probe，回傳命中點的平均位置 */
    static Point locate(Rect screen, Point center, float width, int step, Probe probe) {
        int reach = Math.round(width * SEARCH);
        long sumX = 0, sumY = 0;
        int hits = 0;
        for (int y = center.y - reach; y <= center.y + reach; y += step) {
            for (int x = center.x - reach; x <= center.x + reach; x += step) {
                // Points outside the screen are skipped; the result is the average of all hits, or
                // null with none.
                if (screen.contains(x, y) && probe.at(x, y)) {
                    sumX += x;
                    sumY += y;
                    hits++;
                }
            }
        }
        if (hits == 0) return null;
        return new Point(Math.round(sumX / (float) hits), Math.round(sumY / (float) hits));
    }

    static int lum(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    static int px(Bitmap bitmap, Rect screen, int x, int y) {
        // Coordinates are clamped to the screen edges, so probes near a border read edge pixels.
        return bitmap.getPixel(Math.max(screen.left, Math.min(screen.right - 1, x)),
                Math.max(screen.top, Math.min(screen.bottom - 1, y)));
    }

    /** (x, y) 是不是「×」中心：上下左右四點亮度要接近（背景），兩條斜線上要有夠多點明顯比背景暗或亮 */
    static boolean crossAt(Bitmap bitmap, Rect screen, int x, int y, float half) {
        int[] ring = new int[4];
        int[][] axes = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int min = 255, max = 0, sum = 0;
        for (int i = 0; i < 4; i++) {
            // The ring samples lie on the axes, between the diagonal arms of an ×, and must be one
            // background tone within 40.
            int lum = lum(px(bitmap, screen, x + Math.round(axes[i][0] * half * 0.85f), y + Math.round(axes[i][1] * half * 0.85f)));
            ring[i] = lum;
            min = Math.min(min, lum);
            max = Math.max(max, lum);
            sum += lum;
        }
        if (max - min > 40) return false;
        int background = sum / 4;
        int dark = 0, light = 0;
        float[] steps = {0.3f, 0.6f, 0.9f};
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dy = -1; dy <= 1; dy += 2) {
                for (float t : steps) {
                    // Twelve samples, four diagonals at 0.3, 0.6 and 0.9 of half. At width 1080,
                    // half is 12.85 px: offsets 4, 8 and 12 px, ring at 11 px.
                    int lum = lum(px(bitmap, screen, x + Math.round(dx * half * t), y + Math.round(dy * half * t)));
                    if (lum <= background - 45) dark++;
                    else if (lum >= background + 45) light++;
                }
            }
        }
        // At least 10 of the 12 must differ from background by 45 in the same direction.
        return Math.max(dark, light) >= 10;
    }

    interface Probe {
        boolean at(int x, int y);
    }
}
