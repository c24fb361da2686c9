package com.peltalor.planting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
	static final String CONT_READY = "持續種花 · 開始前準備";
	static final String CONT_EXTRA = "持續種花 · 外觀與工具";
	static final int EXPORT_COINS = 51, EXPORT_SESSION_LOG = 52;
	static final Set<String> RUN_SETTING_KEYS = Set.of("oldRoute", "newRoute", "petals",
			"oldCoins", "newCoins", "restarts", "startingZone", "rewardChoice",
			"quickRefresh", "goal", "oldFlowers", "newFlowers");
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The LinkedHashMap keeps groups in insertion order. Keys double as the button labels and
	 * dialog titles for showSettingsGroup.
	 */
	final Map<String, List<LinearLayout>> settingGroups = new LinkedHashMap<>();
	LinearLayout root;
	LinearLayout target;
	TextView status;
	TextView liveStatus;
	TextView notice;
	TextView deviceText;
	TextView accessText;
	// Widgets
	EditText oldName;
	EditText newName;
	EditText petals;
	EditText oldCoins;
	EditText newCoins;
	EditText restarts;
	EditText oldFlowers;
	EditText newFlowers;
	RadioGroup goalMode;
	RadioGroup startingZone;
	RadioGroup refreshMode;
	RadioGroup rewardChoice;
	TextView selectionSummary;
	FlowerSettingsEditor flowerEditor;
	FlowerSettingsEditor contFlowerEditor;
	LinearLayout continuousPage;
	/** 持續種花即時狀態。 */
	TextView contLive;
	TextView contNotice;
	TextView contStatus;
	TextView contSummary;
	Button tabContinuous;
	Button tabSecret;
	Dialog textDialog;
	LinearLayout dialogCard;
	TextView dialogText;
	long cloudCheckedAt;
	/** 目前開著的小型對話框。 */
	FixedStageDialog cloudDialog;
	String cloudDialogKind = "";
	SettlementFolderDialog settlementFolders;
	FixedStageDialog settingsDialog;
	TextView coinSummary;
	Button coinOlder;
	boolean coinHistoryOpen;
	boolean coinSegments;
	long coinDetailsSession;
	long coinNextPage;
	long coinPageBefore;
	boolean coinRunOpen;
	long coinRunSession;
	long coinRunBefore;
	long coinRunNext;
	Button runNext;
	Button runOlder;
	Button runPrevious;
	private boolean exportingCoins;
	private boolean exportingSessionLog;
	TextView secretLockState;
	TextView secretAccessText;
	TextView secretDeviceText;
	TextView secretKeyText;
	LinearLayout secretLocked;
	LinearLayout secretPage;
	/**
	 * Reacts only to run-setting keys and reloads the fields on the main thread. It skips the
	 * reload while the settings dialog is open, before the form is built (oldName is still null),
	 * or once the activity is going away.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener settingsWatcher = (prefs, key) -> {
		if (key != null && RUN_SETTING_KEYS.contains(key)) {
			handler.post(() -> {
				if (settingsDialog == null && oldName != null && !isFinishing() && !isDestroyed()) {
					restoreSettingsFields();
				}
			});
		}
	};
	boolean updatePrompted;
	String tab = "continuous";

	/**
	 * Kept as one instance so removeCallbacks can cancel exactly this runnable.
	 */
	private final Runnable update = this::refresh;

	int dp(float v) {
		return Appearance.dp(this, v);
	}

	/**
	 * Reports an upgrade once per install of version code 192. With a stored code, any lower value
	 * counts as an upgrade. With none stored, the app counts as upgraded only if a device ID
	 * already exists, so a fresh install shows no update notes.
	 */
	boolean upgradedSinceLastLaunch() {
		SharedPreferences p = getSharedPreferences("assistant", Context.MODE_PRIVATE);
		int seen = p.getInt("seenVersionCode", 0);
		boolean upgraded = seen > 0 ? seen < BuildConfig.VERSION_CODE : CloudAccess.prefs(this).contains("deviceId");
		// Writes only when the stored code differs, so later launches of the same version return
		// false and skip the write.
		if (seen != BuildConfig.VERSION_CODE) p.edit().putInt("seenVersionCode", BuildConfig.VERSION_CODE).apply();
		return upgraded;
	}

	// The app's release notes, newest first. Each version starts with a heading like "2.7.2 正式版".
	static String releaseNotes() {
		return AppRevision.RELEASE_TITLE + "\n"
				+ "・持續種花：花瓣少於換瓶門檻時自動停止、收集並換下一瓶。\n"
				+ "・選花設定可分別用於換區種花與持續種花。\n"
				+ "・暫停時保留最近 3 張畫面，上傳日誌時一併附上供排查。\n"
				+ "・金幣紀錄依時區分段記錄耗時與小計。\n"
				+ "\n2.7.1 修正版\n"
				+ "・修正搜尋框輸入花名後偶爾未確認就點選花瓶。\n"
				+ "\n2.7.0 正式版\n"
				+ "・新增雲端授權與裝置 ID。\n"
				+ "・新增淺色／深色／跟隨系統外觀。";
	}

	// Keeps only the notes of the current version, cut before the first older version heading.
	static String currentNotes() {
		String notes = releaseNotes();
		// Matches a newline followed by a heading like "2.7.1 正式版". Everything from that newline
		// on is dropped.
		Matcher older = Pattern.compile("\\n\\d+\\.\\d+\\.\\d+ (正式版|修正版)").matcher(notes);
		return older.find() ? notes.substring(0, older.start()) : notes;
	}

	@Override
	public void onCreate(Bundle saved) {
		// The theme must be set before super.onCreate for it to apply to this window.
		setTheme(DisplayedThemeState.current(this) ? R.style.DarkAppTheme : R.style.AppTheme);
		super.onCreate(saved);
		// Read before build so the seen version is recorded even if later setup fails.
		boolean upgraded = upgradedSinceLastLaunch();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().setBackgroundDrawable(new ColorDrawable(new Appearance(settingsDarkNow()).page));
		build();
		getSharedPreferences("assistant", MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(settingsWatcher);
		// Posted so the notes dialog opens after the layout is attached. It is skipped if a cloud
		// dialog is already showing, and the accessibility prompt follows only when the service is
		// off.
		if (upgraded) handler.post(() -> { if (isDestroyed()) return;
			if (cloudDialog != null && cloudDialog.isShowing()) return;
			showTextDialog("已更新到 2.7.2", currentNotes() + "\n\n完整歷史可按右上「更新內容」查看。", false);
			if (!accessibilityEnabled()) showAccessibilityAfterUpdate();
		});
	}

	boolean accessibilityEnabled() {
		String services;
		try {
			services = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		} catch (RuntimeException e) {
			// If the setting cannot be read, the service is treated as enabled so no prompt is
			// shown.
			return true;
		}
		// Null means no accessibility service is enabled at all.
		if (services == null) return false;
		String packageName = getPackageName();
		// The entries are colon-separated component names. Both the full class name and the short
		// ".AssistantService" form match, ignoring case.
		for (String service : services.split(":")) {
			if (service.equalsIgnoreCase(packageName + "/" + AssistantService.class.getName())
					|| service.equalsIgnoreCase(packageName + "/.AssistantService")) return true;
		}
		return false;
	}

	static boolean xiaomi() {
		return XiaomiSetup.device();
	}

	void xiaomiSetup(LinearLayout home) {
		if (!xiaomi()) return;
		space(home, 14);
		home.addView(text("小米／紅米必做設定", 15, false));
		space(home, 6);
		home.addView(text("小米／紅米手機請完成：①自動啟動：開 ②省電策略：無限制 ③在最近任務把 AC 種花助手的卡片往下拉鎖住，避免被清理時連無障礙一起關掉。", 13, true));
		space(home, 8);
		pair(home, button("自動啟動", () -> openAny(
				XiaomiSetup.autostart(getPackageName())), false),
				button("省電：無限制", () -> openAny(
						XiaomiSetup.battery(getPackageName(), getApplicationInfo()
								.loadLabel(getPackageManager()).toString())), false));
	}

	/**
	 * Tries each intent in order and stops at the first that starts. If every one throws, the
	 * notice text is shown instead, so notice must already be built.
	 */
	void openAny(Intent... choices) {
		for (Intent choice : choices) {
			try {
				startActivity(choice);
				return;
			} catch (Exception ignored) {
			}
		}
		notice.setText("無法開啟此設定，請從系統設定 → 應用程式 → AC 種花助手進入。");
	}

	void showAccessibilityAfterUpdate() {
		LinearLayout body = smallDialog("請重新開啟無障礙",
				"已更新到 2.7.2。\n\n" + (xiaomi() ? "小米／紅米手機" : "部分手機")
				+ "更新 App 後，系統會把助手的無障礙關掉（不是設定跑掉，App 也無法自己打開）。\n"
				+ "請按下面的「開啟無障礙設定」→ 找到「AC 種花助手 · 畫面自動化」→ 開啟，再回到這裡。"
				+ (xiaomi() ? "\n\n小米／紅米手機請完成：①自動啟動：開 ②省電策略：無限制 ③在最近任務把 AC 種花助手的卡片往下拉鎖住，避免被清理時連無障礙一起關掉。（「開始前準備」有按鈕直接開）" : ""), 440);
		cloudDialogKind = "accessibility";
		pair(body, button("稍後", () -> cloudDialog.dismiss(), false), button("開啟無障礙設定", () -> {
			cloudDialog.dismiss();
			open(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
		}, true));
		showDialog(body);
	}

	TextView text(String value, int size, boolean secondary) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(size);
		view.setTag(secondary ? "muted" : "text");
		view.setLineSpacing(dp(3), 1.0f);
		// Sizes of 20 and above are bold, so card titles at 19 stay regular weight.
		if (size >= 20) view.setTypeface(null, Typeface.BOLD);
		return view;
	}

	private LinearLayout card(String label) {
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(dp(16), dp(18), dp(16), dp(18));
		card.setTag("card");
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
		cardParams.bottomMargin = dp(16);
		(target == null ? root : target).addView(card, cardParams);
		card.addView(text(label, 19, false));
		space(card, 12);
		return card;
	}

	void space(LinearLayout parent, int dp) {
		parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp)));
	}

	Button button(String label, Runnable action, boolean primary) {
		Button button = new Button(this);
		button.setText(label);
		button.setTextSize(14.0f);
		button.setAllCaps(false);
		button.setTag(primary ? "primary" : "button");
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		button.setPadding(dp(8), 0, dp(8), 0);
		button.setMaxLines(2);
		// Every button ends any text editing before running its action.
		button.setOnClickListener(v -> {
			finishEditing();
			action.run();
		});
		return button;
	}

	private void full(LinearLayout parent, String label, Runnable action, boolean primary) {
		space(parent, 10);
		parent.addView(button(label, action, primary), new LinearLayout.LayoutParams(-1, dp(54)));
	}

	// Adds a gap first when the previous child is a button or a horizontal row of buttons.
	private void pair(LinearLayout parent, Button left, Button right) {
		if (parent.getChildCount() > 0) {
			View previous = parent.getChildAt(parent.getChildCount() - 1);
			boolean buttonRow = previous instanceof Button;
			if (previous instanceof LinearLayout) {
				LinearLayout previousRow = (LinearLayout) previous;
				// An empty horizontal row, or a row holding anything other than buttons, does not
				// count as a button row.
				buttonRow = previousRow.getOrientation() == LinearLayout.HORIZONTAL
						&& previousRow.getChildCount() > 0;
				for (int child = 0; child < previousRow.getChildCount(); child++) {
					buttonRow = buttonRow && previousRow.getChildAt(child) instanceof Button;
				}
			}
			if (buttonRow) space(parent, 12);
		}
		LinearLayout row = new LinearLayout(this);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, dp(54), 1);
		leftParams.rightMargin = dp(12);
		row.addView(left, leftParams);
		row.addView(right, new LinearLayout.LayoutParams(0, dp(54), 1));
		parent.addView(row);
	}

	private void triple(LinearLayout parent, Button left, Button center, Button right) {
		// Unlike pair, this only checks for a single button directly before it, not a row of
		// buttons.
		if (parent.getChildCount() > 0 && parent.getChildAt(parent.getChildCount() - 1) instanceof Button)
			space(parent, 12);
		LinearLayout row = new LinearLayout(this);
		Button[] buttons = {left, center, right};
		for (int i = 0; i < buttons.length; i++) {
			Button button = buttons[i];
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
			// The check compares references, so only the last button has no right margin.
			if (button != right) params.rightMargin = dp(8);
			button.setPadding(dp(4), 0, dp(4), 0);
			row.addView(button, params);
		}
		parent.addView(row);
	}

	void copyDeviceId() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("裝置 ID", CloudAccess.deviceId(this)));
		Toast.makeText(this, "已複製裝置 ID", Toast.LENGTH_SHORT).show();
	}

	private EditText field(LinearLayout parent, String label, String value, boolean number) {
		parent.addView(text(label, 14, true));
		space(parent, 7);
		EditText edit = new EditText(this);
		edit.setTextSize(16.0f);
		edit.setSingleLine(true);
		// Number fields accept digits only, with no sign or decimal point.
		edit.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
		edit.setPadding(dp(14), 0, dp(14), 0);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Pressing Done on the keyboard ends editing and consumes the event. Other actions fall
		// through to the default handling.
		edit.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				finishEditing();
				return true;
			}
			return false;
		});
		edit.setText(value);
		parent.addView(edit, new LinearLayout.LayoutParams(-1, dp(54)));
		space(parent, 14);
		return edit;
	}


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

    LinearLayout page() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page, new LinearLayout.LayoutParams(
                -1, LinearLayout.LayoutParams.WRAP_CONTENT));
        return page;
    }

    void buildContinuous() {
        target = continuousPage;
        LinearLayout stage = card("持續種花");
        contLive = text("", 14, false);
        stage.addView(contLive);
        contNotice = text("", 13, true);
        stage.addView(contNotice);
        full(stage, "開始持續種花", this::startContinuous, true);
        space(stage, 12);
        pair(stage, button("暫停", () -> {
            // instance is null when the service is not running, and then these buttons do nothing.
            if (AssistantService.instance != null) {
                AssistantService.instance.pause("已由使用者暫停");
            }
        }, false), button("結束", () -> {
            if (AssistantService.instance != null) {
                AssistantService.instance.end("已由使用者結束");
            }
        }, false));
        full(stage, "繼續", () -> {
            if (AssistantService.instance != null) AssistantService.instance.resumeRun();
        }, false);

        LinearLayout settings = card("換瓶設定");
        contSummary = text("", 14, true);
        settings.addView(contSummary);
        space(settings, 12);
        pair(settings,
             button("換瓶門檻", this::showContinuousThreshold, false),
             button("選花設定", this::showContinuousFlowerSettings, false));
        pair(continuousPage, button("校正種花入口", this::calibrate, false),
             button("使用說明", () -> showTextDialog("持續種花 · 使用說明",
                     continuousHelp(), false), false));
        space(continuousPage, 16);
        pair(continuousPage,
             button("開始前準備", () -> showSettingsGroup(CONT_READY), false),
             button("外觀與工具", () -> showSettingsGroup(CONT_EXTRA), false));
        space(continuousPage, 16);
        LinearLayout service = card("開始前準備");
        contStatus = text("確認中…", 14, true);
        service.addView(contStatus);
        space(service, 12);
        pair(service,
             button("啟用無障礙", () -> open(
                     new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)), false),
             button("啟用上層顯示權限", this::overlayPermission, false));
        space(service, 10);
        service.addView(text("持續種花只需要啟用無障礙；懸浮視窗顯示不出來時，再啟用上層顯示權限。",
                13, true));
        xiaomiSetup(service);
        LinearLayout toolCard = card("外觀與工具");
        pair(toolCard, button("淺色主題", () -> theme("light"), false),
             button("深色主題", () -> theme("dark"), false));
        full(toolCard, "跟隨系統主題", () -> theme("system"), false);
        full(toolCard, "校正遊戲種花入口", this::calibrate, false);
        space(toolCard, 10);
        toolCard.addView(text("首次使用：開啟皮克敏首頁，點校正後在遊戲的種花入口點一下；該次點擊只記錄位置，不會操作遊戲。",
                13, true));
        full(toolCard, "更新內容", () -> showTextDialog("更新內容", releaseNotes(), false),
                false);
        // 兩張卡片移出頁面，改由上面的兩顆按鈕以設定群組開啟。
        continuousPage.removeView(service);
        continuousPage.removeView(toolCard);
        settingGroups.put(CONT_READY, List.of(service));
        settingGroups.put(CONT_EXTRA, List.of(toolCard));
        logCard();
        TextView[] device = deviceCard(false);
        deviceText = device[0];
        accessText = device[1];
        refreshContinuousSummary();
    }

    /** 版本／作者小字。 */
    static String versionLine() {
        return "版本 2.7.2 · 作者 阿林";
    }

    /** 執行日誌的檢視與上傳。 */
    void logCard() {
        pair(card("日誌"),
             button("查看最近執行紀錄", () -> showTextDialog("最近執行紀錄",
                     newestFirst(AssistantService.readLog(this)), true), false),
             button("上傳日誌供排查", () -> new DiagnosticUploadDialog(this).show(), false));
    }

    /**
     * The caller depends on this order: index 0 is the device ID view and index 1 is the license
     * status view.
     */
    TextView[] deviceCard(boolean withLicenseEntry) {
        LinearLayout device = card("裝置與授權");
        TextView id = text("裝置 ID：" + CloudAccess.deviceId(this), 16, false);
        id.setTextIsSelectable(true);
        device.addView(id);
        // 授權狀態。
        TextView accessText = text("確認授權中…", 13, true);
        device.addView(accessText);
        space(device, 12);
        if (withLicenseEntry) {
            pair(device, button("輸入授權碼", this::showLicenseDialog, false),
                 button("輸入密碼", this::showSecretPinDialog, true));
            pair(device, button("檢查更新", () -> refreshCloud(true), false),
                 button("複製 ID", this::copyDeviceId, false));
        } else {
            triple(device, button("輸入授權碼", this::showLicenseDialog, false),
                   button("檢查更新", () -> refreshCloud(true), false),
                   button("複製 ID", this::copyDeviceId, false));
        }
        // Index 0 is the device ID view, and index 1 is the license status view.
        return new TextView[]{id, accessText};
    }

    void buildSecretLock() {
        target = secretLocked;
        LinearLayout hidden = card("祕密");
        hidden.addView(text("這個分頁需要 6 位數密碼。可以使用的天數由管理者設定，到期後要再輸入新的密碼。",
                14, true));
        secretLockState = text("", 14, false);
        hidden.addView(secretLockState);
        full(hidden, "輸入密碼", this::showSecretPinDialog, true);
    }

    static String continuousHelp() {
        return "持續種花會一直種到你按結束為止。\n\n"
                + "1. 首次使用：開啟皮克敏首頁，按「校正種花入口」，在遊戲的種花入口點一下（只記錄位置）。\n"
                + "2. 到「開始前準備」啟用無障礙；懸浮失敗時再啟用上層顯示權限。\n"
                + "3. 按「換瓶門檻」設定片數，例如 500：花瓣剩 499 片以下就自動換下一瓶；選瓶時也不選少於 500 片的瓶子。\n"
                + "4. 按「選花設定」設定最多六組花種與顏色順序、備援顏色（只用在持續種花）。\n"
                + "5. 按「開始持續種花」：助手會選花、開始種花，種花中自動打開面板偵測剩餘花瓣。\n\n"
                + "換瓶方式：偵測到低於門檻時先停止種花、收集獎勵，再依選花設定挑下一瓶並開始。遊戲自己停止或出現結算時也一樣換下一瓶。\n"
                + "剩餘花瓣以面板字幕「約 N 朵花的步行距離」估算，每次開始時用實際片數校正。\n\n"
                + "自動停止：所有設定的花種／顏色都不足門檻時，助手會停止並說明原因。\n"
                + "暫停／結束助手不會停止遊戲裡的種花，請視需要在遊戲中停止。";
    }

    int continuousPetals() {
        SharedPreferences prefs = getSharedPreferences("assistant", MODE_PRIVATE);
        // If continuousPetals was never saved, this falls back to "petals", raised to at least 1.
        // A stored 0 becomes 1, and with neither key present the result is 500.
        return prefs.getInt("continuousPetals", Math.max(1, prefs.getInt("petals", 500)));
    }

    void refreshContinuousSummary() {
        if (contSummary != null) {
            contSummary.setText("少於 " + continuousPetals() + " 片就換下一瓶\n"
                    + FlowerPreferences.load(this, FlowerPreferences.CONTINUOUS).summary());
        }
    }

    /** 切換分頁並記住選擇。 */
    void selectTab(String tab) {
        this.tab = tab;
        getSharedPreferences("assistant", MODE_PRIVATE).edit().putString("homeTab", tab).apply();
        // The secret page appears only when the secret tab is selected and it is unlocked.
        // Otherwise, the secret tab shows the locked placeholder.
        boolean secret = "secret".equals(tab);
        boolean unlocked = CloudAccess.secretUnlocked(this);
        continuousPage.setVisibility(secret ? View.GONE : View.VISIBLE);
        secretPage.setVisibility(secret && unlocked ? View.VISIBLE : View.GONE);
        secretLocked.setVisibility(secret && !unlocked ? View.VISIBLE : View.GONE);
        tabContinuous.setTag(secret ? "button" : "primary");
        tabSecret.setTag(secret ? "primary" : "button");
        // Tags drive the styling, so the whole tree is repainted after they change, or the tab
        // buttons keep their old look.
        new Appearance(settingsDarkNow()).paint(root);
    }

    void showContinuousFlowerSettings() {
        // Only one flower editor is kept. Any earlier one is closed before the field is replaced.
        if (contFlowerEditor != null) contFlowerEditor.dismiss();
        contFlowerEditor = new FlowerSettingsEditor(this, this::settingsDarkNow, 0, () -> {
            refreshContinuousSummary();
            notice.setText(contFlowerEditor.saveMessage);
        }, FlowerPreferences.CONTINUOUS);
        contFlowerEditor.show();
    }

    /** 小型通用對話框殼（標題與可捲動內文）。 */
    LinearLayout smallDialog(String title, String body, int maxDp) {
        // Only one small dialog is open at a time. Opening a new one always closes the current one
        // first.
        if (cloudDialog != null) cloudDialog.dismiss();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setTag("card");
        content.setPadding(dp(18), dp(18), dp(18), dp(18));
        content.addView(text(title, 20, false));
        space(content, 10);
        ScrollView middle = new ScrollView(this);
        TextView copy = text(body, 14, true);
        copy.setTextIsSelectable(true);
        middle.addView(copy);
        // A height of 0 with weight 1 gives the scrolling body only the leftover space, so rows
        // added after it, like the buttons, stay on screen.
        content.addView(middle, new LinearLayout.LayoutParams(-1, 0, 1));
        space(content, 10);
        // The width is 420dp or the screen width minus 32dp, whichever is smaller. For example, a
        // 360dp-wide screen gives 328dp. The height is capped at maxDp or three quarters of the
        // screen height.
        FixedStageDialog dialog = new FixedStageDialog(this, content,
                Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - dp(32)),
                Math.min(dp(maxDp), getResources().getDisplayMetrics().heightPixels * 3 / 4),
                this::settingsDarkNow);
        cloudDialog = dialog;
        cloudDialog.setOnDismissListener(d -> {
            // An older dialog's dismiss event can arrive after a newer one is stored in
            // cloudDialog. The identity check keeps it from clearing the newer dialog's reference
            // and kind.
            if (cloudDialog == dialog) {
                cloudDialog = null;
                cloudDialogKind = "";
            }
        });
        return content;
    }

    /** 對話框內的單行輸入欄；numeric 時為數字密碼格式。 */
    EditText dialogField(LinearLayout content, String hint, boolean numeric) {
        EditText input = new EditText(this);
        input.setTextSize(18);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        content.addView(input, new LinearLayout.LayoutParams(-1, dp(54)));
        space(content, 10);
        return input;
    }

    /** 顯示（重新上色）小型對話框。 */
    void showDialog(LinearLayout content) {
        new Appearance(settingsDarkNow()).paint(content);
        cloudDialog.show();
    }

    /** 換瓶門檻：花瓣少於這個片數就換下一瓶。 */
    void showContinuousThreshold() {
        LinearLayout content = smallDialog("換瓶門檻", "花瓣少於這個片數就停止、收集並換下一瓶；選瓶時也不選少於這個片數的瓶子。例如 500：剩 499 片以下換瓶。", 360);
        EditText input = dialogField(content, "例如 500", true);
        // This replaces the password variation set by dialogField, so the threshold digits stay
        // visible.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(continuousPetals()));
        TextView error = text("", 13, true);
        content.addView(error);
        pair(content, button("取消", () -> cloudDialog.dismiss(), false), button("儲存", () -> {
            final int value;
            try {
                // Blank, non-numeric, or too-long input throws here and gets the same message as
                // an out-of-range value.
                value = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException e) {
                error.setText("請輸入 1～99999 的整數");
                return;
            }
            // Only 1 to 99999 is saved. Anything outside that range leaves the stored threshold
            // unchanged and the dialog open.
            if (value < 1 || value > 99999) {
                error.setText("請輸入 1～99999 的整數");
                return;
            }
            getSharedPreferences("assistant", MODE_PRIVATE).edit()
                    .putInt("continuousPetals", value).apply();
            refreshContinuousSummary();
            // A run that already has a policy keeps its old threshold. The new value takes effect
            // from the next start.
            notice.setText(AssistantService.instance != null && AssistantService.instance.policy != null
                    ? "換瓶門檻已儲存，下次開始持續種花時套用。"
                    : "換瓶門檻已儲存。");
            cloudDialog.dismiss();
        }, true));
        showDialog(content);
    }

    /** 授權碼輸入對話框。 */
    void showLicenseDialog() {
        LinearLayout content = smallDialog("輸入授權碼",
                "裝置 ID：" + CloudAccess.deviceId(this)
                        + "\n授權碼格式 PC-XXXX-XXXX-XXXX。請把裝置 ID 提供給管理者以取得授權。", 380);
        // This is set only after smallDialog returns, because dismissing the previous dialog there
        // can reset cloudDialogKind to "".
        cloudDialogKind = "license";
        EditText input = dialogField(content, "PC-XXXX-XXXX-XXXX", false);
        TextView error = text("", 13, true);
        content.addView(error);
        pair(content, button("取消", () -> cloudDialog.dismiss(), false), button("送出", () -> {
            error.setText("核對中…");
            CloudAccess.redeem(this, input.getText().toString(), (access, err) -> {
                // The redeem result can arrive after the activity is destroyed. In that case the
                // views are not touched.
                if (isDestroyed()) return;
                if (err != null) {
                    error.setText(err);
                    return;
                }
                cloudDialog.dismiss();
                showAccess(access, null);
                notice.setText("授權完成：" + access.licenseText(System.currentTimeMillis()));
            });
        }, true));
        showDialog(content);
    }

    void showSecretPinDialog() {
        final CloudAccess.Status current = CloudAccess.cached(this);
        long now = System.currentTimeMillis();
        boolean active = current != null && current.secretActive(now);
        LinearLayout box = smallDialog("祕密密碼", active
                ? (current.secretExpiresAt > 0L
                        ? "目前到 " + CloudAccess.date(current.secretExpiresAt) + "。"
                        : "目前是永久。")
                        + "輸入新的 6 位數密碼，天數會接在原本到期日後面；原本是永久就維持永久。"
                : "請輸入 6 位數密碼。密碼由伺服器核對；可以使用的天數由管理者設定，到期後要再輸入新的密碼。", 340);
        EditText pin = dialogField(box, "6 位數字", true);
        pin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        TextView message = text("", 13, true);
        box.addView(message);
        pair(box, button("取消", () -> cloudDialog.dismiss(), false), button("解鎖", () -> {
            message.setText("核對中…");
            CloudAccess.unlockSecret(this, pin.getText().toString(), (status, error) -> {
                // Results can arrive after the activity is gone; its views are left alone then.
                if (isDestroyed()) return;
                if (error != null) {
                    message.setText(error);
                    return;
                }
                pin.setText("");
                cloudDialog.dismiss();
                showAccess(status, null);
                selectTab("secret");
                long checkedAt = System.currentTimeMillis();
                notice.setText(status.secretActive(checkedAt) ? status.secretText(checkedAt) + "。"
                        : status.secretExpired(checkedAt) ? status.secretText(checkedAt) : "已送出，但伺服器尚未確認解鎖");
            });
        }, true));
        showDialog(box);
    }

    void showAccess(CloudAccess.Status fresh, String error) {
        long now = System.currentTimeMillis();
        CloudAccess.Status status = fresh != null ? fresh : CloudAccess.cached(this);
        if (accessText != null) {
            String text = status == null ? "尚未連線確認授權" : status.licenseText(now);
            if (error != null) {
                // If the cached status is still fresh, the license text stays with an offline
                // note; otherwise only the error is shown.
                text = (status != null && status.fresh(now) ? text + "（離線，使用上次確認結果）\n" : "")
                        + "連線問題：" + error;
            } else if (status != null && status.hasUpdate(192)) {
                text += "\n有新版本 " + status.latestVersionName + " 可更新";
            }
            accessText.setText(text);
            if (secretAccessText != null) secretAccessText.setText(text);
        }
        if (secretKeyText != null) secretKeyText.setText(status == null ? "" : status.secretText(now));
        if (secretLockState != null) secretLockState.setText(status != null && status.secretExpired(now)
                ? "祕密已在 " + CloudAccess.date(status.secretExpiresAt) + " 到期，請輸入新的密碼" : "");
        // Without a fresh result, only the texts are refreshed from cache; service and update
        // dialogs react only to server answers.
        if (fresh == null) return;
        if ("secret".equals(tab)) selectTab("secret");
        if (!"enabled".equals(fresh.mode)) {
            showServiceDialog(fresh);
            return;
        }
        // Only a service dialog is closed when the mode returns to enabled; an open update dialog
        // stays.
        if ("service".equals(cloudDialogKind) && cloudDialog != null) cloudDialog.dismiss();
        if (fresh.needsUpdate(192)) {
            showUpdateDialog(fresh, true);
        } else if (fresh.hasUpdate(192) && !updatePrompted) {
            SharedPreferences preferences = CloudAccess.prefs(this);
            // && binds tighter than ||: "every_launch" always shows, and "once" shows only when
            // the stored promptedVersion differs. updatePrompted limits either to one prompt per
            // activity instance.
            boolean show = "every_launch".equals(fresh.promptMode)
                    || "once".equals(fresh.promptMode)
                    && preferences.getInt("promptedVersion", 0) != fresh.latestVersionCode;
            if (!show) return;
            updatePrompted = true;
            // The version is stored before the dialog opens, so "once" stays satisfied even if the
            // user dismisses it.
            preferences.edit().putInt("promptedVersion", fresh.latestVersionCode).apply();
            showUpdateDialog(fresh, false);
        }
    }

    void showServiceDialog(CloudAccess.Status status) {
        if ("service".equals(cloudDialogKind) && cloudDialog != null && cloudDialog.isShowing()) return;
        String title = "maintenance".equals(status.mode) ? "服務維護中" : "服務已停止";
        String body = (status.serviceMessage.isEmpty()
                ? ("maintenance".equals(status.mode) ? "目前正在維護，請稍後再使用。" : "目前停止提供服務。")
                : status.serviceMessage) + "\n\n期間無法開始種花助手。";
        LinearLayout box = smallDialog(title, body, 380);
        cloudDialogKind = "service";
        pair(box, button("關閉 App", this::finishAndRemoveTask, false),
                button("重新檢查", () -> refreshCloud(true), true));
        cloudDialog.setCancelable(false);
        showDialog(box);
    }

    void showUpdateDialog(CloudAccess.Status status, boolean required) {
        if ("update".equals(cloudDialogKind) && cloudDialog != null && cloudDialog.isShowing()) return;
        String body = (required ? "目前版本需要更新才能繼續使用。\n\n" : "")
                + "最新版本：" + status.latestVersionName
                + "\n目前版本：2.7.2"
                + (status.releaseMessage.isEmpty() ? "" : "\n\n" + status.releaseMessage);
        LinearLayout box = smallDialog(required ? "需要更新" : "有新版本", body, 480);
        cloudDialogKind = "update";
        TextView progress = text("", 13, true);
        box.addView(progress);
        space(box, 6);
        // The real listener is attached below because the lambda needs the button itself, which
        // its own initializer can't reference.
        Button update = button("立即更新", () -> { }, true);
        update.setOnClickListener(view -> UpdateInstaller.start(this, status, (message, enabled, done) -> {
            if (isDestroyed()) return;
            progress.setText(message);
            update.setEnabled(enabled);
        }));
        if (required) {
            pair(box, button("關閉 App", this::finishAndRemoveTask, false), update);
            cloudDialog.setCancelable(false);
        } else {
            pair(box, button("稍後", () -> cloudDialog.dismiss(), false), update);
        }
        showDialog(box);
        // A required update starts downloading at once when install permission is already granted.
        if (required && getPackageManager().canRequestPackageInstalls()) {
            update.performClick();
        }
    }

    void refreshCloud(boolean manual) {
        long now = SystemClock.elapsedRealtime();
        // Automatic checks run at most once per 60 s of elapsedRealtime; manual checks always go
        // through. Example: after a check at 10 000 ms, an automatic call at 50 000 is skipped and
        // one at 71 000 proceeds.
        if (!manual && cloudCheckedAt > 0L && now - cloudCheckedAt < 60_000L) return;
        // The time is stamped before the request, so automatic calls inside the window are dropped
        // even if this request fails.
        cloudCheckedAt = now;
        if (manual && accessText != null) accessText.setText("確認授權與版本中…");
        if (manual && secretAccessText != null) secretAccessText.setText("確認授權與版本中…");
        CloudAccess.refresh(this, (status, error) -> {
            if (isDestroyed()) return;
            onCloudChecked(status, error, manual);
        });
    }

    void onCloudChecked(CloudAccess.Status status, String error, boolean manual) {
        showAccess(status, error);
        // Disabled mode, stale results and required updates were already handled by showAccess; a
        // manual check only adds "up to date" feedback or the optional update dialog.
        if (!manual || status == null || error != null || !"enabled".equals(status.mode)
                || status.needsUpdate(192)) return;
        if (!status.hasUpdate(192)) {
            notice.setText("目前已是最新版本 2.7.2");
            return;
        }
        showUpdateDialog(status, false);
    }

    boolean accessReady(boolean secretRoute) {
        CloudAccess.Status status = CloudAccess.cached(this);
        long now = System.currentTimeMillis();
        // Checks run in this order: cached status fresh, service enabled, no required update,
        // licensed, then the secret when asked. Each failure shows its own prompt and blocks the
        // action.
        if (status == null || !status.fresh(now)) {
            notice.setText("需要連線確認授權，請確認網路後再試");
            refreshCloud(true);
            return false;
        }
        if (!"enabled".equals(status.mode)) {
            showServiceDialog(status);
            return false;
        }
        if (status.needsUpdate(192)) {
            showUpdateDialog(status, true);
            return false;
        }
        if (!status.licensed(now)) {
            notice.setText(status.licenseText(now) + "，請輸入授權碼");
            showLicenseDialog();
            return false;
        }
        if (secretRoute && !status.secretActive(now)) {
            notice.setText(status.secretText(now));
            selectTab("secret");
            return false;
        }
        return true;
    }

    void startContinuous() {
        // The service is checked again inside claimThen, because it can go away while the claim
        // request is in flight.
        if (AssistantService.instance == null) { notice.setText("請先啟用 AC 種花助手無障礙。"); return; }
        if (!installed("com.nianticlabs.pikmin")) { notice.setText("請先安裝皮克敏。"); return; }
        RunConfig config;
        try {
            config = RunConfig.continuous(continuousPetals());
        } catch (IllegalArgumentException error) {
            notice.setText(error.getMessage());
            return;
        }
        claimThen(false, () -> {
            AssistantService.instance.begin(config);
            notice.setText(AssistantService.status);
        });
    }

    /** Confirms the device's usage right (when enforced) and access before running the action. */
    void claimThen(boolean secretRoute, Runnable action) {
        // The enforced path is asynchronous and returns early, so the action runs only from the
        // callback.
        if (DeviceRun.enforce) {
            notice.setText("確認這個裝置 ID 的使用權…");
            CloudAccess.claim(this, (status, error) -> {
                if (isDestroyed()) return;
                if (error != null) {
                    notice.setText("需要連線確認裝置使用權，請確認網路後再試：" + error);
                    return;
                }
                showAccess(status, null);
                if (accessReady(secretRoute)) {
                    if (AssistantService.instance == null) {
                        notice.setText("請先啟用 AC 種花助手無障礙。");
                    } else {
                        action.run();
                    }
                }
            });
            return;
        }
        if (accessReady(secretRoute)) action.run();
    }

    void showFlowerSettings() {
        if (flowerEditor != null) flowerEditor.dismiss();
        flowerEditor = new FlowerSettingsEditor(this, this::settingsDarkNow, 0, () -> {
            selectionSummary.setText(FlowerPreferences.load(this).summary());
            notice.setText(flowerEditor.saveMessage);
        });
        flowerEditor.show();
    }

    /** Show one settings group at a time in a scrollable dialog. */
    void showSettingsGroup(String name) {
        if (settingsDialog != null) settingsDialog.dismiss();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setTag("card");
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        ScrollView scroll = new ScrollView(this);
        LinearLayout stage = new LinearLayout(this);
        stage.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(stage);
        // Height 0 with weight 1 lets the scroll area take the leftover space, so the message and
        // buttons below stay visible.
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // A card can have only one parent, so it is detached from the previous dialog's stage
        // first. An unknown group name gives null here and throws.
        for (LinearLayout card : settingGroups.get(name)) {
            if (card.getParent() instanceof ViewGroup) {
                ((ViewGroup) card.getParent()).removeView(card);
            }
            stage.addView(card);
        }
        // The dialog is at most 560 dp wide with a 16 dp margin per side, and at most 680 dp or
        // three quarters of the screen height.
        int width = Math.min(dp(560), getResources().getDisplayMetrics().widthPixels - dp(32));
        int height = Math.min(dp(680), getResources().getDisplayMetrics().heightPixels * 3 / 4);
        FixedStageDialog dialog = new FixedStageDialog(this, content, width, height, this::settingsDarkNow);
        boolean editRoutes = name.equals("路線與執行");
        TextView message = text("", 13, true);
        content.addView(message);
        if (editRoutes) {
            pair(content, button("取消", dialog::dismiss, false), button("儲存", () -> {
                // Editing is finished before save reads the fields; on failure, save's notice text
                // is copied into the dialog.
                dialog.finishEditing();
                if (save(true)) {
                    dialog.dismiss();
                } else {
                    message.setText(notice.getText());
                }
            }, true));
        } else {
            full(content, "關閉", dialog::dismiss, false);
        }
        settingsDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            // Reloading from storage after dismiss discards unsaved route edits; after a
            // successful save it shows the stored values.
            if (editRoutes) restoreSettingsFields();
            // A newer dialog may already own the field when this dismissal arrives, so it is
            // cleared only if it is still this one.
            if (settingsDialog == dialog) settingsDialog = null;
        });
        dialog.show();
    }

    /** Show flower targets only in flower goal mode, coin targets otherwise. */
    void showGoalFields() {
        boolean flower = goalMode != null && goalMode.getCheckedRadioButtonId() == 402;
        showField(oldCoins, !flower);
        showField(newCoins, !flower);
        showField(oldFlowers, flower);
        showField(newFlowers, flower);
    }

    static void showField(EditText editor, boolean visible) {
        if (editor == null || !(editor.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) editor.getParent();
        int index = parent.indexOfChild(editor);
        int visibility = visible ? View.VISIBLE : View.GONE;
        // The editor is toggled together with the two siblings before it and one after, clamped to
        // the child range. Example: an editor at index 5 toggles children 3 to 6.
        for (int i = Math.max(0, index - 2); i <= Math.min(parent.getChildCount() - 1, index + 1); i++) {
            parent.getChildAt(i).setVisibility(visibility);
        }
    }

    void restoreSettingsFields() {
        RunConfig config = SettingsStore.load(this);
        oldName.setText(config.oldRoute);
        newName.setText(config.newRoute);
        oldCoins.setText(config.oldCoins + "");
        newCoins.setText(config.newCoins + "");
        if (oldFlowers != null) {
            oldFlowers.setText(config.oldFlowers + "");
            newFlowers.setText(config.newFlowers + "");
            // 402 is the flower-goal button and 401 the coin-goal button; goalMode is expected to
            // exist whenever oldFlowers does.
            goalMode.check(config.flowerGoal ? 402 : 401);
            showGoalFields();
        }
        petals.setText(config.minPetals + "");
        restarts.setText(config.restartCount + "");
        startingZone.check(config.startingZone == RoutePolicy.Zone.NEW ? 102 : 101);
        // Button ids are the choice plus 201, so choice 0 selects id 201.
        rewardChoice.check(config.rewardChoice + 201);
        if (refreshMode != null) {
            refreshMode.check(SettingsStore.quickRefresh(this) ? 301 : 302);
        }
    }

  /**
   * Reverses a log whose entries each start with an "MM-dd HH:mm:ss " stamp at the start of a
   * line. It splits just before each stamp, so an entry that spans several lines stays whole. For
   * example, "01-02 10:00:00 a\n01-02 10:00:05 b" becomes "01-02 10:00:05 b\n01-02 10:00:00 a".
   * Blank pieces are dropped, so an empty log gives "".
   */
  static String newestFirst(String log) {
    List<String> lines = new ArrayList<>(Arrays.asList(
        log.trim().split("(?m)(?=^\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} )")
    ));
    Collections.reverse(lines);
    return String.join("\n", lines.stream().map(String::trim)
        .filter(line -> !line.isEmpty()).toArray(String[]::new));
  }
  void showTextDialog(String title, String body, boolean export) {
    if (textDialog != null) textDialog.dismiss();
    // The coin flags are cleared here, so callers must set them again after this call. Otherwise
    // refreshCoinSummary would write ledger pages into an unrelated dialog.
    coinHistoryOpen = false;
    coinRunOpen = false;
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setTag("card");
    card.setPadding(dp(18), dp(18), dp(18), dp(18));
    card.addView(text(title, 20, false));
    space(card, 12);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(false);
    TextView bodyText = text(body, 14, true);
    bodyText.setTextIsSelectable(true);
    scroll.addView(bodyText, new FrameLayout.LayoutParams(-1, -2));
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    // The body height is three quarters of the screen, kept between 180dp and 580dp. For example,
    // a 2400px screen at density 3 gives 1800px, which is capped at 1740px.
    int visibleHeight = Math.min(dp(580), Math.max(dp(180), screenHeight * 3 / 4));
    // A height of 0 with weight 1 lets the scroll area take whatever space the header and buttons
    // leave.
    card.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    space(card, 16);
    FixedStageDialog dialog = new FixedStageDialog(
        this, card, Math.min(dp(560), getResources().getDisplayMetrics().widthPixels - dp(32)),
        visibleHeight, () -> DisplayedThemeState.current(this));
    Button close = button("關閉", dialog::dismiss, false);
    if (export) {
      card.addView(button("上傳日誌供排查", () -> {
        new DiagnosticUploadDialog(this).show();
      }, true), new LinearLayout.LayoutParams(-1, dp(54)));
      space(card, 8);
    }
    // Bodies over 120000 characters are offered as a file export rather than copied to the
    // clipboard.
    if (export && body.length() > 120000) {
      pair(card, button("匯出完整紀錄", this::exportSessionLog, true), close);
    } else if (export) {
      pair(card, button("複製全部", () -> {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(title, body));
        Toast.makeText(this, "已複製全部紀錄", Toast.LENGTH_SHORT).show();
      }, true), close);
    } else {
      card.addView(close, new LinearLayout.LayoutParams(-1, dp(54)));
    }
    textDialog = dialog;
    dialogCard = card;
    dialogText = bodyText;
    // The dismiss callback of a replaced dialog can arrive after the new dialog is stored. This
    // check stops that callback from clearing the newer dialog's references.
    dialog.setOnDismissListener(closed -> {
      if (textDialog == dialog) {
        textDialog = null;
        dialogCard = null;
        dialogText = null;
        coinHistoryOpen = false;
        coinRunOpen = false;
      }
    });
    new Appearance(settingsDarkNow()).paint(card);

    // Transparent window so only the card shows, over a dimmed backdrop.
    Window window = dialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setDimAmount(0.45f);
    dialog.show();
  }
  void refreshCoinSummary() {
    if (coinSummary == null) return;
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      AssistantService service = AssistantService.instance;
      boolean active = service != null && service.coinTracker != null;
      // While the tracker runs, the live session is summarised; otherwise the latest session in
      // the ledger is.
      long session = active ? service.coinSession : ledger.latest();
      CoinRunSummary summary = CoinRunSummary.read(ledger, session);
      String state = active ? "本次執行總計" : "最近一次執行總計";
      coinSummary.setText(summary.current(active) + "\n" + state + "（所有輪次）：＋" +
          summary.total + " 枚\n執行耗時：" +
          CoinLedgerStore.durationText(summary.elapsed) +
          "\n歷次總累計：＋" + ledger.total(0L) + " 枚" +
          summary.reconciliation() +
          (active ? (service.paused ? "\n已暫停" : "\n自動記錄中")
              : "\n助手未執行") +
          (service != null && !service.coinLedgerError.isEmpty()
              ? "\n" + service.coinLedgerError : ""));
      // The run summary takes precedence when both flags are set. Neither refresh happens once the
      // dialog text is gone.
      if (coinRunOpen && dialogText != null) {
        refreshRunSummary(ledger);
      } else if (coinHistoryOpen && dialogText != null) {
        CoinLedgerStore.Page page = coinSegments ? ledger.segmentPage(coinPageBefore)
            : ledger.page(coinPageBefore, coinDetailsSession);
        // The text is only replaced when it differs, so periodic refreshes leave an unchanged view
        // alone.
        if (!dialogText.getText().toString().equals(page.text)) dialogText.setText(page.text);
        coinNextPage = page.next;
        // A next cursor of 0 means there is no older page.
        if (coinOlder != null) coinOlder.setEnabled(coinNextPage > 0);
      }
    } catch (RuntimeException e) {
      coinSummary.setText("金幣紀錄暫時無法讀取；請稍後再試。");
    }
  }
  void showCoinHistory(long before) { showCoinHistory(before, false); }
  void showCoinHistory(long before, boolean segments) {
    showCoinHistory(before, segments, 0L);
  }
  void showCoinHistory(long before, boolean segments, long session) {
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      CoinLedgerStore.Page page = segments ? ledger.segmentPage(before)
          : ledger.page(before, session);
      String title = segments ? "時區小計（每頁100筆）" : "金幣紀錄（每頁100筆）";
      showTextDialog(title, page.text, false);
      // These fields must be set after showTextDialog, because it resets the open flags.
      coinHistoryOpen = true;
      coinSegments = segments;
      coinDetailsSession = session;
      coinPageBefore = before;
      coinNextPage = page.next;
      coinOlder = button("較早紀錄", () -> {
        // This reads coinNextPage when clicked, so a refresh that moved the cursor is honoured.
        if (coinNextPage > 0) showCoinHistory(coinNextPage, segments, session);
      }, false);
      pair(dialogCard, button("最新紀錄", () ->
          showCoinHistory(0L, segments, session), false), coinOlder);
      coinOlder.setEnabled(coinNextPage > 0);
      if (session > 0) full(dialogCard, "返回執行摘要",
          () -> showRunSummary(session, 0L), false);
      new Appearance(settingsDarkNow()).paint(dialogCard);
    } catch (RuntimeException e) {
      notice.setText("無法讀取金幣紀錄，請稍後再試。");
    }
  }
  void refreshRunSummary(CoinLedgerStore ledger) {
    CoinRunSummary summary = CoinRunSummary.read(ledger, coinRunSession);
    CoinLedgerStore.Page page = summary.page(coinRunBefore);
    if (!dialogText.getText().toString().equals(page.text)) dialogText.setText(page.text);
    coinRunNext = page.next;
    if (runOlder != null) {
      runOlder.setEnabled(coinRunNext > 0);
      ((View)runOlder.getParent()).setVisibility(
          summary.rounds.size() > 20 ? View.VISIBLE : View.GONE);
    }
    if (runPrevious != null) {
      runPrevious.setEnabled(ledger.adjacentSession(coinRunSession, false) > 0);
    }
    if (runNext != null) {
      runNext.setEnabled(ledger.adjacentSession(coinRunSession, true) > 0);
    }
  }
  void adjacentRun(boolean newer) {
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      long session = ledger.adjacentSession(coinRunSession, newer);
      if (session > 0) showRunSummary(session, 0L);
    } catch (RuntimeException e) {
      notice.setText("無法讀取其他執行紀錄，請稍後再試。");
    }
  }
  void showRunSummary(long session, long before) {
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      // A session of 0 or less means the latest recorded run.
      if (session <= 0) session = ledger.latest();
      CoinRunSummary summary = CoinRunSummary.read(ledger, session);
      showTextDialog("金幣紀錄 · 執行摘要", summary.page(before).text, false);
      coinRunOpen = true;
      coinRunSession = session;
      coinRunBefore = before;
      runPrevious = button("上次執行", () -> adjacentRun(false), false);
      runNext = button("下次執行", () -> adjacentRun(true), false);
      pair(dialogCard, runPrevious, runNext);
      runOlder = button("較早輪次", () -> {
        if (coinRunNext > 0) showRunSummary(coinRunSession, coinRunNext);
      }, false);
      pair(dialogCard, button("最新輪次", () ->
          showRunSummary(coinRunSession, 0L), false), runOlder);
      full(dialogCard, "查看逐筆明細",
          () -> showCoinHistory(0L, false, coinRunSession), false);
      refreshRunSummary(ledger);
      new Appearance(settingsDarkNow()).paint(dialogCard);
    } catch (RuntimeException e) {
      notice.setText("無法讀取執行摘要，請稍後再試。");
    }
  }
  void showSettlementFolders() {
    if (settlementFolders == null) settlementFolders = new SettlementFolderDialog(this);
    settlementFolders.showFolders();
  }
  void confirmClearCoins() {
    showTextDialog("清空金幣紀錄", "清空所有金幣明細、本次與累計新增數量，"
        + "以及時區耗時與小計？\n\n執行中的助手會保留目前讀值作為基準，"
        + "接下來確認增加才重新累計，耗時也從清空後起算。", false);
    Button confirm = button("確認清空", () -> {
      try {
        AssistantService service = AssistantService.instance;
        // A running service clears through itself. Without a service, the store is cleared
        // directly.
        if (service != null) service.clearCoinLedger();
        else try (CoinLedgerStore ledger = new CoinLedgerStore(this)) { ledger.clear(); }
        // textDialog is still this confirmation dialog here.
        textDialog.dismiss();
        refreshCoinSummary();
        notice.setText("金幣紀錄已清空，設定與執行日誌保留。");
      } catch (RuntimeException e) {
        notice.setText("清空失敗，紀錄保留，請稍後再試。");
      }
    }, true);
    space(dialogCard, 12);
    dialogCard.addView(confirm, new LinearLayout.LayoutParams(-1, dp(54)));
    new Appearance(settingsDarkNow()).paint(dialogCard);
  }
  void exportSessionLog() {
    // The flag is only set while a chosen file is being written, so the picker can still be opened
    // again meanwhile.
    if (exportingSessionLog) return;
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TITLE, "AC種花助手-完整紀錄-v2.7.2-" +
            System.currentTimeMillis() + ".txt");
    try {
      startActivityForResult(create, EXPORT_SESSION_LOG);
    } catch (Exception e) {
      notice.setText("無法開啟紀錄儲存位置，請確認手機檔案管理程式。");
    }
  }
  void exportCoinEvidence() {
    if (exportingCoins) return;
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/zip")
        .putExtra(Intent.EXTRA_TITLE,
            "AC金幣辨識-v2.7.2-" + System.currentTimeMillis() + ".zip");
    try {
      startActivityForResult(create, EXPORT_COINS);
    } catch (Exception e) {
      notice.setText("無法開啟儲存位置選擇，請確認手機檔案管理程式。");
    }
  }
  /**
   * Request EXPORT_SESSION_LOG is the plain-text session log and request EXPORT_COINS is the coin
   * evidence zip. Results that are cancelled, lack a URI, or arrive during an export of the same
   * kind are ignored.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == EXPORT_SESSION_LOG && result == RESULT_OK && data != null &&
        data.getData() != null && !exportingSessionLog) {
      exportingSessionLog = true;
      notice.setText("正在匯出完整執行紀錄…");
      Uri uri = data.getData();
      Context app = getApplicationContext();
      // The write runs off the main thread. The busy flag is cleared and the outcome shown back on
      // the main thread.
      new Thread(() -> {
        String message;
        try (OutputStream output = app.getContentResolver().openOutputStream(uri, "w")) {
          // openOutputStream can return null. That case is turned into the failure message.
          if (output == null) throw new IOException("No output");
          output.write(AssistantService.readLog(app)
              .getBytes(StandardCharsets.UTF_8));
          message = "完整執行紀錄已匯出。";
        } catch (Exception e) {
          message = "紀錄匯出失敗，請重新選擇儲存位置：" + e.getClass().getSimpleName();
        }
        String finalMessage = message;
        handler.post(() -> {
          exportingSessionLog = false;
          // The notice is not touched after the activity is destroyed. The busy flag is reset
          // either way.
          if (!isDestroyed()) notice.setText(finalMessage);
        });
      }, "session-log-export").start();
      return;
    }
    if (request != EXPORT_COINS || result != RESULT_OK ||
        data == null || data.getData() == null || exportingCoins) return;
    exportingCoins = true;
    notice.setText("正在匯出金幣辨識紀錄…");
    Uri uri = data.getData();
    Context app = getApplicationContext();
    new Thread(() -> {
      String message;
      try (OutputStream output = app.getContentResolver().openOutputStream(uri, "w")) {
        if (output == null) throw new IOException("No output");
        CoinEvidenceStore.export(CoinEvidenceStore.folder(app), output);
        message = "金幣辨識紀錄已匯出。";
      } catch (Exception e) {
        message = "匯出失敗，請重新選擇儲存位置：" + e.getClass().getSimpleName();
      }
      String finalMessage = message;
      handler.post(() -> {
        exportingCoins = false;
        if (!isDestroyed()) notice.setText(finalMessage);
      });
    }, "coin-export").start();
  }

    /**
     * Dismisses every dialog before the activity goes, so none outlives its window.
     */
    @Override
    protected void onDestroy() {
        getSharedPreferences("assistant", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(settingsWatcher);
        if (cloudDialog != null) cloudDialog.dismiss();
        if (contFlowerEditor != null) contFlowerEditor.dismiss();
        if (textDialog != null) textDialog.dismiss();
        if (settingsDialog != null) settingsDialog.dismiss();
        if (flowerEditor != null) flowerEditor.dismiss();
        super.onDestroy();
    }

    boolean settingsDarkNow() { return DisplayedThemeState.current(this); }

    /**
     * Repaints open dialogs as well, since they do not follow the window's theme by themselves.
     */
    void applyTheme() {
        boolean dark = settingsDarkNow();
        Appearance theme = new Appearance(dark);
        getWindow().setBackgroundDrawable(new ColorDrawable(theme.page));
        theme.paint(getWindow().getDecorView());
        for (List<LinearLayout> cards : settingGroups.values()) {
            for (LinearLayout card : cards) theme.paint(card);
        }
        if (dialogCard != null) theme.paint(dialogCard);
        if (textDialog instanceof FixedStageDialog) ((FixedStageDialog) textDialog).repaint();
        if (settingsDialog != null) settingsDialog.repaint();
        if (flowerEditor != null) flowerEditor.repaint();
        if (contFlowerEditor != null) contFlowerEditor.repaint();
        if (cloudDialog != null) cloudDialog.repaint();
        getWindow().getInsetsController().setSystemBarsAppearance(
                settingsDarkNow() ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    void theme(String name) {
        getSharedPreferences("assistant", MODE_PRIVATE)
                .edit().putString("theme", name).apply();
        applyTheme();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        applyTheme();
    }

    /**
     * Dialogs finish their own editing first. Focus then returns to root, so another field does
     * not pick it up.
     */
    void finishEditing() {
        if (settingsDialog != null) settingsDialog.finishEditing();
        if (textDialog instanceof FixedStageDialog) ((FixedStageDialog) textDialog).finishEditing();
        View focused = null;
        if (root == null) {
            focused = getCurrentFocus();
        } else {
            focused = root.findFocus();
        }
        if (focused instanceof EditText) {
            InputMethodManager input = getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
            if (root != null) root.requestFocus();
        }
    }

    /**
     * On a press outside the focused field, or when that field has no visible area, editing ends.
     * The event is still passed on, so the tap reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && root != null
                && root.findFocus() instanceof EditText) {
            Rect bounds = new Rect();
            if (!root.findFocus().getGlobalVisibleRect(bounds)
                    || !bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                finishEditing();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Parses every numeric field, so a blank or non-integer entry throws NumberFormatException,
     * which save turns into a fill-in prompt. Only the two flower counts are trimmed first. A
     * checked reward id of 201 gives choice 0 and 203 gives 2. With no button checked the id is
     * -1, so the choice becomes -202.
     */
    private RunConfig form() {
        return new RunConfig(
                oldName.getText().toString(), newName.getText().toString(),
                Integer.parseInt(petals.getText().toString()),
                Integer.parseInt(oldCoins.getText().toString()),
                Integer.parseInt(newCoins.getText().toString()),
                Integer.parseInt(restarts.getText().toString()),
                startingZone.getCheckedRadioButtonId() == 102
                        ? RoutePolicy.Zone.NEW : RoutePolicy.Zone.OLD,
                rewardChoice.getCheckedRadioButtonId() - 201,
                goalMode.getCheckedRadioButtonId() == 402,
                Integer.parseInt(oldFlowers.getText().toString().trim()),
                Integer.parseInt(newFlowers.getText().toString().trim()));
    }

    /**
     * Returns false after putting the error on the notice, so callers can stop there. An exception
     * without a message sets the notice text to null.
     */
    boolean save(boolean feedback) {
        try {
            RunConfig config = form();
            SettingsStore.save(this, config);
            // Refresh mode is saved only once its radio group exists. Any checked id other than
            // 302 turns quick refresh on.
            if (refreshMode != null) {
                SettingsStore.quickRefresh(this, refreshMode.getCheckedRadioButtonId() != 302);
            }
            AssistantService service = AssistantService.instance;
            // A non-null result means a running service took the settings now. Null means they
            // wait for the next start.
            String applied = service == null
                    ? null : service.applyRunningSettings(config);
            if (feedback) {
                notice.setText(applied != null ? "設定" + applied + "。"
                        : "設定已保存，下次開始時套用。");
            }
            return true;
        } catch (Exception error) {
            notice.setText(error instanceof NumberFormatException
                    ? "請填入完整的整數設定。" : error.getMessage());
            return false;
        }
    }

    /**
     * Saving comes first, so the settings persist even when a later check stops the start. The
     * second form() call cannot fail, because save just parsed the same fields.
     */
    void start() {
        if (!save(false)) return;
        if (AssistantService.instance == null) {
            notice.setText("請先啟用 AC 種花助手無障礙。");
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            notice.setText("請授予精確定位，以核對 AC 的目前位置。");
            permissions();
            return;
        }
        if (!installed("com.peltalor.mushroomscout")
                || !installed("com.nianticlabs.pikmin")) {
            notice.setText("請先安裝 AC 與皮克敏。");
            return;
        }
        RunConfig config = form();
        claimThen(true, () -> {
            AssistantService.instance.begin(config);
            notice.setText(AssistantService.status);
        });
    }

    void calibrate() {
        if (AssistantService.instance == null) {
            notice.setText("請先啟用無障礙。");
            return;
        }
        AssistantService.instance.calibrate();
    }

    void overlayPermission() {
        notice.setText("請在系統設定找到 AC 種花助手，允許顯示在其他應用程式上層，再回來按開始。"
                + "這是無障礙懸浮失敗時的備援；授權後不會自動開始。");
        open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
    }

    void importRoutes() {
        if (!save(false) || AssistantService.instance == null) {
            notice.setText("請確認設定並啟用無障礙。");
            return;
        }
        AssistantService.instance.importRoutes(form());
    }

    void permissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions ask for
        // location alone.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermissions(permissions, 7);
    }

    /**
     * A missing or refused settings screen shows a hint instead of crashing.
     */
    void open(Intent intent) {
        try { startActivity(intent); } catch (Exception error) {
            notice.setText("無法開啟此設定，請從系統設定進入。");
        }
    }

    void launch(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) { notice.setText("尚未安裝 " + packageName); return; }
        open(intent);
    }

    /**
     * getApplicationInfo throws when the package is not found, which counts as not installed.
     */
    boolean installed(String packageName) {
        try { getPackageManager().getApplicationInfo(packageName, 0); return true; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Reschedules itself every second. Removing the pending callback first keeps calls from
     * onResume and from the loop itself from stacking parallel loops.
     */
    void refresh() {
        if (status != null) {
            AssistantService service = AssistantService.instance;
            boolean overlayGranted = Settings.canDrawOverlays(this);
            String overlay = overlayGranted ? "已授權" : "未授權（懸浮失敗時可啟用）";
            // Shown as in use only while the service has a hud and overlayType is
            // TYPE_APPLICATION_OVERLAY, whatever the overlay grant says.
            if (service != null && service.hud != null && service.overlayType == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlay = "使用中";
            }
            status.setText((service == null ? "○ 無障礙未連線" : "● 無障礙已連線")
                    + "\n一般懸浮備援：" + overlay + "\n" + AssistantService.status);
            if (contStatus != null) contStatus.setText(
                    (service != null ? "● 無障礙已連線" : "○ 無障礙未連線") + "\n懸浮備援：" + overlay);
        }
        if (liveStatus != null) liveStatus.setText(AssistantService.status);
        if (contLive != null) contLive.setText(AssistantService.status);
        if (selectionSummary != null) {
            selectionSummary.setText(FlowerPreferences.load(this).summary());
        }
        refreshCoinSummary();
        handler.removeCallbacks(update);
        handler.postDelayed(update, 1000);
    }

    /**
     * A null root means the screen was never built. Fields are restored only while the settings
     * dialog is closed, so unsaved edits in it are not overwritten.
     */
    @Override protected void onResume() {
        super.onResume();
        if (root != null) {
            if (settingsDialog == null && oldName != null) restoreSettingsFields();
            applyTheme();
            refresh();
            refreshContinuousSummary();
            refreshCloud(false);
        }
    }

    /**
     * Stops the refresh loop while hidden. onResume restarts it through refresh().
     */
    @Override protected void onPause() {
        finishEditing();
        handler.removeCallbacks(update);
        super.onPause();
    }
}
