package com.peltalor.planting;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

final class XiaomiSetup {
    static final String STEPS = "小米／紅米手機請完成：①自動啟動：開 ②省電策略：無限制 ③在最近任務把 AC 種花助手的卡片往下拉鎖住，避免被清理時連無障礙一起關掉。";

    static boolean device() {
        // Locale.ROOT keeps the lowercasing the same whatever the device language. Manufacturer
        // and brand are both checked, so a vendor name in either field matches.
        String s = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return s.contains("xiaomi") || s.contains("redmi") || s.contains("poco");
    }

    /**
     * The vendor screen comes first, then the standard app-details screen that every Android build
     * offers.
     */
    static Intent[] autostart(String pkg) {
        return new Intent[]{
                new Intent().setComponent(new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                appDetails(pkg)};
    }

    static Intent[] battery(String pkg, String label) {
        return new Intent[]{
                new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY")
                        .setComponent(new ComponentName(
                                "com.miui.powerkeeper",
                                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                        .putExtra("package_name", pkg)
                        .putExtra("package_label", label),
                appDetails(pkg)};
    }

    /**
     * This settings action expects a "package:" URI naming the app.
     */
    static Intent appDetails(String pkg) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg));
    }
}
