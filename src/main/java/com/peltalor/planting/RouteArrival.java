package com.peltalor.planting;

import android.location.Location;
import android.os.Build;

final class RouteArrival {
    static final double MIN_KMH = 3;
    static final double MAX_KMH = 60;

    private final long clickedAt;
    private final Location before;
    private final boolean switching;
    private Location first, previous;
    private int samples;
    private double traveled;
    String reason = "等待路線啟動後的新定位";

    RouteArrival(long clickAt, Location current, boolean zoneSwitch) {
        clickedAt = clickAt;
        before = current == null ? null : new Location(current);
        switching = zoneSwitch;
    }

    boolean observe(Location location, long systemMs) {
        if (!fresh(location, systemMs) || millis(location) <= clickedAt) {
            reason = "等待路線啟動後的新模擬定位";
            return false;
        }
        if (switching && (before == null || before.distanceTo(location) < 1000)) {
            first = previous = null;
            samples = 0;
            traveled = 0;
            reason = "已點擊路線，尚未確認切換位置（仍在原區附近）";
            return false;
        }
        if (previous != null && millis(location) <= millis(previous)) return false;
        if (previous != null) {
            double seconds = (millis(location) - millis(previous)) / 1000.0;
            double speed = previous.distanceTo(location) / seconds * 3.6;
            if (seconds > 10 || speed < MIN_KMH || speed > MAX_KMH) {
                first = null;
                samples = 0;
                traveled = 0;
            } else {
                traveled += previous.distanceTo(location);
            }
        }
        if (first == null) first = new Location(location);
        previous = new Location(location);
        samples++;
        long duration = millis(location) - millis(first);
        double average = duration > 0 ? traveled / (duration / 1000.0) * 3.6 : 0;

        if (samples < 3 || duration < 3000 || average < MIN_KMH || average > MAX_KMH) {
            reason = "位置已更新，核對路線是否穩定移動（每小時 3～60 公里都可以）";
            return false;
        }
        reason = "新定位與路線移動已確認";
        return true;
    }

    static long millis(Location location) {
        return location.getElapsedRealtimeNanos() / 1_000_000L;
    }

    static boolean mock(Location location) {
        return location != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? location.isMock() : location.isFromMockProvider());
    }

    static boolean fresh(Location location, long systemMs) {
        return mock(location)
                && Double.isFinite(location.getLatitude())
                && Double.isFinite(location.getLongitude())
                && Math.abs(location.getLatitude()) <= 90
                && Math.abs(location.getLongitude()) <= 180
                && millis(location) > 0
                && systemMs >= millis(location)
                && systemMs - millis(location) < 10_000;
    }
}
