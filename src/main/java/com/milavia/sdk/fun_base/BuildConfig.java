package com.milavia.sdk.fun_base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.milavia.sdk.fun_base";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "25.13.7";
  public static final String SDK_NAME = "fp.plugins.fun-base";
  public static final String GCID = "8c7717d7eed3938d417b9316fd346273e1cc290b";
  public static final String FPX_VERSION = "25.13.0";
  public static final String BUILD_TIME = "2025.11.03-20.39.26";
}
