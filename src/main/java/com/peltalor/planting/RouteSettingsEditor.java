package com.peltalor.planting;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Editor for the route and run settings dialog. State loads from SettingsStore in body() and is
 * written back only by a successful save.
 */
final class RouteSettingsEditor {
    final Context context;
    final BooleanSupplier dark;
    final int type;
    final Runnable saved;
    FixedStageDialog dialog;
    TextView error;
    String saveMessage = "";
    EditText oldName, newName, petals, oldCoins, newCoins, restarts, oldFlowers, newFlowers;
    final Button[] zones = new Button[2], rewards = new Button[3],
            refresh = new Button[2], goals = new Button[2];
    RoutePolicy.Zone zone = RoutePolicy.Zone.OLD;
    int reward = 1;
    boolean quick = true;
    boolean flowerGoal;
    /**
     * Both hooks can be replaced by the owner. Until the dialog exists, finishEditing does
     * nothing, and repaintHost starts as a no-op.
     */
    Runnable finishEditing = () -> { if (dialog != null) dialog.finishEditing(); }, repaintHost = () -> {};

    RouteSettingsEditor(Context context, BooleanSupplier dark, int type, Runnable saved) {
        this.context = context; this.dark = dark; this.type = type; this.saved = saved;
    }

    int dp(int value) {
        return Appearance.dp(context, value);
    }

    TextView label(String text, int sp) {
        TextView view = new TextView(context); view.setText(text); view.setTextSize(sp);
        view.setPadding(0, dp(5), 0, dp(5)); return view;
    }

    Button button(String text, Runnable action) {
        Button b = new Button(context); b.setAllCaps(false); b.setText(text); b.setTextSize(14);
        // Every button ends text editing before its action runs, so saveConfig reads the final
        // field text.
        b.setOnClickListener(v -> { finishEditing.run(); action.run(); }); return b;
    }

