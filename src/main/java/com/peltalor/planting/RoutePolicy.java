package com.peltalor.planting;

import java.text.Normalizer;
import java.util.List;

public final class RoutePolicy {
    public enum Zone { OLD, NEW, UNKNOWN }

    public static Zone zone(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) return Zone.UNKNOWN;
        if (latitude >= 21.420 && latitude <= 21.450
                && longitude >= -158.070 && longitude <= -157.940) return Zone.OLD;
        if (latitude >= 1.900 && latitude <= 1.930
                && longitude >= -157.490 && longitude <= -157.360) return Zone.NEW;
        return Zone.UNKNOWN;
    }

    public static final String OLD_NAME = "舊時區";
    public static final String NEW_NAME = "新時區";

    public static String name(Zone zone) {
        if (zone == Zone.UNKNOWN) throw new IllegalArgumentException("Unknown destination");
        return zone == Zone.NEW ? NEW_NAME : OLD_NAME;
    }

    public static String normalized(String label) {
        return Normalizer.normalize(label == null ? "" : label, Normalizer.Form.NFKC).strip();
    }

    public static int uniqueIndex(List<String> labels, Zone target) {
        int found = -1;
        for (int i = 0; i < labels.size(); i++)
            if (normalized(labels.get(i)).equals(name(target))) {
                if (found >= 0) return -1;
                found = i;
            }
        return found;
    }
}
