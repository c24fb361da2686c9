package com.peltalor.planting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity {

    LinearLayout root;
    TextView status;
    TextView accessText;
    TextView deviceText;
    TextView notice;
    final Map<String, List<LinearLayout>> settingGroups = new LinkedHashMap<>();
    /** 目前開著的小型對話框。 */
    FixedStageDialog cloudDialog;
    String cloudDialogKind = "";

    Button tabContinuous;
    Button tabSecret;
    String tab = "continuous";
    LinearLayout continuousPage;
    LinearLayout secretLocked;
    LinearLayout secretPage;
    LinearLayout target;
    TextView contStatus;
    TextView contSummary;
    TextView contNotice;
    FlowerSettingsEditor contFlowerEditor;
    /** 持續種花即時狀態。 */
    TextView contLive;

    TextView secretLockState;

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
             button("開始前準備", () -> showSettingsGroup("持續種花 · 開始前準備"), false),
             button("外觀與工具", () -> showSettingsGroup("持續種花 · 外觀與工具"), false));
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
        settingGroups.put("持續種花 · 開始前準備", List.of(service));
        settingGroups.put("持續種花 · 外觀與工具", List.of(toolCard));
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
                    + FlowerPreferences.load(this, "continuous.").summary());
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
        }, "continuous.");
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

}
