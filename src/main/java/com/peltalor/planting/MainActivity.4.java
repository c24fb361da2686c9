package com.peltalor.planting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity {
    EditText oldName;
    EditText newName;
    EditText oldCoins;
    EditText newCoins;
    EditText oldFlowers;
    EditText newFlowers;
    EditText petals;
    EditText restarts;
    TextView accessText;
    TextView secretAccessText;
    TextView secretKeyText;
    TextView secretLockState;
    TextView selectionSummary;
    TextView status;
    TextView notice;
    RadioGroup startingZone;
    RadioGroup rewardChoice;
    RadioGroup goalMode;
    RadioGroup refreshMode;
    final Map<String, List<LinearLayout>> settingGroups = new LinkedHashMap<>();

    String tab = "continuous";
    FixedStageDialog settingsDialog;
    FixedStageDialog cloudDialog;
    FlowerSettingsEditor flowerEditor;
    String cloudDialogKind = "";
    boolean updatePrompted;
    long cloudCheckedAt;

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
}
