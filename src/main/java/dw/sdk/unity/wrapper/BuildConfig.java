package dw.sdk.unity.wrapper;

public final class BuildConfig {
    public static final String BUILD_TIME = "2024.12.20-21.02.43";
    public static final String GCID = "cd3e42299af4177a19ead08e3d093742d38e516a";
    public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.unity.wrapper";
    public static final String SDK_NAME = "sdk-unity-wrapper";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "24.12.2";
}
