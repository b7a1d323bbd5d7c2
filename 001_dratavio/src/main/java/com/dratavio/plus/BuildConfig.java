package com.dratavio.plus;

public final class BuildConfig {
    public static final int VERSION_CODE = 60134;
    public static final String VERSION_NAME = "6.25";
    public static final boolean DEFAULT_DEMO = false;
    public static final boolean INCLUDE_DEMO_ASSETS = true;
    public static final boolean ALLOW_DEMO_SELECTION = false;
    public static final String BUILD_PROFILE = "LiveUpgrade";
}
