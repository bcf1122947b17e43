package kg.sdk.giftstore;

public final class BuildConfig {
    public static final String BUILD_TIME = "2025.07.09-14.25.15";
    public static final String GCID = "bfc61221763343383d08ab495fbeb339ba8274cf";
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.giftstore";
    public static final String SDK_NAME = "sdk-gift-store-koa";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "25.8.0";
}
