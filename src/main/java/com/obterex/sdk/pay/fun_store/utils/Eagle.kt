package com.obterex.sdk.pay.fun_store.utils

import com.milavia.sdk.base.log.FunLog
import com.obterex.sdk.pay.fun_store.FunStore
import com.obterex.sdk.pay.fun_store.data.PayInfo

/**
 * Traces of the fun store.
 */
object Eagle {
    /** Traces the pay type chosen for a purchase; byDefault when no prompt was shown. */
    fun payType(info: PayInfo, payType: Int, byDefault: Boolean) {
        FunLog.i("${FunStore.TAG} eagle pay_type: product {0}, order {1}, pay type {2}, by default {3}",
            info.productId, info.orderId, payType, byDefault)
    }
}
