package com.peltalor.planting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CloudAccess {
    interface Callback<T> { void done(T value, String error); }
    interface Transport { Reply post(String endpoint, String json) throws Exception; }
    interface Work<T> { T run() throws Exception; }

    static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static Transport transport = CloudAccess::https;
    static final String ENDPOINT = "https://service.example";
    static final long CACHE_MS = 3L * 24L * 60L * 60L * 1000L;
    static final String RUN_ID = DiagnosticUploader.random(16);
    /**
     * The thread is a daemon, so a pending request does not keep the process alive.
     */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "cloud-access"); t.setDaemon(true); return t;
    });

    static final class Status {
        String mode = "enabled", serviceMessage = "", latestVersionName = "", promptMode = "none", downloadUrl = "",
            sha256 = "", releaseMessage = "", licenseStatus = "none", runMessage = "";
        boolean licenseRequired = true, secretUnlocked, secretConfigured, runClaimed, runTakenOver;
        long secretExpiresAt, size, licenseExpiresAt, fetchedAt;
        int latestVersionCode, minimumVersionCode = 1;

        JSONObject json() throws Exception {
            return new JSONObject()
                .put("service", new JSONObject().put("mode", mode).put("message", serviceMessage))
                .put("release", new JSONObject().put("latestVersionName", latestVersionName)
                    .put("latestVersionCode", latestVersionCode).put("minimumVersionCode", minimumVersionCode)
                    .put("promptMode", promptMode).put("downloadUrl", downloadUrl).put("sha256", sha256)
                    .put("size", size).put("message", releaseMessage))
                .put("license", new JSONObject().put("required", licenseRequired)
                    .put("status", licenseStatus).put("expiresAt", licenseExpiresAt))
                .put("secret", new JSONObject().put("unlocked", secretUnlocked)
                    .put("configured", secretConfigured).put("expiresAt", secretExpiresAt));
        }

        boolean secretActive(long now) { return secretUnlocked && (secretExpiresAt <= 0 || secretExpiresAt > now); }
        boolean secretExpired(long now) { return secretExpiresAt > 0 && secretExpiresAt <= now; }
        String secretText(long now) {
            if (secretActive(now)) return secretExpiresAt > 0 ? "祕密已解鎖，至 " + date(secretExpiresAt) : "祕密已解鎖（永久）";
            return secretExpired(now) ? "祕密已到期，請輸入新的密碼" : "祕密尚未解鎖";
        }
        /**
         * Accepts a fetch time at most ten minutes ahead of the device clock, so small clock
         * differences are tolerated. A later fetch time, or a zero one, counts as stale. Otherwise
         * the status stays fresh for CACHE_MS, which is 259,200,000 ms (three days).
         */
        boolean fresh(long now) { return fetchedAt > 0 && now + 600_000L >= fetchedAt ? now - fetchedAt <= CACHE_MS : false; }
        boolean licensed(long now) {
            if (!licenseRequired) return true;
            // Both "licensed" and "test_licensed" honour the expiry, where 0 means permanent.
            // Every other status is unlicensed while a license is required.
            if (!"licensed".equals(licenseStatus)) return "test_licensed".equals(licenseStatus) && (licenseExpiresAt <= 0 || licenseExpiresAt > now);
            return licenseExpiresAt <= 0 || licenseExpiresAt > now;
        }
        String licenseText(long now) {
            if (!licenseRequired) return "目前不需授權";
            String d = licenseExpiresAt > 0 ? "，至 " + date(licenseExpiresAt) : "";
            switch (licenseStatus) {
                case "licensed": return licensed(now) ? "已授權" + (licenseExpiresAt > 0 ? d : "（永久）") : "授權已過期";
                case "test_licensed": return licensed(now) ? "內測期間可使用" + d : "內測已結束";
                case "expired": return "授權已過期";
                case "revoked": return "授權已撤銷";
                default: return "尚未授權";
            }
        }
        boolean needsUpdate(int currentCode) {
            // Being below the minimum always forces an update. Forced prompts apply only when a
            // newer build exists.
            return currentCode < minimumVersionCode || ("force".equals(promptMode) && latestVersionCode > currentCode);
        }
        /**
         * An update is offered only when a download URL is present.
         */
        boolean hasUpdate(int currentCode) { return latestVersionCode > currentCode && !downloadUrl.isEmpty(); }

        static Status parse(JSONObject o, long now) {
            Status s = new Status();
            JSONObject service = o.optJSONObject("service"), release = o.optJSONObject("release"),
                license = o.optJSONObject("license"), secret = o.optJSONObject("secret");
            if (service != null) { s.mode = service.optString("mode", "enabled"); s.serviceMessage = service.optString("message", ""); }
            if (release != null) {
                s.latestVersionName = release.optString("latestVersionName", ""); s.latestVersionCode = release.optInt("latestVersionCode", 0);
                // The minimum version is clamped to at least 1.
                s.minimumVersionCode = Math.max(1, release.optInt("minimumVersionCode", 1)); s.promptMode = release.optString("promptMode", "none");
                s.downloadUrl = release.optString("downloadUrl", ""); s.sha256 = release.optString("sha256", "");
                s.size = release.optLong("size", 0); s.releaseMessage = release.optString("message", "");
            }
            if (license != null) {
                s.licenseRequired = license.optBoolean("required", true); s.licenseStatus = license.optString("status", "none");
                // A null or missing expiresAt becomes 0, which the checks read as no expiry.
                s.licenseExpiresAt = license.isNull("expiresAt") ? 0 : license.optLong("expiresAt", 0);
            }
            if (secret != null) { s.secretUnlocked = secret.optBoolean("unlocked"); s.secretConfigured = secret.optBoolean("configured");
                s.secretExpiresAt = secret.isNull("expiresAt") ? 0 : secret.optLong("expiresAt", 0); }
            JSONObject run = o.optJSONObject("run");
            // A run counts as taken over when it is flagged so, or when ok is false.
            if (run != null) { s.runTakenOver = run.optBoolean("takenOver") || !run.optBoolean("ok", true); s.runClaimed = run.optBoolean("claimed"); s.runMessage = run.optString("message", ""); }
            s.fetchedAt = now; return s;
        }
    }

    static String deviceId(Context context) {
        SharedPreferences p = prefs(context); String existing = p.getString("deviceId", "");
        if (valid(existing)) return existing;
        String android = null;
        try { android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (RuntimeException ignored) {}
        byte[] raw;
        try {
            raw = MessageDigest.getInstance("SHA-256").digest(("ac-planting:" +
                (android == null || android.isEmpty() ? DiagnosticUploader.random(16) : android)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) { throw new IllegalStateException(error); }
        StringBuilder id = new StringBuilder("PLT-");
        for (int index = 0; index < 8; index++) {
            if (index == 4) id.append('-');
            // 256 is a multiple of the 32-letter alphabet, so each byte maps evenly. The alphabet
            // leaves out I, O, 0 and 1, and valid() uses the same character set.
            id.append(ALPHABET.charAt((raw[index] & 0xff) % ALPHABET.length()));
        }
        p.edit().putString("deviceId", id.toString()).apply();
        return id.toString();
    }
    static boolean valid(String id) { return id != null && id.matches("PLT-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}"); }
    static SharedPreferences prefs(Context context) { return context.getApplicationContext().getSharedPreferences("cloud-access", Context.MODE_PRIVATE); }
    static String date(long epochMs) { return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(new Date(epochMs)); }

    static Status cached(Context context) {
        String raw = prefs(context).getString("status", "");
        if (raw.isEmpty()) return null;
        // json() leaves out fetchedAt and the run fields, so parsing with now = 0 and then
        // restoring fetchedAt from its own key rebuilds the cached age. Run claim and takeover
        // state never survive the cache.
        try { Status s = Status.parse(new JSONObject(raw), 0); s.fetchedAt = prefs(context).getLong("fetchedAt", 0); return s; }
        catch (Exception ignored) { return null; }
    }
    static void store(Context context, Status status) {
        // fetchedAt is written beside the JSON because json() does not carry it, and cached()
        // depends on this key.
        try { prefs(context).edit().putString("status", status.json().toString()).putLong("fetchedAt", status.fetchedAt).apply(); }
        catch (Exception ignored) {}
    }
    static boolean usable(Context context) {
        Status s = cached(context); long now = System.currentTimeMillis();
        // The version code 192 must match the one sent in status(), or gating and the server's
        // view diverge.
        return s != null && s.fresh(now) && "enabled".equals(s.mode) && s.licensed(now) && !s.needsUpdate(192);
    }
    static boolean secretUnlocked(Context context) { Status s = cached(context); long now = System.currentTimeMillis(); return s != null && s.fresh(now) && s.secretActive(now); }

    static void refresh(Context context, Callback<Status> callback) { status(context, false, callback); }
    static void claim(Context context, Callback<Status> callback) { status(context, true, callback); }
    /**
     * Identical to refresh(). Only claim() sends claim = true.
     */
    static void beat(Context context, Callback<Status> callback) { status(context, false, callback); }

    static void status(Context context, boolean claim, Callback<Status> callback) {
        Context app = context.getApplicationContext(); String id = deviceId(app);
        call(() -> { JSONObject request = new JSONObject().put("deviceId", id)
            .put("versionCode", 192).put("versionName", "2.7.2")
            .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim()).put("runId", RUN_ID).put("claim", claim);
            Reply reply = transport.post("/v1/app/status", request.toString());
            if (reply.status != 200) throw new IOException(message(reply, "無法取得服務狀態"));
            Status status = Status.parse(new JSONObject(reply.text), System.currentTimeMillis());
            store(app, status); return status; }, callback);
    }

    static void redeem(Context context, String code, Callback<Status> callback) {
        Context app = context.getApplicationContext(); String id = deviceId(app);
        String cleaned = code == null ? "" : code.trim().toUpperCase(Locale.ROOT).replace(' ', '-');
        // Only a bare 12-character code gets the prefix and hyphens, e.g. "abcdefghjkmn" becomes
        // "PC-ABCD-EFGH-JKMN". Any other input is sent as cleaned.
        String normalized = !cleaned.startsWith("PC-") && cleaned.length() == 12 ?
            "PC-" + cleaned.substring(0, 4) + "-" + cleaned.substring(4, 8) + "-" + cleaned.substring(8) : cleaned;
        call(() -> { Reply reply = transport.post("/v1/app/redeem", new JSONObject().put("deviceId", id)
            .put("code", normalized).toString());
            if (reply.status != 200) throw new IOException(message(reply, "授權碼無法使用"));
            // A successful redeem returns no status of its own. The callback instead receives the
            // result of a fresh status refresh.
            return null; }, (value, error) -> {
                if (error != null) callback.done(null, error);
                else refresh(app, callback);
            });
    }
    static void unlockSecret(Context context, String pin, Callback<Status> callback) {
        Context app = context.getApplicationContext(); String id = deviceId(app);
        // A malformed PIN is rejected before any request, and the callback then runs synchronously
        // on the caller's thread.
        if (pin == null || !pin.matches("\\d{6}")) { callback.done(null, "請輸入 6 位數字"); return; }
        call(() -> { Reply reply = transport.post("/v1/app/secret-unlock", new JSONObject().put("deviceId", id)
            .put("pin", pin).put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim()).toString());
            // The "remaining" count from the server is appended to the error shown to the user.
            if (reply.status != 200) { String text = message(reply, "密碼錯誤"); JSONObject o = parse(reply.text);
                if (o != null && o.has("remaining")) text += "，還可再試 " + o.optInt("remaining") + " 次"; throw new IOException(text); }
            return null; }, (value, error) -> { if (error != null) callback.done(null, error); else refresh(app, callback); });
    }

    /**
     * Work runs one task at a time on the single network thread, and the callback always runs on
     * the main thread. IOException messages reach the user as they are, while any other failure
     * shows the generic connection message.
     */
    static <T> void call(Work<T> work, Callback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(() -> {
            T value = null; String error = "連線失敗，請確認網路後再試";
            try { value = work.run(); error = null; }
            catch (IOException io) { error = io.getMessage(); }
            catch (Exception ignored) {}
            T result = value; String message = error; main.post(() -> callback.done(result, message));
        });
    }

    static JSONObject parse(String text) { try { return new JSONObject(text); } catch (Exception ignored) { return null; } }
    static String message(Reply reply, String fallback) {
        JSONObject object = parse(reply.text); String value = object == null ? "" : object.optString("message", "");
        if (!value.isEmpty()) return value;
        // A message from the server takes precedence. Otherwise 429 gets a rate-limit text, and
        // every other code is shown with its number.
        return reply.status == 429 ? "嘗試太頻繁，請稍後再試" : fallback + "（HTTP " + reply.status + "）";
    }

    static final class Reply {
        final int status; final String text; Reply(int status, String text) { this.status = status; this.text = text; }
    }

    static Reply https(String path, String json) throws Exception {
        // Only the three known endpoints may be posted to.
        if (!path.matches("/v1/app/(status|redeem|secret-unlock)")) throw new IOException("連線位置不正確");
        HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT + path).openConnection();
        try {
            // Redirects are not followed, so a redirect comes back as its own status code.
            c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setConnectTimeout(12_000);
            c.setReadTimeout(15_000); c.setUseCaches(false); c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "ACPlantingCompanion/2.7.2");
            byte[] body = json.getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            int code = c.getResponseCode();
            // Bodies of 4xx and 5xx replies are read from the error stream. A null stream yields
            // empty text.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] bytes = new byte[4096]; int read;
                if (in != null) while ((read = in.read(bytes)) != -1) {
                    // Replies over 64 KiB are refused instead of being buffered.
                    if (buffer.size() + read > 64 * 1024) throw new IOException("雲端回覆過大"); buffer.write(bytes, 0, read); }
                return new Reply(code, buffer.toString(StandardCharsets.UTF_8.name()));
            }
        } finally { c.disconnect(); }
    }
}
