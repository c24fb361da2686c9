package com.peltalor.planting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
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
	final Map<String, List<LinearLayout>> settingGroups = new LinkedHashMap<>();
	LinearLayout root;
	LinearLayout target;
	TextView status;
	TextView liveStatus;
	TextView notice;
	TextView deviceText;
	TextView accessText;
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
		boolean upgraded = seen > 0 ? seen < 192 : CloudAccess.prefs(this).contains("deviceId");
		// Writes only when the stored code differs, so later launches of the same version return
		// false and skip the write.
		if (seen != 192) p.edit().putInt("seenVersionCode", 192).apply();
		return upgraded;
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
		String package_ = getPackageName();
		// The entries are colon-separated component names. Both the full class name and the short
		// ".AssistantService" form match, ignoring case.
		for (String service : services.split(":")) {
			if (service.equalsIgnoreCase(package_ + "/" + AssistantService.class.getName())
					|| service.equalsIgnoreCase(package_ + "/.AssistantService")) return true;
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
}
