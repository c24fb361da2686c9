package com.peltalor.planting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peltalor.standin.CloudStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud jobs from the started app against the stand-in in stubs/com/peltalor/standin. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before public void start() throws Exception {
        CloudStandIn.start(new File("target/cloud-standin"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After public void reset() {
        System.clearProperty("standin.update.file");
        System.clearProperty("standin.mode");
        AssistantService.instance = null;
    }

    /**
     * For the tests of other jobs: the cloud answers offline, so no request reaches the network before
     * this class has started the stand-in (a lookup or TLS setup before it would stay broken).
     */
    static void offline() { CloudAccess.transport = (endpoint, json) -> { throw new IOException("離線"); }; }

    /** Waits for CloudAccess's network thread and the update thread, then runs what they posted. */
    static void settle() throws Exception {
        for (int round = 0; round < 2; round++) {
            CloudAccess.NETWORK.submit(() -> { }).get();
            while (UpdateInstaller.running) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T first(View view, Class<T> type, String label) {
        if (type.isInstance(view) && (label == null || label.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        return null;
    }

    static void click(View root, String text) throws Exception {
        Button button = first(root, Button.class, text);
        assertTrue(text, button != null && button.performClick());
        settle();
    }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    @Test public void statusOnResumeIsCachedAndShownWithTheServiceDialog() throws Exception {
        assertEquals("尚未授權", activity.accessText.getText().toString());
        assertTrue(CloudAccess.cached(app).fresh(System.currentTimeMillis()));
        System.setProperty("standin.mode", "maintenance");
        click(activity.root, "檢查更新");
        assertNotNull(find(dialog(), "服務維護中"));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test public void licenceCodeIsNormalisedAndRefused() throws Exception {
        click(activity.root, "輸入授權碼");
        first(dialog(), EditText.class, null).setText(" abcdefghjkmn ");
        click(dialog(), "送出");
        assertNotNull(find(dialog(), "授權碼 PC-ABCD-EFGH-JKMN 無效或已被使用"));
        first(dialog(), EditText.class, null).setText("hello");
        click(dialog(), "送出");
        assertNotNull(find(dialog(), "授權碼無法使用（HTTP 400）"));
        assertFalse(CloudAccess.usable(app));
    }

    @Test public void secretPinIsRefusedWithTheRemainingCount() throws Exception {
        click(activity.root, "輸入密碼");
        EditText pin = first(dialog(), EditText.class, null);
        pin.setText("12345");
        click(dialog(), "解鎖");
        assertNotNull(find(dialog(), "請輸入 6 位數字"));
        pin.setText("123456");
        click(dialog(), "解鎖");
        assertNotNull(find(dialog(), "密碼錯誤，還可再試 4 次"));
        click(dialog(), "解鎖");
        assertNotNull(find(dialog(), "密碼錯誤，還可再試 3 次"));
        assertFalse(CloudAccess.secretUnlocked(app));
        assertEquals(View.GONE, activity.secretPage.getVisibility());
    }

    @Test public void checkUpdateDownloadsVerifiesAndInstalls() throws Exception {
        click(activity.root, "檢查更新");
        assertEquals("目前已是最新版本 2.7.2", activity.notice.getText().toString());

        File apk = new File("target/cloud-standin/planting-2.7.3.apk");
        Files.write(apk.toPath(), "new build".repeat(1000).getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.update.file", apk.getPath());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(activity.root, "檢查更新");
        assertNotNull(find(dialog(), "最新版本：2.7.3"));
        click(dialog(), "立即更新");
        assertNotNull(find(dialog(), "請在系統畫面按「更新」完成安裝"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The stand-in PackageInstaller reports no status, which the receiver reads as a failure.
        assertEquals("更新未完成", ShadowToast.getTextOfLatestToast());

        // The file changes after the check: same size, other bytes, so the sha256 no longer matches.
        Files.write(apk.toPath(), "old build".repeat(1000).getBytes(StandardCharsets.UTF_8));
        click(dialog(), "立即更新");
        assertNotNull(find(dialog(), "更新失敗：檔案核對失敗，已停止安裝"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        // Longer than the published size: the download stops before it is written or installed.
        Files.write(apk.toPath(), "new build".repeat(1001).getBytes(StandardCharsets.UTF_8));
        click(dialog(), "立即更新");
        assertNotNull(find(dialog(), "更新失敗：檔案大小與發佈資訊不符"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void theInstallersAnswerOpensItsConfirmationOrStaysQuiet() {
        shadowOf(app).clearNextStartedActivities();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new UpdateResultReceiver().onReceive(app, new Intent(UpdateInstaller.ACTION).putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ShadowToast.reset();
        new UpdateResultReceiver().onReceive(app, new Intent(UpdateInstaller.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test public void aStoppedServiceKeepsItsDialogUntilItIsEnabledAgain() throws Exception {
        System.setProperty("standin.mode", "stopped");
        click(activity.root, "檢查更新");
        assertNotNull(find(dialog(), "目前停止提供服務。\n\n期間無法開始種花助手。"));
        System.setProperty("standin.mode", "enabled");
        click(dialog(), "重新檢查");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void runsStopAtTheLicenceGate() throws Exception {
        AssistantService.instance = Robolectric.buildService(AssistantService.class).create().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String name : new String[]{"com.peltalor.mushroomscout", "com.nianticlabs.pikmin"}) {
            PackageInfo info = new PackageInfo(); info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        for (String job : new String[]{"開始自動化", "開始持續種花"}) {
            ShadowDialog.reset();
            click(activity.root, job);
            assertEquals(job, "尚未授權，請輸入授權碼", activity.notice.getText().toString());
            assertNotNull(job, find(dialog(), "輸入授權碼"));
        }
    }

    @Test public void logUploadArrivesWithHeaderAndPauseShots() throws Exception {
        AssistantService.log(app, "暫停：找不到開始按鈕");
        PauseShots.save(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 1_700_000_000_000L, "paused");
        click(activity.root, "上傳日誌供排查");
        assertNotNull(find(dialog(), "會把以下內容送到開發者的診斷伺服器"));
        click(dialog(), "上傳");
        TextView result = find(dialog(), "已上傳，編號：");
        assertNotNull(result);
        String reference = result.getText().toString().split("：")[1].split("\n")[0];
        String sent = Files.readString(new File("target/cloud-standin/uploads/" + reference + ".txt").toPath());
        assertTrue(sent.startsWith("AC 種花助手 [2.7.2]\n裝置 ID：" + CloudAccess.deviceId(app)));
        assertTrue(sent.contains("[2.7.2] 暫停：找不到開始按鈕\n"));
        assertEquals(1, PauseShots.count(sent));

        CloudStandIn.stop();
        try {
            click(dialog(), "上傳");
            assertNotNull(find(dialog(), "上傳失敗："));
        } finally { CloudStandIn.start(new File("target/cloud-standin")); }
    }
}
