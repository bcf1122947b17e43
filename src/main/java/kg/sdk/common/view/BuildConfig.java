package kg.sdk.common.view;

public final class BuildConfig {
    public static final String BUILD_TIME = "2025.12.03-16.14.34";
    public static final String GCID = "bcce58e942d0835d3314151094201a966cd55b3a";
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.common.view";
    public static final String SDK_NAME = "sdk-common-view";
    public static final String FLAVOR = "koa";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "25.13.0";
}
