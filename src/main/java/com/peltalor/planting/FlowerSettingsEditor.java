package com.peltalor.planting;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Editor for the flower-selection dialog of one FlowerPreferences slot ("" or "continuous."). State
 * loads from FlowerPreferences in body() and is written back only by a successful save.
 */
final class FlowerSettingsEditor {
    final Context context;
    final BooleanSupplier dark;
    final int type;
    final Runnable saved;
    final String slot;
    FixedStageDialog dialog;
    TextView error, inputState;
    String saveMessage = "";
    final EditText[] names = new EditText[FlowerPreferences.MAX_GROUPS];
    final Button[][] rowButtons = new Button[FlowerPreferences.MAX_GROUPS][];
    final List<List<Integer>> rowColours = new ArrayList<>();
    final Button[] modes = new Button[2];
    Button[] priorityButtons, fallbackButtons;
    final CheckBox[] commons = new CheckBox[4];
    List<Integer> priority = new ArrayList<>(), fallback = new ArrayList<>();
    boolean colourOnly;
    LinearLayout nameMode, colourMode;
    /** Until the dialog exists, finishEditing does nothing. */
    Runnable finishEditing = () -> { if (dialog != null) dialog.finishEditing(); };

    FlowerSettingsEditor(Context context, BooleanSupplier dark, int type, Runnable saved) {
        this(context, dark, type, saved, FlowerPreferences.SECRET);
    }

    FlowerSettingsEditor(Context context, BooleanSupplier dark, int type, Runnable saved, String slot) {
        this.context = context; this.dark = dark; this.type = type; this.saved = saved; this.slot = slot;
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
        // Every button ends text editing before its action runs, so save reads the final text.
        b.setOnClickListener(v -> { finishEditing.run(); action.run(); }); return b;
    }

