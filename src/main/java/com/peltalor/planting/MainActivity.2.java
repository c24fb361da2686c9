package com.peltalor.planting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity {
    TextView status;
    RadioGroup rewardChoice;
    EditText oldName;
    EditText oldCoins;
    EditText oldFlowers;
    EditText newName;
    EditText newCoins;
    EditText newFlowers;
    EditText petals;
    EditText restarts;
    RadioGroup refreshMode;
    RadioGroup startingZone;
    RadioGroup goalMode;
    TextView coinSummary;
    TextView liveStatus;
    TextView selectionSummary;
    TextView contNotice;
    TextView notice;
    LinearLayout continuousPage;
    LinearLayout secretPage;
    LinearLayout secretLocked;
    LinearLayout root;
    LinearLayout target;
    Button tabContinuous;
    Button tabSecret;
    TextView secretDeviceText;
    TextView secretAccessText;
    TextView secretKeyText;
    /**
     * The LinkedHashMap keeps groups in insertion order. Keys double as the button labels and
     * dialog titles for showSettingsGroup.
     */
    final Map<String, List<LinearLayout>> settingGroups = new LinkedHashMap<>();

    void build() {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setTag("page");

        FrameLayout frame = new FrameLayout(this);
        scroller.addView(frame);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Together with requestFocus() below, focus starts on root, so no EditText takes focus or
        // opens the keyboard when the screen appears.
        root.setFocusableInTouchMode(true);
        root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        root.setTag("page");
        int side = dp(20);
        root.setPadding(side, dp(18), side, dp(28));
        // Caps the content column at 600dp. For example, a 1080px-wide screen at density 3 gives
        // dp(600) = 1800, so the width is 1080. A wider screen stays at 1800 and is centred.
        int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels, dp(600));
        FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(maxWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        frame.addView(root, centered);
        // Pads the scroller by the system bars and display cutout so content is not drawn under
        // them. The insets are returned unconsumed so child views still receive them.
        scroller.setOnApplyWindowInsetsListener((view, applied) -> {
            Insets insets = applied.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return applied;
        });

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(text("AC 種花助手", 28, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button changelog = button("更新內容", () -> showTextDialog("更新內容", releaseNotes(), false), false);
        changelog.setTextSize(13);
        changelog.setPadding(dp(12), 0, dp(12), 0);
        titleRow.addView(changelog, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(54)));
        root.addView(titleRow);
        root.addView(text(versionLine(), 13, true));
        space(root, 14);
        tabContinuous = button("持續種花", () -> selectTab("continuous"), false);
        tabSecret = button("祕密", () -> selectTab("secret"), false);
        pair(root, tabContinuous, tabSecret);
        space(root, 16);
        continuousPage = page();
        secretLocked = page();
        secretPage = page();
        target = secretPage;

        LinearLayout control = card("執行控制");
        control.addView(text("按下開始即同意助手讀取畫面、操作 AC／皮克敏，並依設定重開遊戲。", 13, true));
        space(control, 10);
        control.addView(notice = text("路線與門檻在開始時套用；花種偏好於下次選花套用。", 13, true));
        control.addView(liveStatus = text("", 14, false));
        full(control, "開始自動化", this::start, true);
        space(control, 12);
        pair(control, button("暫停助手", () -> {
            if (AssistantService.instance != null) AssistantService.instance.pause("已由使用者暫停");
        }, false), button("結束助手", () -> {
            if (AssistantService.instance != null) AssistantService.instance.end("已由使用者結束");
        }, false));
        full(control, "繼續原流程", () -> {
            if (AssistantService.instance != null) AssistantService.instance.resumeRun();
        }, false);
        space(control, 12);
        control.addView(text("暫停／結束助手不等於停止遊戲種花或 AC 路線；請視需要在 AC 與遊戲中停止。", 13, true));

        LinearLayout readiness = card("開始前準備");
        readiness.addView(status = text("確認中…", 14, true));
        space(readiness, 12);
        pair(readiness,
                button("啟用無障礙", () -> open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)), false),
                button("授予定位權限", this::permissions, false));
        full(readiness, "啟用上層顯示權限", this::overlayPermission, false);
        full(readiness, "開啟 AC", () -> launch("com.peltalor.mushroomscout"), false);
        space(readiness, 10);
        readiness.addView(text("AC 需已登入並完成模擬定位設定，FreeWay 速度不限（換區時只確認路線有在移動）。助手會自動開啟 AC 與路線清單；兩條路線需位於對應的新／舊時區。", 13, true));
        xiaomiSetup(readiness);

        RunConfig config = SettingsStore.load(this);
        LinearLayout start = card("開始時所在時區");
        startingZone = new RadioGroup(this);
        startingZone.setOrientation(LinearLayout.HORIZONTAL);
        for (int value = 0; value < 2; value++) {
            RadioButton option = new RadioButton(this);
            // The radio id blocks 101+, 201+, 301+ and 401+ are decoded by fixed ids in listeners
            // and check() calls, so they must not overlap.
            option.setId(101 + value);
            option.setText(value == 0 ? "目前舊時區" : "目前新時區");
            option.setTextSize(13);
            option.setMinHeight(0);
            option.setMinimumHeight(0);
            option.setPadding(dp(4), 0, dp(4), 0);
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(0, dp(54), 1);
            if (value == 0) layout.rightMargin = dp(12);
            startingZone.addView(option, layout);
        }
        // The listener is attached after this check(), so the initial selection does not write the
        // stored value back.
        startingZone.check(config.startingZone == RoutePolicy.Zone.NEW ? 102 : 101);
        start.addView(startingZone);
        // Saved at once, outside RunConfig. Id 102 stores "NEW"; any other id stores "OLD".
        startingZone.setOnCheckedChangeListener((group, checked) -> getSharedPreferences("assistant", MODE_PRIVATE)
                .edit().putString("startingZone", checked == 102 ? "NEW" : "OLD").apply());

        LinearLayout settings = card("換區依據");
        goalMode = new RadioGroup(this);
        goalMode.setOrientation(LinearLayout.HORIZONTAL);
        for (int value = 0; value < 2; value++) {
            RadioButton option = new RadioButton(this);
            option.setId(401 + value);
            option.setText(value == 0 ? "金幣" : "花朵總數");
            option.setTextSize(13);
            option.setMinHeight(0); option.setMinimumHeight(0);
            option.setPadding(dp(4), 0, dp(4), 0);
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(0, dp(54), 1);
            if (value == 0) layout.rightMargin = dp(12);
            goalMode.addView(option, layout);
        }
        settings.addView(goalMode);
        settings.addView(text("金幣：讀遊戲這次種花拿到的金幣，這一區達標就停止種花、收集、換區。花朵總數：讀遊戲左上「種植的花朵總數」，這一區種滿設定的朵數就停止種花、收集、換區，不看金幣也不管遊戲上限。花瓶用完換一瓶時，同一區的數量會接著累計。", 13, true));

        LinearLayout oldLayout = card("舊時區 → 新時區");
        oldName = field(oldLayout, "AC 路線完整名稱", config.oldRoute, false);
        oldCoins = field(oldLayout, "金幣達幾枚後離開舊時區", String.valueOf(config.oldCoins), true);
        oldFlowers = field(oldLayout, "花朵總數達幾朵後離開舊時區", String.valueOf(config.oldFlowers), true);

        LinearLayout newLayout = card("新時區 → 舊時區");
        newName = field(newLayout, "AC 路線完整名稱", config.newRoute, false);
        newCoins = field(newLayout, "金幣達幾枚後返回舊時區", String.valueOf(config.newCoins), true);
        newFlowers = field(newLayout, "花朵總數達幾朵後返回舊時區", String.valueOf(config.newFlowers), true);
        // check() runs only after both route cards have their fields, since it fires this
        // listener.
        goalMode.setOnCheckedChangeListener((group, checked) -> showGoalFields());
        goalMode.check(config.flowerGoal ? 402 : 401);
        // Called directly as well, so field visibility does not depend on whether check() fired
        // the listener.
        showGoalFields();
        newLayout.addView(text("依「換區依據」讀遊戲這次種花的金幣數或花朵總數；新畫面達標即停止、收集並接續切換。金幣模式看到遊戲上限時會原地關開遊戲、刷新後再種。", 13, true));
        full(newLayout, "匯入新／舊內建路線到 AC", this::importRoutes, false);

        LinearLayout filters = card("選花與重開");
        petals = field(filters, "少於幾片花瓣不選", String.valueOf(config.minPetals), true);
        filters.addView(text("等於門檻可選；辨識不明不選。正在使用的花瓣低於門檻，不會因此立即換瓶。", 13, true));
        space(filters, 14);
        restarts = field(filters, "每次切換時區後重開皮克敏次數", String.valueOf(config.restartCount), true);
        space(filters, 10);
        filters.addView(text("換區後刷新方式", 14, true));
        space(filters, 7);
        refreshMode = new RadioGroup(this);
        refreshMode.setOrientation(LinearLayout.HORIZONTAL);
        for (int value = 0; value < 2; value++) {
            RadioButton option = new RadioButton(this);
            option.setId(301 + value);
            option.setText(value == 0 ? "快速刷新" : "關遊戲重開");
            option.setTextSize(13);
            option.setMinHeight(0);
            option.setMinimumHeight(0);
            option.setPadding(dp(4), 0, dp(4), 0);
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(0, dp(54), 1);
            if (value == 0) layout.rightMargin = dp(12);
            refreshMode.addView(option, layout);
        }
        // Refresh mode is read from and written to SettingsStore directly. As with startingZone,
        // the listener comes after check() to avoid an extra write.
        refreshMode.check(SettingsStore.quickRefresh(this) ? 301 : 302);
        filters.addView(refreshMode);
        refreshMode.setOnCheckedChangeListener((group, checked) -> SettingsStore.quickRefresh(
                this, checked == 301));
        filters.addView(text("停止種花 → 收集 → 換時區路線 → 刷新 → 選花種花。快速刷新不關遊戲：首頁點頭像 → 齒輪 → 左下 ×，「齒輪 → ×」做上面的次數後關掉個人頁；做不下去會自動改回關遊戲重開。新、舊時區都套用此次數；0 次略過。", 13, true));

        LinearLayout rewards = card("三選一獎勵");
        rewardChoice = new RadioGroup(this);
        rewardChoice.setOrientation(LinearLayout.HORIZONTAL);
        String[] chestLabels = {"左", "中", "右"};
        for (int value = 0; value < 3; value++) {
            RadioButton option = new RadioButton(this);
            option.setId(201 + value);
            option.setText(chestLabels[value]);
            option.setTextSize(14);
            option.setMinHeight(dp(54));
            rewardChoice.addView(option,
                    new LinearLayout.LayoutParams(0, dp(54), 1));
        }
        // Expects rewardChoice in 0–2, giving ids 201–203. Any other value leaves no button
        // checked.
        rewardChoice.check(config.rewardChoice + 201);
        rewards.addView(rewardChoice);
        rewards.addView(text("三張獎勵依這個位置領取；只剩兩個金盆時隨機選一個。已選取時直接確認，接著蒐集。預設三選一選中間。", 13, true));

        LinearLayout coins = card("金幣累計紀錄");
        coins.addView(coinSummary = text("讀取中…", 18, false));
        space(coins, 12);
        coins.addView(text("每段首次確認的金幣也計入，包含開始時已顯示的數量；之後只加確認增加的差額。新區 1、舊區 50，完整記錄為 51。暫停期間不補算，續跑及清空後不重加基準。每輪依開始區順序合計；本次執行包含所有輪次。舊版已排除的基準保留原紀錄，不自動回補。", 13, true));
        space(coins, 12);
        pair(coins, button("查看金幣紀錄", () -> showRunSummary(0, 0), false),
                button("清空金幣紀錄", this::confirmClearCoins, false));
        full(coins, "結算紀錄（舊／新時區）", this::showSettlementFolders, false);
        coins.addView(text("耗時從開始／抵達該時區起算，含選花、重開與等待；暫停及切區途中不計。切區前保存該段小計。舊版本只有金幣，耗時從本版開始記錄。", 13, true));

        LinearLayout preferences = card("外觀與工具");
        pair(preferences, button("淺色主題", () -> theme("light"), false),
                button("深色主題", () -> theme("dark"), false));
        full(preferences, "跟隨系統主題", () -> theme("system"), false);
        full(preferences, "校正遊戲種花入口", this::calibrate, false);
        space(preferences, 10);
        preferences.addView(text("首次使用：開啟皮克敏首頁，點校正後在遊戲的種花入口點一下；該次點擊只記錄位置，不會操作遊戲。", 13, true));
        full(preferences, "匯出金幣辨識紀錄", this::exportCoinEvidence, false);
        space(preferences, 8);
        preferences.addView(text("金幣異常時會在本機保留最近12張計數列小圖；可匯出供檢查，不會自動傳送。", 13, true));
        full(preferences, "更新內容",
                () -> showTextDialog("更新內容", releaseNotes(), false), false);

        // Cleared first so a second build() does not keep views from an earlier layout.
        settingGroups.clear();
        settingGroups.put("開始前準備", List.of(readiness));
        settingGroups.put("路線與執行", List.of(settings, oldLayout, newLayout, filters, rewards));
        settingGroups.put("外觀與工具", List.of(preferences));
        for (List<LinearLayout> hidden : settingGroups.values()) {
            // These cards leave the main page and are shown later through showSettingsGroup,
            // looked up by the same keys.
            for (LinearLayout view : hidden) secretPage.removeView(view);
        }
        LinearLayout settingsHome = card("設定");
        secretPage.removeView(settingsHome);
        // Index 2 needs at least two children left on secretPage, otherwise addView throws
        // IndexOutOfBoundsException.
        secretPage.addView(settingsHome, 2);
        settingsHome.addView(selectionSummary = text(
                FlowerPreferences.load(this).summary(), 14, true));
        full(settingsHome, "選花順序與顏色", this::showFlowerSettings, false);
        pair(settingsHome, button("路線與執行",
                () -> showSettingsGroup("路線與執行"), false),
                button("外觀與工具",
                () -> showSettingsGroup("外觀與工具"), false));
        full(settingsHome, "開始前準備",
                () -> showSettingsGroup("開始前準備"), false);

        // Move the muted explanation texts of the coin card into a dialog.
        StringBuilder explanation = new StringBuilder();
        List<View> collapsed = new ArrayList<>();
        // Matches are only collected here and removed in the next loop, because removing inside
        // this loop would shift later children and skip one.
        for (int index = 0; index < coins.getChildCount(); index++) {
            View child = coins.getChildAt(index);
            if (child instanceof TextView && "muted".equals(child.getTag())) {
                // Each text is followed by a blank line, so the dialog text ends with two trailing
                // newlines.
                explanation.append(((TextView) child).getText()).append("\n\n");
                collapsed.add(child);
            }
        }
        for (View child : collapsed) coins.removeView(child);
        full(coins, "紀錄說明", () -> showTextDialog("金幣與耗時說明",
                explanation.toString(), false), false);
        buildContinuous();
        // Reset after buildContinuous() so the log and device cards go to secretPage.
        target = secretPage;
        logCard();
        TextView[] cacheViews = deviceCard(true);
        secretDeviceText = cacheViews[0];
        secretAccessText = cacheViews[1];
        secretKeyText = text("", 13, true);
        LinearLayout accessParent = (LinearLayout) secretAccessText.getParent();
        // Puts the key line directly under the access line, in whatever parent holds it.
        accessParent.addView(secretKeyText, accessParent.indexOfChild(secretAccessText) + 1);
        buildSecretLock();
        target = null;
        // Copies later changes of notice to contNotice. The text set at creation does not trigger
        // the watcher. The null check covers the case where contNotice was never assigned.
        notice.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void afterTextChanged(Editable output) {
                if (contNotice != null) contNotice.setText(output.toString());
            }
        });

        String savedTab = getSharedPreferences("assistant", MODE_PRIVATE)
                .getString("homeTab", "continuous");
        setContentView(scroller);
        // Runs after setContentView so root is attached when it takes focus.
        root.requestFocus();
        selectTab("secret".equals(savedTab) ? "secret" : "continuous");
        applyTheme();
        // Shows the cached access state first; refresh() then updates the rest.
        showAccess(CloudAccess.cached(this), null);
        refresh();
    }
}
