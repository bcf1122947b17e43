package com.aliyun.sls.lib;

public final class R {
  private R() {
  }
}
