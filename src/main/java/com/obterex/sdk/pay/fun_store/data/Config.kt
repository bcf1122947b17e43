package com.obterex.sdk.pay.fun_store.data

import com.milavia.sdk.base.utils.FunJson
import org.json.JSONObject

/**
 * The fun store's config, from the API's init answer.
 */
class Config(data: JSONObject) {
    /** How the game opens the fun store ("external": the browser). */
    val openType: String = FunJson.optString(data, "open_type", "external")
}
