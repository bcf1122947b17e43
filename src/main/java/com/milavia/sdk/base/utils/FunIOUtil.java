package com.milavia.sdk.base.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * IO constants of the fun base.
 */
public final class FunIOUtil {
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private FunIOUtil() {
    }
}
