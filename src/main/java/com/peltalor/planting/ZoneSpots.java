package com.peltalor.planting;

import android.content.Context;
import android.location.Location;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ZoneSpots {
    static final float NEAR_METERS = 50_000f;

    private ZoneSpots() {}

    static String key(String route) { return "zoneSpot:" + route; }

    /**
     * A null route or fix stores nothing. Only the latest fix per route is kept, as "lat,lng";
     * double-to-string ignores locale, so spots() can parse it back.
     */
    static void remember(Context context, String route, Location fix) {
        if (route == null || fix == null) return;
        context.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit()
                .putString(key(route), fix.getLatitude() + "," + fix.getLongitude()).apply();
    }

    /**
     * A saved spot replaces the asset waypoints. A malformed saved value falls back to the asset;
     * a failed asset read gives an empty or partial list.
     */
    static List<double[]> spots(Context context, String route, RoutePolicy.Zone zone) {
        String saved = context.getSharedPreferences("assistant", Context.MODE_PRIVATE).getString(key(route), null);
        if (saved != null) {
            try {
                String[] parts = saved.split(",");
                return List.of(new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])});
            } catch (RuntimeException ignored) {}
        }
        List<double[]> points = new ArrayList<>();
        // Every zone except NEW, including UNKNOWN, reads the old-route asset.
        try (InputStream in = context.getAssets().open(zone == RoutePolicy.Zone.NEW ? "new-route.json" : "old-route.json")) {
            // Only the first bookmark's waypoints are used.
            JSONArray waypoints = new JSONObject(new String(AssistantService.readAll(in), StandardCharsets.UTF_8))
                    .getJSONArray("bookmarks").getJSONObject(0).getJSONArray("waypoints");
            for (int i = 0; i < waypoints.length(); i++) {
                points.add(new double[]{waypoints.getJSONObject(i).getDouble("lat"),
                        waypoints.getJSONObject(i).getDouble("lng")});
            }
        } catch (Exception ignored) {}
        return points;
    }

    /**
     * An empty list gives Float.MAX_VALUE, which never passes the 50 km test; fix must be
     * non-null.
     */
    static float distance(List<double[]> points, Location fix) {
        float nearest = Float.MAX_VALUE;
        float[] result = new float[1];
        for (double[] point : points) {
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), point[0], point[1], result);
            nearest = Math.min(nearest, result[0]);
        }
        return nearest;
    }

    static RoutePolicy.Zone near(Context context, RunConfig config, Location fix) {
        if (config == null || fix == null) return RoutePolicy.Zone.UNKNOWN;
        boolean old = distance(spots(context, config.route(RoutePolicy.Zone.OLD), RoutePolicy.Zone.OLD), fix) <= NEAR_METERS;
        boolean new_ = distance(spots(context, config.route(RoutePolicy.Zone.NEW), RoutePolicy.Zone.NEW), fix) <= NEAR_METERS;
        // Near both or neither zone: ambiguous
        if (old == new_) return RoutePolicy.Zone.UNKNOWN;
        return old ? RoutePolicy.Zone.OLD : RoutePolicy.Zone.NEW;
    }
}
