package dw.sdk.bi;

public final class BuildConfig {
    public static final String BUILD_TIME = "2025.07.02-14.49.21";
    public static final String GCID = "bd310dba5360d157f13ac3da9944eab87ab95f75";
    public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.bi";
    public static final String SDK_NAME = "sdk-bi";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "25.6.0";
}
