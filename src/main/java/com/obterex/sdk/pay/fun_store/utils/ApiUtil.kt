package com.obterex.sdk.pay.fun_store.utils

import com.lorlabex.tools.http.Callback
import com.lorlabex.tools.http.KGRequest
import com.lorlabex.tools.http.KGRequestBody
import com.lorlabex.tools.http.KGResponse
import com.milavia.sdk.base.utils.FunJson
import com.obterex.sdk.pay.fun_store.data.Config
import com.obterex.sdk.pay.fun_store.data.PayInfo
import org.json.JSONObject

/**
 * Requests to the fun store API, whose address is the "api_url" of the game's init config. The
 * API answers {"code": 0, "message": ..., "data": {...}}; any other code is a refusal.
 */
object ApiUtil {
    private var apiUrl = ""

    fun askInit(configJson: JSONObject, back: (Boolean, String, Config, JSONObject) -> Unit) {
        apiUrl = FunJson.optString(configJson, "api_url")
        post("/init", configJson) { ok, message, data -> back(ok, message, Config(data), data) }
    }

    /** Asks for the fun store's offer for the product; the offer's price goes into info. */
    fun askProductInfo(info: PayInfo, extend: JSONObject, back: (Boolean, String, PayInfo, JSONObject) -> Unit) {
        val body = JSONObject()
        body.put("product_id", info.productId)
        body.put("order_id", info.orderId)
        body.put("extend", extend)
        post("/product", body) { ok, message, data ->
            if (ok) info.funStorePrice = FunJson.optString(data, "price")
            back(ok, message, info, data)
        }
    }

    private fun post(path: String, body: JSONObject, back: (Boolean, String, JSONObject) -> Unit) {
        KGRequest().url(apiUrl + path).post().body(KGRequestBody().json(body)).callback(object : Callback {
            override fun onResponse(response: KGResponse) = answer(response, back)
            override fun onError(response: KGResponse) = answer(response, back)
        }).start()
    }

    private fun answer(response: KGResponse, back: (Boolean, String, JSONObject) -> Unit) {
        val json = response.toJSONObject()
        val ok = response.code() in 200..299 && json.optInt("code", -1) == 0
        back(ok, FunJson.optString(json, "message", response.message() ?: ""), json.optJSONObject("data") ?: JSONObject())
    }
}
