package com.evtenor.app.camorama;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evtenor.app.camorama.car";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "camoramaCarZhVersion";
    public static final int VERSION_CODE = 3396;
    public static final String VERSION_NAME = "v3.3.96";
}
