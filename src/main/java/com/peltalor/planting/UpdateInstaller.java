package com.peltalor.planting;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

final class UpdateInstaller {
    interface Progress { void update(String message, boolean done, boolean failed); }
    interface Bytes { void update(long read, long total); }
    static final String ACTION = "com.peltalor.planting.UPDATE_RESULT";
    static volatile boolean running;
    static boolean allowedUrl(String url) {
        // The URL must start with the fixed download prefix and also match the full pattern: no
        // query or fragment, and a file name of 1–120 letters, digits, dots, underscores or
        // hyphens ending in .apk.
        return url != null && url.startsWith("https://ac-planting-diagnostics.example/downloads/") && url.matches("https://[^?#]+/downloads/[A-Za-z0-9._-]{1,120}\\.apk");
    }
    static void start(Activity activity, CloudAccess.Status status, Progress progress) {
        if (running) { progress.update("正在下載更新，請稍候", false, false); return; }
        // Needs a URL that passes allowedUrl, a 64-character lowercase hex SHA-256 and a positive
        // size; size later bounds the download and gives the percentage total.
        if (status == null || !allowedUrl(status.downloadUrl) || !status.sha256.matches("[a-f0-9]{64}") || status.size <= 0) { progress.update("目前沒有可下載的新版本資訊，請稍後再試", true, true); return; }
        // Without install permission the user is sent to the system setting and must press update
        // again afterwards; nothing is downloaded on this press.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            progress.update("請允許「AC 種花助手」安裝應用程式，回來後再按一次更新", true, true);
            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (RuntimeException ignored) {}
            return;
        }
        // Set before the worker starts and cleared in its finally block, so a failed download
        // still allows a retry.
        running = true;
        Context appContext = activity.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File apk = new File(appContext.getCacheDir(), "update.apk");
            try {
                // Total is status.size, e.g. 3145728 of 10485760 bytes reports 30%.
                download(status, apk, (read, total) -> main.post(() -> progress.update("下載新版 " + status.latestVersionName + "：" + (total > 0 ? read * 100 / total : 0) + "%", false, false)));
                main.post(() -> progress.update("下載完成並已核對，正在開啟系統安裝畫面", false, false));
                install(appContext, apk);
                // Commit only hands the package to the system; the real outcome arrives later in
                // UpdateResultReceiver.
                main.post(() -> progress.update("請在系統畫面按「更新」完成安裝", true, false));
            } catch (Exception ex) {
                main.post(() -> progress.update("更新失敗：" + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()), true, true));
            } finally { running = false; }
        }, "app-update").start();
    }
    static void download(CloudAccess.Status status, File target, Bytes progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(status.downloadUrl).openConnection();
        try {
            // Redirects are not followed, so a redirect response fails the HTTP 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "ACPlantingCompanion/2.7.2");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("下載失敗（HTTP " + connection.getResponseCode() + "）");
            long copied = 0, reported = 0; MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops as soon as the count passes the announced size, before the extra bytes
                    // are hashed or written.
                    copied += read; if (copied > status.size) throw new IOException("檔案大小與發佈資訊不符");
                    digest.update(buffer, 0, read); output.write(buffer, 0, read);
                    // Report progress roughly every 1 MiB
                    if (copied - reported >= 1048576) { reported = copied; progress.update(copied, status.size); }
                }
            }
            // Size and hash are checked after both streams close; any exception deletes the
            // partial file.
            if (copied != status.size) throw new IOException("下載不完整，請重新更新");
            if (!DiagnosticUploader.hex(digest.digest()).equals(status.sha256)) throw new IOException("檔案核對失敗，已停止安裝");
        } catch (Exception ex) { target.delete(); throw ex; } finally { connection.disconnect(); }
    }
    static void install(Context context, File apk) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                session.fsync(output);
            }
            // The request code is sessionId, so each session gets its own PendingIntent carrying
            // ACTION.
            session.commit(PendingIntent.getBroadcast(context, sessionId, new Intent(context, UpdateResultReceiver.class).setAction(ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (Exception ex) { installer.abandonSession(sessionId); throw ex; } finally { apk.delete(); }
    }
}
