/*
 * Logs version details through FunLog and swallows any Throwable, so print() never throws to its
 * callers.
 */
package com.daldalia.sdk

import com.milavia.sdk.base.log.FunLog

object SdkInfo {
    @JvmStatic
    fun print() {
        try {
            FunLog.logVersion("fp.plugins.fun-base", "25.13.0", "25.13.7", "8c7717d7eed3938d417b9316fd346273e1cc290b")
        } catch (_: Throwable) {
        }
    }
}
