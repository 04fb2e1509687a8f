package com.elvarex.cloudstream3;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elvarex.cloudstream3.wolf.mobile";
    public static final String BUILD_TYPE = "wolfmobile";
    public static final String FLAVOR = "stable";
    public static final int VERSION_CODE = 1000010;
    public static final String VERSION_NAME = "1.5.3";
    public static final boolean APP_UPDATES = false;
    public static final long BUILD_DATE = 1792786971008L;
    public static final String ANILIST_KEY = "null";
    public static final String MAL_KEY = "null";
    public static final String SIMKL_CLIENT_ID = "null";
    public static final String SIMKL_CLIENT_SECRET = "null";
    public static final boolean WOLF_MOBILE = true;
    public static final String WOLF_PLATFORM_URL = "https://platform.example";
    public static final String WOLF_CHANNEL = "android-mobile";
    public static final String WOLF_ENTITLEMENT_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEw+c2mef+s4HSJ4kowKC3DnGjjdJZ+kpkG+w8D338qcQa4xtB1ndVJpEIY0kv0hPljL+Rowq6KahWD2UbjYnHCQ==";
    public static final boolean WOLF_UPDATES = true;
}
