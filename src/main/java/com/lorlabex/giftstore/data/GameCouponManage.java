/*
 * Keeps a limited-time coupon and a permanent coupon rebuilt from a JSON object, and derives from
 * them a status code with display text and an icon key for a product. updateGameCoupon must run
 * first: before it both coupons are null, so getCouponText returns 0 with empty text and
 * getCouponIconKey returns null.
 */
package com.lorlabex.giftstore.data;

import android.text.TextUtils;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.utils.Util;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import org.json.JSONObject;

public class GameCouponManage {

    private GameCoupon limited_time_coupon;
    private GameCoupon permanent_coupon;

    /**
     * Each call replaces both coupons, and a null argument or a missing key clears the matching
     * coupon, so stale data never survives an update.
     */
    public void updateGameCoupon(JSONObject couponsObj) {
        if (couponsObj != null) {
            JSONObject limitedObj = couponsObj.optJSONObject("limited_time_coupon");
            JSONObject permanentObj = couponsObj.optJSONObject("permanent_coupon");
            if (limitedObj != null) {
                limited_time_coupon = new GameCoupon(limitedObj);
            } else {
                limited_time_coupon = null;
            }
            if (permanentObj != null) {
                permanent_coupon = new GameCoupon(permanentObj);
            } else {
                permanent_coupon = null;
            }
        } else {
            limited_time_coupon = null;
            permanent_coupon = null;
        }
    }

    /**
     * Writes the coupon text into content and returns its state code:
     * 2 expiration countdown (content),
     * 3 claim available,
     * 4 coupon claimed.
     */
    public int getCouponText(StringBuilder content) {
        // Clearing first lets callers reuse one builder; every path below leaves either empty text
        // or exactly one message.
        content.setLength(0);
        int canClaims = 0;
        // rec_status 0 counts as claimable, and either coupon being claimable returns 3 before any
        // countdown is considered.
        if (limited_time_coupon != null && limited_time_coupon.rec_status == 0) {
            canClaims++;
        }
        if (permanent_coupon != null && permanent_coupon.rec_status == 0) {
            canClaims++;
        }
        if (canClaims > 0) {
            content.append(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__optional_can_claim"));
            return 3;
        }
        if (limited_time_coupon != null && limited_time_coupon.end_times > 0L) {
            // The config timestamp is divided by 1000 so it is in the same unit as end_times.
            long currT = KGGiftStore.get().getConfig().currentTimeStamp / 1000L;

            if (limited_time_coupon.end_times > 0 && limited_time_coupon.end_times > currT) {
                final int period = 60;
                // With end_times 3600 ahead of currT, ds is 3600, and Util.conversion writes that
                // remaining time into content using the period 60.
                int ds = (int) (limited_time_coupon.end_times - currT);
                Util.conversion(content, ds, period);
                return 2;
            } else {
                // An expired limited coupon always writes the claimed text; exactly at end_times
                // it returns 1 without a permanent coupon or 5 with one, and past end_times it
                // returns 0 or 4.
                content.append(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__optional_claimed"));
                if (limited_time_coupon.end_times == currT) {
                    if (permanent_coupon == null) {
                        return 1;
                    } else {
                        return 5;
                    }

                } else {
                    if (permanent_coupon == null) {
                        return 0;
                    } else {
                        return 4;
                    }

                }
            }
        } else {
            // Without a running limited coupon, only a permanent coupon with rec_status 1 produces
            // text; anything else returns 0 with empty content.
            if (permanent_coupon != null && permanent_coupon.rec_status == 1) {
                content.append(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__optional_claimed"));
                return 4;
            }
            return 0;
        }
    }

    /**
     * The permanent coupon is checked first and the limited one only if the permanent does not
     * apply. An empty payId matches any product, and the discount comes from the coupon that
     * matched. With no matching coupon the result is null.
     */
    public String getCouponIconKey(String productId) {
        int discount = 2;
        boolean isSupport = false;
        if (permanent_coupon != null && permanent_coupon.payId != null) {
            isSupport = TextUtils.isEmpty(permanent_coupon.payId) || permanent_coupon.payId.equals(productId);
            discount = permanent_coupon.multiple;
        }

        if (!isSupport) {
            if (limited_time_coupon != null && limited_time_coupon.payId != null) {
                isSupport = TextUtils.isEmpty(limited_time_coupon.payId) || limited_time_coupon.payId.equals(productId);
                discount = limited_time_coupon.multiple;
            }
        }
        if (!isSupport) {
            return null;
        }
        switch (productId) {
            case "com.obterex.koa.gold0": {
                // A matching coupon with multiple 3 on this product gives
                // "item_christmas_pay_bonus_x3_event_1".
                return String.format("item_christmas_pay_bonus_x%s_event_1", discount);
            }
            case "com.obterex.koa.gold1": {
                return String.format("item_christmas_pay_bonus_x%s_event_2", discount);
            }
            case "com.obterex.koa.gold2": {
                return String.format("item_christmas_pay_bonus_x%s_event_3", discount);
            }
            case "com.obterex.koa.gold3": {
                return String.format("item_christmas_pay_bonus_x%s_event_4", discount);
            }
            case "com.obterex.koa.gold4": {
                return String.format("item_christmas_pay_bonus_x%s_event_5", discount);
            }
            case "com.obterex.koa.gold5": {
                return String.format("item_christmas_pay_bonus_x%s_event_6", discount);
            }
        }
        // Any other product gets this fixed x2 key, whatever the coupon's multiple.
        return "item_christmas_pay_bonus_x2_event_0";
    }

}
