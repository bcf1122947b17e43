package com.obterex.sdk.fp.account.res;

/**
 * <p>时间：2023/09/06 01:04:11</p>
 */
public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.fp.account.res";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "0.4.0-dev7";
    public static final String BUILD_TIME = "2023.09.06-01:04:11";
}
