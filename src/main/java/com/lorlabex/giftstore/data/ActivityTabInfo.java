/*
 * Turns one activity tab's JSON into public fields. parseJsonObject reads a required nested
 * "activity_info" object (ids, times, flags, localized text, optional tips, rules, an image map
 * and a discount block), then converts the top-level "activity_task" and "activity_growth_fund"
 * arrays through their own parsers. The image accessors read the private image map after parsing,
 * and getImgSourceByKey also falls back to the shared config images. getTaskChainInfo and
 * getGrowthFundInfo turn the parsed lists into GiftPkgChainInfo lists for display. Until
 * parseJsonObject has run, every accessor returns null and both converters return empty lists.
 */
package com.lorlabex.giftstore.data;

import android.text.TextUtils;

import com.lorlabex.giftstore.KGGiftStore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTabInfo extends TabInfo {

    public int isRecommendActivity;
    public String activityId;
    public String activityType;
    public String label_key; 
    public String[] activityRule;
    public String activityTitle;
    public String activitySlogan;
    public String activitySubTitle;
    public String activityDetail;
    public long endTime;
    public List<ActivityTask> activityTasks;
    public List<GrowthFund> growthFunds;
    /**
     * 奥秘礼包，折扣可点亮礼盒的折扣
     */
    public int mysteryDiscount;
    public String productId;
    public String theme;
    /**
     * 是否已读
     */
    public boolean isRead = false;

    public FormatText name;
    public List<FormatText> attr;

    public TipsData tips;

    public boolean isTips;
    public boolean showVipTip;
    public int vipLevel; 
    public String rewardLimit; 
    public String rewardType; 
    public boolean isBuyFund;
    public String objectId;
    public String objectName;

    /**
     * Stays null unless "img_source" is present and non-empty, which is why every image accessor
     * checks for null before reading it.
     */
    private Map<String, String> imgSource;


    public ActivityTabInfo() {
        super(2);
    }

    @Override
    public void parseJsonObject(JSONObject jsonObject) throws Exception {
        // Base fields are filled before the activity block, and any exception from either parse
        // reaches the caller, leaving this object partly filled.
        super.parseJsonObject(jsonObject);

        // getJSONObject and the other get* calls throw when their key is missing, so
        // "activity_info", "is_recommend", "activity_id", "activity_type", "end_time", "is_tips"
        // and "lang_source" are required; the opt* fields fall back to 0, false or an empty
        // string.
        JSONObject activityObj = jsonObject.getJSONObject("activity_info");

        isRecommendActivity = activityObj.getInt("is_recommend");
        activityId = activityObj.getString("activity_id");
        activityType = activityObj.getString("activity_type");
        label_key = activityObj.optString("label_key");
        // The server sends seconds and the field holds milliseconds, so 1000 seconds becomes
        // 1,000,000.
        endTime = activityObj.getLong("end_time") * 1000;
        // Only the exact value 1 turns tips on; 0, 2 or any other value leave it off.
        isTips = activityObj.getInt("is_tips") == 1;
        rewardLimit = activityObj.optString("reward_limit");
        rewardType = activityObj.optString("reward_type");

        // tips stays null when is_tips is not 1 or when the "tips" object is absent, and it reuses
        // activityId as its id.
        if (isTips) {
            JSONObject tipsData = activityObj.optJSONObject("tips");
            if (tipsData != null) {
                tips = new TipsData();
                tips.id = activityId;
                tips.tips = tipsData.optString("tips");
                tips.tipsInterval = tipsData.optLong("tips_interval");
                tips.tipsMaxCount = tipsData.optInt("tips_max");
                tips.tipsTimes = tipsData.optLong("tips_times");
            }
        }

        showVipTip = activityObj.optInt("is_show_vip", 0) == 1;
        vipLevel = activityObj.optInt("need_vip_level", 0);
        isBuyFund = activityObj.optInt("is_buy", 0) == 1;
        productId = activityObj.optString("product_id");
        objectId = activityObj.optString("object_id");
        objectName = activityObj.optString("object_name");

        // lang_source must exist, but each of its four texts may be missing and then becomes an
        // empty string.
        JSONObject activityLang = activityObj.getJSONObject("lang_source");
        activityTitle = activityLang.optString("activity_title");
        activitySlogan = activityLang.optString("activity_slogan");
        activitySubTitle = activityLang.optString("activity_subtitle");
        activityDetail = activityLang.optString("activity_detail");

        JSONObject extraLang = activityObj.optJSONObject("extra_lang_source");
        // name and attr stay null when extra_lang_source is missing or empty; otherwise attr is
        // non-null, possibly empty, and a non-object array element passes null to
        // FormatText.parseObject.
        if (extraLang != null && extraLang.length() != 0) {
            name = FormatText.parseObject(extraLang.optJSONObject("name"));

            List<FormatText> attrList = new ArrayList<>();
            JSONArray attrArr = extraLang.optJSONArray("attr");

            if (attrArr != null && attrArr.length() != 0) {
                for (int i = 0; i < attrArr.length(); i++) {
                    attrList.add(FormatText.parseObject(attrArr.optJSONObject(i)));
                }
            }

            attr = attrList;
        }

        JSONArray activityRuleArr = activityObj.optJSONArray("activity_rule");
        // activityRule stays null for a missing or empty array rather than becoming a zero-length
        // array.
        if (activityRuleArr != null && activityRuleArr.length() != 0) {
            activityRule = new String[activityRuleArr.length()];

            for (int i = 0; i < activityRuleArr.length(); i++) {
                activityRule[i] = activityRuleArr.getString(i);
            }

        }

        JSONObject jb = activityObj.optJSONObject("img_source");
        // The map is created only when it would hold at least one entry, so callers see the same
        // null for a missing object, an empty object and a missing key.
        if (jb != null && jb.length() > 0) {
            imgSource = new HashMap<>();
            Iterator<String> it = jb.keys();
            while (it.hasNext()) {
                String key = it.next();
                String val = jb.getString(key);
                imgSource.put(key, val);
            }
        }

        JSONObject activity_discount = activityObj.optJSONObject("activity_discount");
        // Without this block mysteryDiscount stays 0, theme stays null and isRead keeps its false
        // default.
        if (activity_discount != null && activity_discount.length() > 0) {
            mysteryDiscount = activity_discount.optInt("discount");
            theme = activity_discount.optString("theme");
            int read = activity_discount.optInt("is_read", 0);
            isRead = read != 0;
        }

        // Tasks and funds come from the outer object, not from activity_info, and both lists are
        // non-null after parsing, empty when the array is absent.
        JSONArray taskArr = jsonObject.optJSONArray("activity_task");
        activityTasks = new ArrayList<>();

        if (taskArr != null) {
            for (int i = 0; i < taskArr.length(); i++) {
                ActivityTask t = new ActivityTask();
                // The list stores whatever parseJsonObject returns, not necessarily t itself, and
                // a non-object element makes getJSONObject throw and aborts the whole parse.
                activityTasks.add(t.parseJsonObject(taskArr.getJSONObject(i)));
            }
        }

        JSONArray fundsArr = jsonObject.optJSONArray("activity_growth_fund");
        growthFunds = new ArrayList<>();

        if (fundsArr != null) {
            for (int i = 0; i < fundsArr.length(); i++) {
                GrowthFund f = new GrowthFund();
                growthFunds.add(f.parseJsonObject(fundsArr.getJSONObject(i)));
            }
        }

    }

    /**
     * Like the other direct accessors below, this returns null when the map or key is missing and
     * does not use the shared fallback that big_background gets.
     */
    public String big_banner() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("big_banner");
    }

    public String banner() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("banner");
    }

    public String banner_bg() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("banner_bg");
    }

    public String icon() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("icon");
    }

    /**
     * Reads the same "package_background" key as package_background(), so both return the same
     * URL.
     */
    public String single_group_sales_package_background() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("package_background");
    }

    public String big_background() {
        return getImgSourceByKey("big_background");
    }

    public String hero() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("hero");
    }

    public String cavalry() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("cavalry");
    }

    public String package_background() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("package_background");
    }

    public String recommend_box() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("recommend_box");
    }

    public String tag_ture() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("tag_true");
    }

    public String tag_false() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("tag_false");
    }

    public String time_hourglass() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("time_hourglass");
    }

    public String discount() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("discount");
    }

    public String task_bg() {
        if (imgSource == null) {
            return null;
        }
        return imgSource.get("task_bg");
    }

    /**
     * A non-empty local URL wins; otherwise the shared config map is queried with activityType and
     * key joined by an underscore. For example, with activityType "daily_package" and key
     * "big_background" and no local value, it looks up "daily_package_big_background". An empty
     * local string counts as missing.
     */
    public String getImgSourceByKey(String key) {
        if (imgSource != null) {
            String url = imgSource.get(key);
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        // fall back to the shared images, keyed by activity type
        BaseImgSource image = KGGiftStore.get().getConfig().baseImgSrc;
        if (image != null && image.getImgSource() != null) {
            return (String) image.getImgSource().get(this.activityType + "_" + key);
        }
        return null;
    }

    /**
     * Builds a new list on each call, so changes to it do not touch activityTasks.
     */
    public List<GiftPkgChainInfo> getTaskChainInfo() {
        List<GiftPkgChainInfo> list = new ArrayList<>();
        if (activityTasks != null) {
            for (int i = 0; i < activityTasks.size(); i++) {
                list.add(activityTasks.get(i).toGiftPkgChainInfo());
            }
        }
        return list;
    }

    public List<GiftPkgChainInfo> getGrowthFundInfo() {
        List<GiftPkgChainInfo> list = new ArrayList<>();
        if (growthFunds != null) {
            for (int i = 0; i < growthFunds.size(); i++) {
                // Each fund is converted with the tab-wide isBuyFund flag, so all entries share
                // the same bought state.
                list.add(growthFunds.get(i).toGiftPkgChainInfo(isBuyFund));
            }
        }
        return list;
    }

    /**
     * Source retention drops the annotation from the compiled class, while its String constants
     * stay usable as ordinary compile-time constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActivityType {
        String FIRST_CHARGE = "first_charge"; //VII首充活动：首充活动
        String BUY_N_SEND_M = "buy_n_send_m";
        String SINGLE_BUY_N_SEND_M = "single_buy_n_send_m";
        String BLACK_MYSTERY_STORE = "black_mystery_store"; //赠品礼包：奥秘礼包
        String TASK_CARD = "task_card";
        String GROWTH_FUND = "growth_fund";

        String OPTIONAL_PACKAGE = "optional_package";   //可选礼包

        String WEEK_MONTH_CARDS = "supply_package";        //周月卡
        String DAILY_PACKAGE = "daily_package";       //日常礼包

        String ACCUMULATED_SPEND_N = "accumulated_spend_n";
        String SINGLE_GIFT_SALE = "single_group_sales"; //单人团整礼包: 团购
        String MYSTERY_STORE = "mystery_store";
        String PAY_PROGRESS = "pay_progress";
    }

}
