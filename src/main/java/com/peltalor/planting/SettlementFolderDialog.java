package com.peltalor.planting;

import java.util.function.BooleanSupplier;

/**
 * 「結算紀錄」資料夾對話框：依時區分成兩個資料夾，列出停止種花時存下的結算畫面，
 * 可看大圖、勾選刪除或整個資料夾刪除。
 */
final class SettlementFolderDialog {
    final android.content.Context context;
    /**
     * The supplier is read on each show(), so every screen picks up the current theme.
     */
    final BooleanSupplier dark;
    final int type;
    Runnable onBack;
    Runnable closeAll;
    FixedStageDialog dialog;
    android.widget.LinearLayout card;
    RoutePolicy.Zone zone = RoutePolicy.Zone.OLD;
    java.util.List<SettlementShots.Entry> entries = new java.util.ArrayList<>();
    /**
     * Insertion order is kept, so deletion follows the order of checking.
     */
    final java.util.Set<String> checked = new java.util.LinkedHashSet<>();

    SettlementFolderDialog(android.content.Context context, BooleanSupplier darkSupplier, int windowType) {
        this.context = context;
        dark = darkSupplier;
        type = windowType;
    }

    SettlementFolderDialog(MainActivity activity) {
        this(activity, activity::settingsDarkNow, 0);
    }

    int dp(int v) {
        return Appearance.dp(context, v);
    }

