package com.norsaza.portal;

/**
 * Compile-time build configuration values.
 */
public final class BuildConfig {
    public static final boolean DEBUG          = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "example.streamportal.tv";
    public static final String  BUILD_TYPE     = "debug";
    public static final String  FLAVOR         = "tv";
    public static final int     VERSION_CODE   = 131;
    public static final String  VERSION_NAME   = "1.0.31";

    public static final String  APP_TYPE       = "android_tv";
    public static final String  BASE_URL       = "https://streamportal.example/tv/";
}
