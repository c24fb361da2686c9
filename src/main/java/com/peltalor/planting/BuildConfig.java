package com.peltalor.planting;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.peltalor.planting";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.7.2";
    public static final int VERSION_CODE = 192;
}
