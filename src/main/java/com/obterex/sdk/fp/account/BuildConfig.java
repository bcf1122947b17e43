package com.obterex.sdk.fp.account;

/**
 * <p>时间：2023/09/01 17:54:08</p>
 */
public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.fp.account";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "0.4.3-dev8";
    public static final String BUILD_TIME = "2023.09.01-17:54:08";
}
