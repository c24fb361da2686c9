package com.peltalor.planting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity {
    // Widgets
    EditText oldFlowers;
    EditText newFlowers;
    EditText oldName, newName, petals, oldCoins, newCoins, restarts;
    RadioGroup goalMode, startingZone, rewardChoice, refreshMode;

    TextView notice;
    TextView status;
    TextView liveStatus;
    TextView contStatus;
    TextView contLive;
    TextView selectionSummary;
    LinearLayout root;
    LinearLayout dialogCard;
    Dialog textDialog;
    final Map<String, List<LinearLayout>> settingGroups = new LinkedHashMap<>();
    FixedStageDialog settingsDialog;
    FlowerSettingsEditor flowerEditor;

    FlowerSettingsEditor contFlowerEditor;

    FixedStageDialog cloudDialog;
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept as one instance so removeCallbacks can cancel exactly this runnable.
     */
    private final Runnable update = () -> refresh();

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
        String[] permissions = Build.VERSION.SDK_INT >= 33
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
            // Shown as in use only while the service has a hud and overlayType is 2038, whatever
            // the overlay grant says.
            if (service != null && service.hud != null && service.overlayType == 2038) {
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
