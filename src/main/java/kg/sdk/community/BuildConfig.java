package kg.sdk.community;

public final class BuildConfig {
    public static final String BUILD_TIME = "2025.11.24-17.12.03";
    public static final String GCID = "be7fe86df2e8efea739e30c9d48b6a02d907ec03";
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.community";
    public static final String SDK_NAME = "sdk-community";
    public static final String FLAVOR = "koa";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "25.13.2";
}
