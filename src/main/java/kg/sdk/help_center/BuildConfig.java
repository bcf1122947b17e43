package kg.sdk.help_center;

public final class BuildConfig {
    public static final String BUILD_TIME = "2025.11.24-17.25.56";
    public static final String GCID = "be7fe86df2e8efea739e30c9d48b6a02d907ec03";
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.help_center";
    public static final String SDK_NAME = "sdk-help-center";
    public static final String FLAVOR = "koa";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "25.13.2";
}