    EditText field(LinearLayout column, String title, String value, boolean number) {
        column.addView(label(title, 14));
        EditText edit = new EditText(context); edit.setSingleLine(true); edit.setTextSize(16); edit.setText(value);
        edit.setPadding(dp(12), 0, dp(12), 0); edit.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        // Only the Done action is consumed. Any other editor action returns false and falls
        // through to default handling.
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE); edit.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE) { finishEditing.run(); return true; }
            return false;
        });
        // Width -1 is MATCH_PARENT. The field must be added directly after its label, because
        // show() toggles the child just before it.
        column.addView(edit, new LinearLayout.LayoutParams(-1, dp(54))); return edit;
    }

    LinearLayout body() {
        // Each call reloads persisted settings and discards any unsaved selection held in these
        // fields.
        RunConfig config = SettingsStore.load(context); zone = config.startingZone; reward = config.rewardChoice;
        quick = SettingsStore.quickRefresh(context); flowerGoal = config.flowerGoal;
        LinearLayout column = new LinearLayout(context); column.setOrientation(LinearLayout.VERTICAL);
        column.addView(label("開始時所在時區", 14)); LinearLayout zoneRow = new LinearLayout(context);
        // Index 0 is OLD and 1 is NEW. paintTags uses the same mapping to mark the selected
        // button.
        for (int i = 0; i < 2; i++) { RoutePolicy.Zone item = i == 0 ? RoutePolicy.Zone.OLD : RoutePolicy.Zone.NEW;
            zones[i] = button(i == 0 ? "目前舊時區" : "目前新時區", () -> { zone = item; paint(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(50), 1); if (i == 0) p.rightMargin = dp(8);
            zoneRow.addView(zones[i], p); }
        column.addView(zoneRow); column.addView(label("換區依據", 14));
        LinearLayout goalRow = new LinearLayout(context);
        for (int i = 0; i < 2; i++) {
            // Index 1 selects the flower goal. paintTags tests i == 1 against flowerGoal.
            boolean item = i == 1;
            goals[i] = button(i == 0 ? "金幣" : "花朵總數", () -> { flowerGoal = item; paint(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(50), 1); if (i == 0) p.rightMargin = dp(8);
            goalRow.addView(goals[i], p);
        }
        column.addView(goalRow);
        oldName = field(column, "舊時區 AC 路線完整名稱", config.oldRoute, false);
        oldCoins = field(column, "金幣達幾枚後離開舊時區", String.valueOf(config.oldCoins), true);
        oldFlowers = field(column, "花朵總數達幾朵後離開舊時區", String.valueOf(config.oldFlowers), true);
        newName = field(column, "新時區 AC 路線完整名稱", config.newRoute, false);
        newCoins = field(column, "金幣達幾枚後返回舊時區", String.valueOf(config.newCoins), true);
        newFlowers = field(column, "花朵總數達幾朵後返回舊時區", String.valueOf(config.newFlowers), true);
        petals = field(column, "少於幾片花瓣不選", String.valueOf(config.minPetals), true);
        restarts = field(column, "每次切換時區後重開皮克敏次數", String.valueOf(config.restartCount), true);
        column.addView(label("換區後刷新方式", 14));
        LinearLayout refreshRow = new LinearLayout(context);
        for (int i = 0; i < 2; i++) {
            // Index 0 means quick refresh, matching the (i == 0) == quick test in paintTags.
            boolean item = i == 0;
            refresh[i] = button(i == 0 ? "快速刷新" : "關遊戲重開", () -> { quick = item; paint(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(50), 1); if (i == 0) p.rightMargin = dp(8);
            refreshRow.addView(refresh[i], p);
        }
        column.addView(refreshRow);
        column.addView(label("三選一獎勵", 14)); LinearLayout rewardRow = new LinearLayout(context); String[] names = {"左", "中", "右"};
        // The button index is stored directly as rewardChoice, which RunConfig accepts only in
        // 0..2.
        for (int i = 0; i < 3; i++) { int item = i; rewards[i] = button(names[i], () -> { reward = item; paint(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(50), 1); if (i < 2) p.rightMargin = dp(8);
            rewardRow.addView(rewards[i], p); }
        column.addView(rewardRow);
        column.addView(label("儲存後立即套用：正在走的路線不中斷，新路線從下一次換區開始使用。", 13));
        // Only tags are painted here, because show() calls body() before the dialog is created.
        paintTags(); return column;
    }

    void show() {
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setTag("card");
        root.setPadding(dp(18), dp(18), dp(18), dp(18)); root.addView(label("路線與執行", 20));
        // Height 0 with weight 1 lets the scroll area take the leftover space, so the title, error
        // and action rows stay visible.
        ScrollView scroll = new ScrollView(context); scroll.addView(body()); root.addView(scroll,
                new LinearLayout.LayoutParams(-1, 0, 1));
        error = label("", 13); root.addView(error); LinearLayout actions = new LinearLayout(context);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(54), 1); left.rightMargin = dp(12);
        actions.addView(button("取消", this::dismiss), left); Button done = button("儲存", this::save); done.setTag("primary");
        actions.addView(done, new LinearLayout.LayoutParams(0, dp(54), 1)); root.addView(actions);
        // Width is min(560dp, screen width - 32dp). At 3x density on a 1080px screen that is
        // min(1680, 984) = 984px. Height is capped at 4/5 of the screen.
        dialog = new FixedStageDialog(context, root, Math.min(dp(560), context.getResources().getDisplayMetrics().widthPixels - dp(32)),
                Math.min(dp(600), context.getResources().getDisplayMetrics().heightPixels * 4 / 5), dark, type);
        // Painting runs after the dialog is assigned so repaint() reaches it.
        paint(); dialog.show();
    }

    void paintTags() {
        // The "primary" tag marks the selected option, and null clears it.
        for (int i = 0; i < zones.length; i++) if (zones[i] != null) zones[i].setTag((i == 0 ? RoutePolicy.Zone.OLD
                : RoutePolicy.Zone.NEW) == zone ? "primary" : null);
        for (int i = 0; i < rewards.length; i++) if (rewards[i] != null)
            rewards[i].setTag(i == reward ? "primary" : null);
        for (int i = 0; i < refresh.length; i++)
            if (refresh[i] != null) refresh[i].setTag((i == 0) == quick ? "primary" : null);
        for (int i = 0; i < goals.length; i++)
            if (goals[i] != null) goals[i].setTag(i == 1 == flowerGoal ? "primary" : null);
        // Hidden fields are still parsed by saveConfig, so coin and flower fields must all hold
        // integers whichever goal is shown.
        show(oldCoins, !flowerGoal);
        show(newCoins, !flowerGoal);
        show(oldFlowers, flowerGoal);
        show(newFlowers, flowerGoal);
    }

    // Shows or hides a field together with the label added right before it.
    static void show(EditText field, boolean visible) {
        // A field that is null or not inside a LinearLayout is left untouched.
        if (field == null || !(field.getParent() instanceof LinearLayout parent)) return;
        int index = parent.indexOfChild(field);
        int visibility = visible ? View.VISIBLE : View.GONE;
        field.setVisibility(visibility);
        if (index > 0) parent.getChildAt(index - 1).setVisibility(visibility);
    }

    void paint() {
        paintTags(); repaint(); repaintHost.run();
    }

    boolean saveConfig(TextView target) {
        // Any empty or non-integer numeric field throws NumberFormatException. That includes
        // fields hidden by the goal choice.
        try { RunConfig config = new RunConfig(oldName.getText().toString(), newName.getText().toString(),
                Integer.parseInt(petals.getText().toString().trim()),
                Integer.parseInt(oldCoins.getText().toString().trim()),
                Integer.parseInt(newCoins.getText().toString().trim()),
                Integer.parseInt(restarts.getText().toString().trim()), zone, reward,
                flowerGoal, Integer.parseInt(oldFlowers.getText().toString().trim()),
                Integer.parseInt(newFlowers.getText().toString().trim()));
            // Settings are persisted before the running service is updated. The refresh mode is
            // stored apart from RunConfig.
            SettingsStore.save(context, config); SettingsStore.quickRefresh(context, quick);
            AssistantService running = AssistantService.instance;
            // Null means either no running service or a null result from applyRunningSettings.
            // Both produce the "applies next start" message.
            String applyResult = running == null ? null : running.applyRunningSettings(config);
            saveMessage = applyResult == null ? "路線與執行已儲存，下次開始時套用"
                    : "路線與執行" + applyResult;
            AssistantService.log(context, "懸浮路線與執行已儲存：舊=" + config.oldRoute + "／" + config.oldCoins
                    + "，新=" + config.newRoute + "／" + config.newCoins + "，門檻=" + config.minPetals
                    + "，重開=" + config.restartCount + "，起點=" + config.startingZone
                    + "，獎勵=" + config.rewardChoice + "，換區刷新=" + (quick ? "快速刷新" : "關遊戲重開")
                    + "，換區依據=" + (config.flowerGoal
                    ? "花朵總數（舊 " + config.oldFlowers + " 朵／新 " + config.newFlowers + " 朵）"
                    : "金幣") + "；" + saveMessage);
            return true;
        } catch (NumberFormatException invalid) { target.setText("請填入完整的整數設定。"); return false;
        } catch (IllegalArgumentException invalid) { target.setText(invalid.getMessage()); return false; }
    }

    void save() {
        // On failure the dialog stays open with the error text, and the saved callback does not
        // run.
        if (saveConfig(error)) { dismiss(); saved.run(); }
    }

    void repaint() { if (dialog != null) dialog.repaint(); }

    boolean showing() { return dialog != null && dialog.isShowing(); }

    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
