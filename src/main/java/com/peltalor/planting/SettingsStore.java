package com.peltalor.planting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The route and run settings in prefs "assistant", under the keys MainActivity.RUN_SETTING_KEYS
 * names. A missing value takes RunConfig.defaults(); a stored set RunConfig refuses loads as the
 * defaults.
 */
final class SettingsStore {
    private SettingsStore() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("assistant", Context.MODE_PRIVATE);
    }

    static RunConfig load(Context context) {
        SharedPreferences p = prefs(context);
        RunConfig d = RunConfig.defaults();
        try {
            return new RunConfig(p.getString("oldRoute", d.oldRoute), p.getString("newRoute", d.newRoute),
                    p.getInt("petals", d.minPetals), p.getInt("oldCoins", d.oldCoins),
                    p.getInt("newCoins", d.newCoins), p.getInt("restarts", d.restartCount),
                    // MainActivity writes the starting zone itself as "NEW" or "OLD".
                    "NEW".equals(p.getString("startingZone", d.startingZone.name()))
                            ? RoutePolicy.Zone.NEW : RoutePolicy.Zone.OLD,
                    p.getInt("rewardChoice", d.rewardChoice),
                    "flowers".equals(p.getString("goal", "coins")),
                    p.getInt("oldFlowers", d.oldFlowers), p.getInt("newFlowers", d.newFlowers));
        } catch (RuntimeException invalid) {
            // IllegalArgumentException from RunConfig, or ClassCastException for a value stored
            // with another type.
            return d;
        }
    }

    static void save(Context context, RunConfig config) {
        prefs(context).edit().putString("oldRoute", config.oldRoute).putString("newRoute", config.newRoute)
                .putInt("petals", config.minPetals).putInt("oldCoins", config.oldCoins)
                .putInt("newCoins", config.newCoins).putInt("restarts", config.restartCount)
                .putString("startingZone", config.startingZone.name())
                .putInt("rewardChoice", config.rewardChoice)
                .putString("goal", config.flowerGoal ? "flowers" : "coins")
                .putInt("oldFlowers", config.oldFlowers).putInt("newFlowers", config.newFlowers).apply();
    }

    /** Whether a zone switch refreshes the game in place (true) or closes and reopens it. */
    static boolean quickRefresh(Context context) {
        try {
            return prefs(context).getBoolean("quickRefresh", true);
        } catch (ClassCastException invalid) {
            return true;
        }
    }

    static void quickRefresh(Context context, boolean quick) {
        prefs(context).edit().putBoolean("quickRefresh", quick).apply();
    }
}
