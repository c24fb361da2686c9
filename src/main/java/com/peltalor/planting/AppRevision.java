package com.peltalor.planting;

/** Release version strings. */
final class AppRevision {
    /**
     * RELEASE_TITLE is built from DISPLAY; FIX is the same version with a "v" prefix.
     */
    static final String DISPLAY = "2.7.2";
    static final String FIX = "v2.7.2";
    static final String RELEASE_TITLE = DISPLAY + " 正式版";

    private AppRevision() {
    }
}
