package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's settings, theme, flower choice and coin records, driven from the started app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Before public void offline() { CloudJobsTest.offline(); }

    /** The cloud check each start sends lands in its own test, not in the next. */
    @After public void settle() throws Exception {
        CloudJobsTest.settle();
        CloudAccess.transport = CloudAccess::https;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void click(View root, String text) {
        TextView button = find(root, text);
        assertTrue(text, button instanceof Button && button.performClick());
        idle();
    }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static String texts(View view) {
        if (view instanceof TextView text) return text.getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        return all.toString();
    }

    @Test public void releaseNotesAndTheNotesShownOnceAfterAnUpdate() {
        app.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putInt("seenVersionCode", 191).commit();
        MainActivity activity = start();
        idle();
        String shown = texts(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView());
        assertTrue(shown, shown.contains("已更新到 2.7.2\n2.7.2 正式版"));
        assertFalse(shown, shown.contains("2.7.1"));
        click(activity.root, "更新內容");
        assertTrue(texts(dialog()).contains("2.7.1 修正版"));
        ShadowDialog.reset();
        start();
        idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test public void routeSettingsSaveReloadAndShowRunConfigMessage() {
        MainActivity activity = start();
        click(activity.root, "路線與執行");
        activity.petals.setText("7"); activity.oldCoins.setText("12");
        activity.rewardChoice.check(203); activity.startingZone.check(102);
        click(dialog(), "儲存");
        RunConfig saved = SettingsStore.load(app);
        assertEquals(7, saved.minPetals); assertEquals(12, saved.oldCoins);
        assertEquals(2, saved.rewardChoice); assertEquals(RoutePolicy.Zone.NEW, saved.startingZone);

        click(activity.root, "路線與執行");
        activity.oldCoins.setText("0");
        click(dialog(), "儲存");
        assertEquals("金幣目標需為 1～300 枚", activity.notice.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(12, SettingsStore.load(app).oldCoins);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("7", again.petals.getText().toString());
        assertEquals(102, again.startingZone.getCheckedRadioButtonId());
    }

    @Test public void watcherReloadsFormWhenAnotherWriterSaves() {
        MainActivity activity = start();
        SettingsStore.save(app, new RunConfig("甲線", "乙線", 3, 4, 5, 6));
        SettingsStore.quickRefresh(app, false);
        idle();
        assertEquals("甲線", activity.oldName.getText().toString());
        assertEquals(302, activity.refreshMode.getCheckedRadioButtonId());
        // A stored set RunConfig refuses (and a value of another type) loads as the defaults.
        app.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putInt("oldCoins", 999).commit();
        idle();
        assertEquals(RunConfig.defaults().oldRoute, activity.oldName.getText().toString());
        app.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("petals", "x").commit();
        assertEquals(RunConfig.defaults().minPetals, SettingsStore.load(app).minPetals);
    }

    @Test public void themeChoice() {
        MainActivity activity = start();
        click(activity.root, "外觀與工具");
        click(dialog(), "深色主題");
        assertTrue(DisplayedThemeState.current(activity));
        click(dialog(), "跟隨系統主題");
        assertFalse(DisplayedThemeState.current(app));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(DisplayedThemeState.current(app));
        click(dialog(), "淺色主題");
        assertFalse(DisplayedThemeState.current(app));
    }

    @Test public void flowerEditorSavesPreferencesAndRefusesBadName() {
        MainActivity activity = start();
        click(activity.root, "選花順序與顏色");
        activity.flowerEditor.names[0].setText("向日葵");
        click(dialog(), "黃色"); click(dialog(), "紅色");
        click(dialog(), "儲存");
        FlowerPreferences saved = FlowerPreferences.load(app);
        assertEquals("向日葵", saved.rows.get(0).query);
        assertEquals(List.of(2, 3), saved.rows.get(0).colours);
        assertTrue(activity.selectionSummary.getText().toString().startsWith("向日葵（黃色 → 紅色）"));

        click(activity.root, "選花順序與顏色");
        assertEquals("1.黃色", activity.flowerEditor.rowButtons[0][1].getText().toString());
        activity.flowerEditor.names[0].setText("玫瑰1");
        click(dialog(), "儲存");
        assertEquals("花種請填 1～20 個中文字或英文字母", activity.flowerEditor.error.getText().toString());
        assertEquals("向日葵", FlowerPreferences.load(app).rows.get(0).query);

        // The continuous slot: colour-only with a common petal.
        click(activity.root, "選花設定");
        click(dialog(), "只按顏色");
        find(dialog(), "白色花瓣").performClick();
        click(dialog(), "儲存");
        assertTrue(FlowerPreferences.load(app, "continuous.").colourOnly);
        assertEquals(List.of(1), FlowerPreferences.load(app, "continuous.").commonPetals);
        assertFalse(FlowerPreferences.load(app).colourOnly);
    }

    @Test public void searchInputPartReportsTheHelperKeyboard() {
        MainActivity activity = start();
        click(activity.root, "選花順序與顏色");
        assertTrue(activity.flowerEditor.inputState.getText().toString().contains("未啟用"));
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
                new InputMethodInfo(app.getPackageName(), SearchInputMethod.class.getName(), "種花搜尋輸入助手", null)));
        controller.pause().resume();
        assertTrue(activity.flowerEditor.inputState.getText().toString().contains("已啟用"));
        click(dialog(), "開啟鍵盤設定");
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void coinRecordsFromTheLedger() {
        CoinZoneSession running;
        try (CoinLedgerStore ledger = new CoinLedgerStore(app)) {
            long first = ledger.startSession(1_000);
            CoinZoneSession zones = new CoinZoneSession(ledger, first);
            zones.start(RoutePolicy.Zone.OLD, 1_000, 0);
            ledger.addGain(first, RoutePolicy.Zone.OLD, 50, 2_000);
            zones.save(3_000, 65_000, "換區", true);
            zones.start(RoutePolicy.Zone.NEW, 4_000, 70_000);
            ledger.addGain(first, RoutePolicy.Zone.NEW, 1, 5_000);
            zones.pause(6_000, 80_000);
            long second = ledger.startSession(10_000);
            running = new CoinZoneSession(ledger, second);
            running.start(RoutePolicy.Zone.OLD, 10_000, 0);
            for (int i = 0; i < 101; i++) ledger.addGain(second, RoutePolicy.Zone.OLD, 1, 11_000 + i);
        }
        MainActivity activity = start();
        String card = activity.coinSummary.getText().toString();
        assertTrue(card, card.contains("最近一次執行總計（所有輪次）：＋101 枚") && card.contains("歷次總累計：＋152 枚"));

        click(activity.root, "查看金幣紀錄");
        assertTrue(activity.dialogText.getText().toString().startsWith("第 2 次執行"));
        click(activity.dialogCard, "上次執行");
        String run = activity.dialogText.getText().toString();
        assertTrue(run, run.contains("1. 舊時區｜1 分 5 秒｜＋50 枚\n2. 新時區｜10 秒｜＋1 枚（已暫停）"));
        click(activity.dialogCard, "查看逐筆明細");
        assertTrue(activity.dialogText.getText().toString().endsWith("第 1 次｜舊時區｜＋50 枚"));
        assertFalse(find(activity.dialogCard, "較早紀錄").isEnabled());

        click(activity.dialogCard, "返回執行摘要");
        click(activity.dialogCard, "下次執行");
        click(activity.dialogCard, "查看逐筆明細");
        assertEquals(100, activity.dialogText.getText().toString().split("\n").length);
        click(activity.dialogCard, "較早紀錄");
        assertEquals(1, activity.dialogText.getText().toString().split("\n").length);
        assertFalse(find(activity.dialogCard, "較早紀錄").isEnabled());

        click(activity.root, "清空金幣紀錄");
        click(activity.dialogCard, "確認清空");
        assertEquals("金幣紀錄已清空，設定與執行日誌保留。", activity.notice.getText().toString());
        try (CoinLedgerStore ledger = new CoinLedgerStore(app)) {
            assertEquals(0, ledger.total(0));
            assertEquals(0, ledger.latest());
            assertEquals("尚無時區小計。", ledger.segmentPage(0).text);
            // A run still going after the clear comes back with its next segment, timed from then.
            running.afterClear(20_000, 30_000);
            ledger.addGain(2, RoutePolicy.Zone.OLD, 3, 21_000);
            running.save(22_000, 40_000, "進行中", false);
            CoinRunSummary after = CoinRunSummary.read(ledger, ledger.latest());
            assertEquals(20_000, after.started);
            assertEquals("目前這一輪（第 1 輪）：＋3 枚\n本輪耗時：10 秒", after.current(true));
        }
    }
}
