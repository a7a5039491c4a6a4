package com.torrobex.tvshowschedule;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torrobex.tvshowschedule";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "GPlay";
    public static final int VERSION_CODE = 281;
    public static final String VERSION_NAME = "2.8.1";
}