    android.widget.TextView text(String value, int sp, boolean muted) {
        android.widget.TextView t = new android.widget.TextView(context);
        t.setText(value);
        t.setTextSize(sp);
        t.setTag(muted ? "muted" : "text");
        t.setLineSpacing(dp(3), 1f);
        // Text at 20sp or more is treated as a title and made bold.
        if (sp >= 20) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    android.widget.Button button(String label, Runnable action, boolean primary) {
        android.widget.Button b = new android.widget.Button(context);
        b.setText(label);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setTag(primary ? "primary" : "button");
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(8), 0, dp(8), 0);
        b.setMaxLines(2);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    void space(android.widget.LinearLayout parent, int height) {
        parent.addView(new android.view.View(context), new android.widget.LinearLayout.LayoutParams(1, dp(height)));
    }

    android.widget.LinearLayout open(String title, int height) {
        // Each screen replaces the previous dialog, so only one stage is ever showing.
        if (dialog != null) dialog.dismiss();
        card = new android.widget.LinearLayout(context);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setTag("card");
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.addView(text(title, 20, false));
        space(card, 10);
        // The width is capped at 560dp and leaves 16dp on each side of the screen.
        int width = Math.min(dp(560), context.getResources().getDisplayMetrics().widthPixels - dp(32));
        // The height is the requested height, limited to 3/4 of the screen but never below 200dp.
        int fixedHeight = Math.min(dp(height),
                Math.max(dp(200), context.getResources().getDisplayMetrics().heightPixels * 3 / 4));
        dialog = new FixedStageDialog(context, card, width, fixedHeight, dark, type);
        return card;
    }

    void show() {
        // Painting runs after the whole card is built, so every view added before show() is
        // included.
        new Appearance(dark.getAsBoolean()).paint(card);
        dialog.show();
    }

    android.widget.LinearLayout row(android.widget.Button... buttons) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        for (int i = 0; i < buttons.length; i++) {
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    0, dp(50), 1);
            // The last button gets no right margin, so the row ends flush.
            if (i < buttons.length - 1) lp.rightMargin = dp(8);
            row.addView(buttons[i], lp);
        }
        return row;
    }

    void fill(android.widget.LinearLayout parent) {
        // This zero-height, weight-1 spacer pushes the views added after it to the bottom of the
        // card.
        parent.addView(new android.view.View(context), new android.widget.LinearLayout.LayoutParams(-1, 0, 1));
    }

    void back() {
        // With no caller to return to, Back goes to the folder list inside this dialog. Otherwise
        // the dialog closes and control passes to onBack.
        if (onBack == null) {
            showFolders();
            return;
        }
        dialog.dismiss();
        onBack.run();
    }

    void close() {
        dialog.dismiss();
        // closeAll lets the caller close its own screens as well.
        if (closeAll != null) closeAll.run();
    }

    /** 頂層：兩個資料夾。 */
    void showFolders() {
        android.widget.LinearLayout panel = open("結算紀錄", 560);
        panel.addView(text(
                "每次停止種花，助手會在按「確定」前存一張結算畫面，依當時所在時區放進資料夾；"
                        + "只存在這支手機的助手裡，不會進相簿。每個資料夾最多留 "
                        + "300 張，超過會自動刪最舊的。", 13, true));
        space(panel, 12);
        for (RoutePolicy.Zone z : new RoutePolicy.Zone[]{RoutePolicy.Zone.OLD, RoutePolicy.Zone.NEW}) {
            java.util.List<SettlementShots.Entry> list = SettlementShots.list(context, z);
            String info = "📁 " + SettlementShots.label(z) + "（" + list.size() + " 張）"
                    + (list.isEmpty() ? "" : "\n最新 " + SettlementShots.time(list.get(0)));
            panel.addView(button(info, () -> showFolder(z), false),
                    new android.widget.LinearLayout.LayoutParams(-1, dp(72)));
            space(panel, 10);
        }
        fill(panel);
        panel.addView(button("關閉", dialog::dismiss, false),
                new android.widget.LinearLayout.LayoutParams(-1, dp(54)));
        show();
    }

    java.util.List<String> names() {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (SettlementShots.Entry e : entries) list.add(e.name);
        return list;
    }

    /** 資料夾內容：縮圖一列一列列出，點任一列看原圖、可勾選刪除。 */
    void showFolder(RoutePolicy.Zone z) {
        // Checks belong to one folder, so they are dropped when switching zones.
        if (z != zone) checked.clear();
        zone = z;
        entries = SettlementShots.list(context, z);
        // Drops names whose files are no longer listed, so checked.size() can be compared with
        // entries.size() for the select-all state.
        checked.retainAll(names());

        android.widget.LinearLayout panel = open(SettlementShots.label(z) + " · 結算紀錄", 640);
        panel.addView(text("共 " + entries.size() + " 張｜點一張看大圖；勾選後可以刪除", 13, true));
        space(panel, 10);

        boolean all = !entries.isEmpty() && checked.size() == entries.size();
        panel.addView(row(
                button(all ? "全部取消" : "全選", () -> {
                    // 以按下當時的勾選狀態決定，勾選框在畫面建立後可能已改變
                    if (!entries.isEmpty() && checked.size() == entries.size()) checked.clear();
                    else checked.addAll(names());
                    // Rebuilds the screen so the checkboxes and this button's label match the new
                    // selection.
                    showFolder(zone);
                }, false),
                button("刪除勾選", this::confirmDeleteChecked, false),
                button("全部刪除", this::confirmDeleteAll, false)));
        space(panel, 10);

        android.widget.ScrollView sv = new android.widget.ScrollView(context);
        android.widget.LinearLayout list = new android.widget.LinearLayout(context);
        list.setOrientation(android.widget.LinearLayout.VERTICAL);
        sv.addView(list, new android.widget.FrameLayout.LayoutParams(-1, -2));
        if (entries.isEmpty()) {
            list.addView(text("目前沒有結算紀錄\n停止種花後，結算畫面會存在這裡。", 14, true));
        }
        for (SettlementShots.Entry e : entries) list.addView(item(e));
        panel.addView(sv, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));
        space(panel, 10);
        panel.addView(row(button("返回資料夾", this::back, false), button("關閉", this::close, false)));
        show();
    }

    android.view.View item(SettlementShots.Entry e) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        row.setTag("settlement:" + e.name);

        android.widget.CheckBox box = new android.widget.CheckBox(context);
        // The state is set before the listener is attached, so restoring it does not fire a
        // callback.
        box.setChecked(checked.contains(e.name));
        box.setOnCheckedChangeListener((b, isChecked) -> {
            if (isChecked) checked.add(e.name); else checked.remove(e.name);
        });
        row.addView(box, new android.widget.LinearLayout.LayoutParams(-2, -2));

        android.widget.ImageView thumb = new android.widget.ImageView(context);
        thumb.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        // Decoded to the 96dp thumbnail height, not full size.
        android.graphics.Bitmap bm = decode(SettlementShots.image(context, zone, e), dp(96));
        if (bm != null) thumb.setImageBitmap(bm);
        android.widget.LinearLayout.LayoutParams tp =
                new android.widget.LinearLayout.LayoutParams(dp(60), dp(96));
        tp.rightMargin = dp(10);
        row.addView(thumb, tp);

        android.widget.TextView label = text(SettlementShots.row(e), 14, false);
        row.addView(label, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
        accentSpeed(label, e);

        android.view.View.OnClickListener open = v -> showShot(e);
        row.setOnClickListener(open);
        thumb.setOnClickListener(open);
        label.setOnClickListener(open);
        return row;
    }

    /** 把文字中最後一處速度字樣塗上主題強調色。 */
    void accentSpeed(android.widget.TextView target, SettlementShots.Entry e) {
        String speed = SettlementShots.speed(e);
        String text = target.getText().toString();
        // An empty speed would match at the end of the text and give a zero-length span, so it is
        // treated as not found. Only the last occurrence is coloured.
        int start = speed.isEmpty() ? -1 : text.lastIndexOf(speed);
        if (start < 0) return;
        android.text.SpannableString s = new android.text.SpannableString(text);
        s.setSpan(new android.text.style.ForegroundColorSpan(
                new Appearance(dark.getAsBoolean()).accent),
                start, start + speed.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        target.setText(s);
    }

    /** 依目標高度取樣縮小解碼；讀不到檔案或高度為 0 時回傳 null。 */
    static android.graphics.Bitmap decode(java.io.File f, int targetHeight) {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixels are allocated. The stream is then
        // used up, which is why the file is opened again below.
        o.inJustDecodeBounds = true;
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            android.graphics.BitmapFactory.decodeStream(in, null, o);
        } catch (java.io.IOException e) {
            return null;
        }
        // A file that does not decode as an image leaves outHeight at or below 0, so the full
        // decode is skipped.
        if (o.outHeight <= 0) return null;
        o.inJustDecodeBounds = false;
        // Subsampling keeps the decoded height at or above targetHeight. inSampleSize is the
        // largest power of two not above outHeight / targetHeight, with each step floored at 1.
        // Example: a 2400 px tall shot with a 288 px target gives 2400 / 288 = 8, so it decodes at
        // 300 px tall.
        o.inSampleSize = Math.max(1, Integer.highestOneBit(
                Math.max(1, o.outHeight / Math.max(1, targetHeight))));
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            return android.graphics.BitmapFactory.decodeStream(in, null, o);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    void showShot(SettlementShots.Entry e) {
        android.widget.LinearLayout panel = open(SettlementShots.label(zone) + " · "
                + SettlementShots.time(e), 680);
        android.widget.TextView fact = text(SettlementShots.summary(e), 14, false);
        panel.addView(fact);
        accentSpeed(fact, e);
        space(panel, 10);
        android.widget.ScrollView sv = new android.widget.ScrollView(context);
        android.widget.ImageView iv = new android.widget.ImageView(context);
        iv.setAdjustViewBounds(true);
        // Decoded at about screen height for the large view.
        android.graphics.Bitmap bm = decode(SettlementShots.image(context, zone, e),
                context.getResources().getDisplayMetrics().heightPixels);
        if (bm != null) iv.setImageBitmap(bm);
        sv.addView(iv, new android.widget.FrameLayout.LayoutParams(-1, -2));
        panel.addView(sv, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));
        space(panel, 10);
        panel.addView(row(
                button("刪除這張", () -> confirm(
                        "刪除這張結算紀錄（" + SettlementShots.time(e) + "）？",
                        java.util.List.of(e.name)), false),
                button("返回", () -> showFolder(zone), false)));
        show();
    }

    void confirmDeleteChecked() {
        if (checked.isEmpty()) {
            toast("先勾選要刪除的結算紀錄");
            return;
        }
        // Passes a copy, because the deleted names leave checked after the delete runs.
        confirm("刪除勾選的 " + checked.size() + " 張結算紀錄？", new java.util.ArrayList<>(checked));
    }

    void confirmDeleteAll() {
        if (entries.isEmpty()) {
            toast("這個資料夾沒有結算紀錄");
            return;
        }
        confirm("刪除" + SettlementShots.label(zone) + "資料夾全部 " + entries.size() + " 張結算紀錄？",
                null);
    }

    /** names 為 null 時刪除整個資料夾。 */
    void confirm(String text, java.util.List<String> names) {
        android.widget.LinearLayout panel = open("確認刪除", 260);
        panel.addView(text(text + "\n刪除後無法復原。", 14, false));
        fill(panel);
        panel.addView(row(
                button("取消", () -> showFolder(zone), false),
                button("確認刪除", () -> {
                    // A null list means the whole folder is deleted. n is the count reported back.
                    int n = names == null
                            ? SettlementShots.deleteAll(context, zone)
                            : SettlementShots.delete(context, zone, names);
                    // The deleted names no longer exist. Dropping them here keeps stale checks out
                    // of the next listing; the other checks stay.
                    if (names == null) checked.clear(); else checked.removeAll(names);
                    toast("已刪除 " + n + " 張");
                    showFolder(zone);
                }, true)));
        show();
    }

    void toast(String msg) {
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
    }
}
