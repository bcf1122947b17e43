package kg.sdk.cms.resource;

public final class BuildConfig {
    public static final String BUILD_TIME = "2024.08.30-11.58.22";
    public static final String GCID = "ff1b54b7df9076203e7db00609621d09e02448d9";
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.cms.resource";
    public static final String SDK_NAME = "sdk-cms-res-koa";
    public static final String GAME_NAME = "koa";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "24.11.0";
}
