/*
 * Shows a full-screen overlay on the activity with two pay buttons, a "don't remind me" box and a
 * cancel button. show adds it over the activity's content and registers it with FunViewManager
 * under SdkInfo.name(). Every button leads to choose, which removes the overlay and may store the
 * default pay type in FunStore. It then passes the choice to FunStore through backOpenFunStoreRet,
 * traces it with Eagle and reports a select_payment_method BI event through the store.
 */
package com.obterex.sdk.pay.fun_store.views

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.milavia.sdk.base.utils.FunViewManager
import com.obterex.sdk.pay.fun_store.FunStore
import com.obterex.sdk.pay.fun_store.SdkInfo
import com.obterex.sdk.pay.fun_store.data.PayInfo
import com.obterex.sdk.pay.fun_store.utils.Eagle
import org.json.JSONObject

/**
 * Lets the player pay through the store's IAP or the fun store, or cancel. "Don't remind me
 * again" makes the chosen pay type the default, so that later purchases skip this view.
 */
class FunStoreView(activity: Activity, private val info: PayInfo) : FrameLayout(activity) {
    private val noReminder = CheckBox(activity)

    companion object {
        fun show(activity: Activity, info: PayInfo) {
            val view = FunStoreView(activity, info)
            activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            FunViewManager.addView(SdkInfo.name(), view)
        }
    }

    init {
        // ARGB colour: alpha 0x99 over black dims the game while the panel is shown.
        setBackgroundColor(0x99000000.toInt())
        isClickable = true // keeps touches off the game beneath
        val panel = LinearLayout(activity)
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Color.WHITE)
        panel.setPadding(32, 32, 32, 32)
        val title = TextView(activity)
        title.text = "Choose how to pay"
        title.setTextColor(Color.BLACK)
        panel.addView(title)
        // The labels show info's prices as they are when the view is built; an unset price is ""
        // and leaves only the name.
        panel.addView(button("Google Play ${info.iapPrice}", FunStore.PAY_IAP))
        panel.addView(button("Obterex Store ${info.funStorePrice}", FunStore.PAY_FUNSTORE))
        noReminder.text = "Don't remind me again"
        noReminder.setTextColor(Color.BLACK)
        panel.addView(noReminder)
        panel.addView(button("Cancel", FunStore.PAY_CANCEL))
        addView(panel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private fun button(text: String, payType: Int): Button {
        val button = Button(context)
        button.text = text
        button.setOnClickListener { choose(payType) }
        return button
    }

    private fun choose(payType: Int) {
        (parent as? ViewGroup)?.removeView(this)
        val store = FunStore.get()
        // Cancel is never remembered, even when the box is ticked.
        val remember = noReminder.isChecked && payType != FunStore.PAY_CANCEL
        if (remember) store.defPayType = payType
        // Only a fun store choice gets an open type, which is "external" while the store has no
        // config. IAP and cancel send "".
        val openType = if (payType == FunStore.PAY_FUNSTORE) store.config?.openType ?: "external" else ""
        store.backOpenFunStoreRet(payType, openType, info.productId)
        // byDefault is false because the player picked this in the prompt.
        Eagle.payType(info, payType, false)

        val biJson = JSONObject()
        biJson.put("pay_method", when (payType) {
            FunStore.PAY_IAP -> "google"
            FunStore.PAY_FUNSTORE -> "obterex_store"
            else -> "cancel"
        })
        biJson.put("iap_product", info.productId)
        biJson.put("order_id", info.orderId)
        biJson.put("base_price", info.iapPrice)
        biJson.put("base_price_1", info.funStorePrice)
        // This is 1 only when the choice was stored, so a ticked box with Cancel reports 0.
        biJson.put("no_reminder", if (remember) 1 else 0)
        store.biReport("select_payment_method", biJson)
    }
}