    /** A row of the four colours; a tap adds the colour at the end of the order or takes it out. */
    Button[] colourRow(LinearLayout column, List<Integer> order) {
        LinearLayout row = new LinearLayout(context); Button[] buttons = new Button[4];
        for (int i = 0; i < 4; i++) { int colour = i + 1;
            buttons[i] = button(FlowerPreferences.COLOURS[colour], () -> {
                if (!order.remove((Integer) colour)) order.add(colour);
                repaint();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(46), 1); if (i < 3) p.rightMargin = dp(6);
            row.addView(buttons[i], p); }
        column.addView(row); return buttons;
    }

    LinearLayout body() {
        // Each call reloads the stored preferences and discards any unsaved choice.
        FlowerPreferences preferences = FlowerPreferences.load(context, slot);
        colourOnly = preferences.colourOnly; priority = new ArrayList<>(preferences.priorityColours);
        fallback = new ArrayList<>(preferences.fallbackColours); rowColours.clear();
        LinearLayout column = new LinearLayout(context); column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout modeRow = new LinearLayout(context);
        for (int i = 0; i < 2; i++) { boolean item = i == 1;
            modes[i] = button(i == 0 ? "依花名與顏色" : "只按顏色", () -> { colourOnly = item; repaint(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(50), 1); if (i == 0) p.rightMargin = dp(8);
            modeRow.addView(modes[i], p); }
        column.addView(modeRow);
        nameMode = new LinearLayout(context); nameMode.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < FlowerPreferences.MAX_GROUPS; i++) {
            FlowerPreferences.Rule rule = preferences.rows.get(i);
            nameMode.addView(label("第 " + (i + 1) + " 組花名（空白略過）與顏色順序", 14));
            EditText name = new EditText(context); name.setSingleLine(true); name.setTextSize(16); name.setText(rule.query);
            name.setPadding(dp(12), 0, dp(12), 0); name.setInputType(InputType.TYPE_CLASS_TEXT);
            // Only the Done action is consumed; other editor actions fall through.
            name.setImeOptions(EditorInfo.IME_ACTION_DONE); name.setOnEditorActionListener((v, id, event) -> {
                if (id == EditorInfo.IME_ACTION_DONE) { finishEditing.run(); return true; }
                return false;
            });
            nameMode.addView(names[i] = name, new LinearLayout.LayoutParams(-1, dp(54)));
            rowColours.add(new ArrayList<>(rule.colours));
            rowButtons[i] = colourRow(nameMode, rowColours.get(i));
        }
        nameMode.addView(label("備援顏色：花名都找不到時依序找這些顏色（不開搜尋框）", 14));
        fallbackButtons = colourRow(nameMode, fallback);
        column.addView(nameMode);
        colourMode = new LinearLayout(context); colourMode.setOrientation(LinearLayout.VERTICAL);
        colourMode.addView(label("顏色優先順序（任意花種；都不選＝全部花種掃描一遍）", 14));
        priorityButtons = colourRow(colourMode, priority);
        column.addView(colourMode);
        column.addView(label("只種普花（勾選後不搜尋、不換色）", 14));
        LinearLayout commonRow = new LinearLayout(context);
        for (int i = 0; i < 4; i++) { commons[i] = new CheckBox(context);
            commons[i].setText(FlowerPreferences.COMMON_NAMES[i + 1]); commons[i].setTextSize(13);
            commons[i].setChecked(preferences.commonPetals.contains(i + 1));
            commonRow.addView(commons[i], new LinearLayout.LayoutParams(0, dp(50), 1)); }
        column.addView(commonRow);
        column.addView(label("搜尋輸入相容", 16));
        column.addView(inputState = label("", 13));
        column.addView(button("開啟鍵盤設定", this::keyboardSettings), new LinearLayout.LayoutParams(-1, dp(50)));
        // Only tags are painted here, because show() calls body() before the dialog is created.
        paintTags(); return column;
    }

    void show() {
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setTag("card");
        root.setPadding(dp(18), dp(18), dp(18), dp(18));
        root.addView(label(FlowerPreferences.CONTINUOUS.equals(slot) ? "持續種花 · 選花設定" : "選花順序與顏色", 20));
        // Height 0 with weight 1 lets the scroll area take the leftover space.
        ScrollView scroll = new ScrollView(context); scroll.addView(body()); root.addView(scroll,
                new LinearLayout.LayoutParams(-1, 0, 1));
        error = label("", 13); root.addView(error); LinearLayout actions = new LinearLayout(context);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(54), 1); left.rightMargin = dp(12);
        actions.addView(button("取消", this::dismiss), left); Button done = button("儲存", this::save); done.setTag("primary");
        actions.addView(done, new LinearLayout.LayoutParams(0, dp(54), 1)); root.addView(actions);
        dialog = new FixedStageDialog(context, root, Math.min(dp(560), context.getResources().getDisplayMetrics().widthPixels - dp(32)),
                Math.min(dp(600), context.getResources().getDisplayMetrics().heightPixels * 4 / 5), dark, type);
        repaint(); dialog.show();
    }

    void paintTags() {
        for (int i = 0; i < 2; i++) modes[i].setTag((i == 1) == colourOnly ? "primary" : null);
        for (int i = 0; i < rowButtons.length; i++) tag(rowButtons[i], rowColours.get(i));
        tag(fallbackButtons, fallback); tag(priorityButtons, priority);
        nameMode.setVisibility(colourOnly ? View.GONE : View.VISIBLE);
        colourMode.setVisibility(colourOnly ? View.VISIBLE : View.GONE);
        // Read again on every paint: MainActivity repaints on resume, after the keyboard settings.
        inputState.setText(SearchInputMethod.enabled(context)
                ? "「種花搜尋輸入助手」已啟用：搜尋框打不進字時，助手暫時用它輸入花名，完成後切回原鍵盤。"
                : "「種花搜尋輸入助手」未啟用：搜尋框打不進字時，請按下方按鈕到系統鍵盤設定啟用它。");
    }

    /** The "primary" tag marks a chosen colour, and its text shows its place in the order. */
    static void tag(Button[] buttons, List<Integer> order) {
        for (int i = 0; i < buttons.length; i++) { int place = order.indexOf(i + 1);
            buttons[i].setTag(place >= 0 ? "primary" : null);
            buttons[i].setText((place >= 0 ? (place + 1) + "." : "") + FlowerPreferences.COLOURS[i + 1]); }
    }

    void keyboardSettings() {
        // The service shows this dialog too, so the settings open in a task of their own.
        try { context.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException missing) { error.setText("無法開啟鍵盤設定，請到系統設定 → 鍵盤啟用「種花搜尋輸入助手」。"); }
    }

    boolean savePreferences(TextView target) {
        // Rule and FlowerPreferences throw IllegalArgumentException with the message to show.
        try { List<FlowerPreferences.Rule> rows = new ArrayList<>();
            for (int i = 0; i < names.length; i++)
                rows.add(new FlowerPreferences.Rule(names[i].getText().toString(), rowColours.get(i)));
            List<Integer> common = new ArrayList<>();
            for (int i = 0; i < commons.length; i++) if (commons[i].isChecked()) common.add(i + 1);
            FlowerPreferences preferences = new FlowerPreferences(rows, colourOnly, priority, fallback, common);
            preferences.save(context, slot);
            saveMessage = "選花設定已儲存，下次選花時套用：" + preferences.summary();
            return true;
        } catch (IllegalArgumentException invalid) { target.setText(invalid.getMessage()); return false; }
    }

    void save() {
        // On failure the dialog stays open with the error text, and the saved callback does not
        // run.
        if (savePreferences(error)) { dismiss(); saved.run(); }
    }

    void repaint() {
        if (dialog == null) return;
        paintTags(); dialog.repaint();
    }

    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
