/*
 * Holds this payment module's fixed name and version string and logs them, with a further
 * identifier, through FunLog.
 */
package com.obterex.sdk.pay.fun_store

import com.milavia.sdk.base.log.FunLog

object SdkInfo {
    /**
     * 输出Sdk版本号依赖信息
     */
    fun print() {
        FunLog.logVersion("fp.obterex.payment-funstore",
            "25.12.0",
            "25.12.0",
            "29b6fc641dff9213f3a57931db52b7a7a61b250c"
        );
    }

    /**
     * Sdk名称
     */
    fun name(): String {
        // This is the same string logged by print(), and FunStore uses it to close this module's
        // views.
        return "fp.obterex.payment-funstore"; // 模块名称
    }

    /**
     * Sdk版本
     */
    fun sdkVersion(): String {
        return "25.12.0";
    }
}
