package com.obterex.sdk.pay.fun_store.data

/**
 * One purchase: the game's IAP product and order, and the fun store's offer for it.
 */
class PayInfo(val productId: String) {
    var iapPrice: String = ""
    var orderId: String = ""
    var funStorePrice: String = ""
}
