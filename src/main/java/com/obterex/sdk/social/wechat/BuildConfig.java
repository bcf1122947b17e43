package com.obterex.sdk.social.wechat;

public final class BuildConfig {
    public static final String GCID = "local";
    public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.social.wechat";
    public static final String SDK_NAME = "sdk-social-wechat";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "1.0.0";
}
