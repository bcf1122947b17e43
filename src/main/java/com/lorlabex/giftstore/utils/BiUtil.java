/*
 * Turns gift-store UI events (store opening, popups, tab switches, scrolling, purchases, claims,
 * trigger windows, resource failures) into analytics payloads. Most methods read the callback and
 * config from the KGGiftStore singleton and return early when no callback is set. They assemble a
 * data JSONObject whose "message" and "activity_message" values are "||"-separated field strings,
 * and pass it to the callback wrapped by buildBaseJson or buildBI2BaseJson. Most chain entries
 * share one field order: window id, window key, group id, recommend flag, package id, md5, gift
 * index, free flag, algorithm name, keyed by chain position. The last three methods instead send a
 * flat object straight to BiHelper.sendBi, and no event state is kept between calls.
 */
package com.lorlabex.giftstore.utils;

import android.text.TextUtils;

import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.data.TaskInfo;
import com.lorlabex.giftstore.data.TriggerInfo;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.bi_helper.BiHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BiUtil {
	/**
	 * Literal text written in place of absent values: getSelfOrNull returns it for null or empty
	 * strings, and the activity strings pad unused slots with it. A few spots write "Null" with a
	 * capital instead, so both spellings reach the payloads.
	 */
	public static final String NULL = "null";
	/**
	 * Lazily created instance with no fields of its own, so every method depends only on its
	 * arguments and on KGGiftStore's current callback and config.
	 */
	private static BiUtil biUtil;

	/**
	 * Checks once without the lock and again inside it, so concurrent first calls construct only
	 * one BiUtil; later calls skip the lock.
	 */
	public static BiUtil get() {
		if (biUtil == null) {
			synchronized (BiUtil.class) {
				if (biUtil == null) {
					biUtil = new BiUtil();
				}
			}
		}
		return biUtil;
	}

	/**
	 * 请求初始化
	 *
	 * @param request_type 请求类型
	 * @param result       成功传  success，失败传 failed
	 */
	public void requestData(String request_type, boolean result) {
		// The callback is read fresh on each call; when none is registered the event is dropped,
		// not queued.
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "request_data");
		JsonUtil.put(ret, "action_type", request_type);
		// true becomes "success" and false becomes "failed", the only two status values this event
		// carries.
		JsonUtil.put(ret, "status", result ? "success" : "failed");

		callback.onGiftStoreCallback(buildBaseJson(ret));
	}

	/**
	 * 触发器：展示图集生效（特化处理）
	 *
	 * @param triggerInfo 触发器
	 */
	public void openTriggerWindow(TriggerInfo triggerInfo) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		List<TriggerInfo> list = KGGiftStore.get().getConfig().triggerInfos;
		// indexer is the trigger's position in the configured trigger list, matched by comparing
		// each stored trigger_id with the String form of this trigger's id. If the list is null or
		// empty, or nothing matches, it stays 0, so key 0 also stands for not found. Example: ids
		// a, b, c with b give 1. Each stored trigger_id must be non-null, since equals is called
		// on it.
		int indexer = 0;
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).trigger_id.equals(String.valueOf(triggerInfo.trigger_id))) {
					indexer = i;
					break;
				}
			}
		}
		GiftPkgChainInfo giftPkgChainInfo = triggerInfo.chainInfo;
		// Only the first package of the trigger's chain is reported, so the chain must be set and
		// hold at least one package or get(0) throws.
		GiftPkgInfo _giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(0);

		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "action_type", "popup");
		JsonUtil.put(ret, "event", "open_store");
		StringBuilder activityMessage = new StringBuilder(1024);
		// This activity_message has no braces: five null slots, then
		// event_type__event_id__event_value, e.g. null||null||null||null||null||t__7__3 for the
		// values t, 7 and 3.
		String BI = BiUtil.NULL + "||" + BiUtil.NULL + "||" + BiUtil.NULL + "||" + BiUtil.NULL + "||" + BiUtil.NULL +
				"||" +
				triggerInfo.event_type + "__"
				+ triggerInfo.event_id + "__"
				+ triggerInfo.event_value;
		activityMessage.append(BI);
		// The message value is a string shaped like a JSON object with the single key indexer. The
		// window id, key, gift index and algorithm name slots are written as null, and the free
		// slot holds 0 for a free package and 1 otherwise.
		JsonUtil.put(ret, "message",
				"{\"" + indexer + "\":" + "null||" + giftPkgChainInfo.groupId + "||" + giftPkgChainInfo.isRecommend
						+ "||" +
						_giftPkgInfo.packageId + "||" + _giftPkgInfo.md5Code + "||null||" + (_giftPkgInfo.isFree() ?
						"0" : "1") +
						"||null||}");
		JsonUtil.put(ret, "activity_message", activityMessage.toString());

		callback.onGiftStoreCallback(buildBaseJson(ret));
	}

	/**
	 * 打开商店
	 */
	public void openStoreWindow() {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "action_type", "click");
		JsonUtil.put(ret, "event", "open_store");

		// giftPkgBuffer is reused per chain, buffer collects the keyed message object, and
		// activityMessage collects one quoted string per activity tab. Both collectors start with
		// '{' and are closed after the loop.
		StringBuilder giftPkgBuffer = new StringBuilder(1024);
		StringBuilder activityMessage = new StringBuilder(1024);
		StringBuilder buffer = new StringBuilder(1024);
		buffer.append('{');
		activityMessage.append('{');
		KGConfig config = KGGiftStore.get().getConfig();
		// config.tabInfos() must return a non-null list. Every tab is visited, so message covers
		// the whole store rather than one tab.
		List<TabInfo> tabList = config.tabInfos();
		int key = 0;
		for (int i = 0; i < tabList.size(); i++) {
			TabInfo tabInfo = tabList.get(i);
			// windowType 2 marks an activity tab; the cast assumes every such tab is an
			// ActivityTabInfo, otherwise it throws ClassCastException. Each activity string ends
			// with a comma that is trimmed after the loop.
			if (tabInfo.windowType == 2) {
				ActivityTabInfo activityInfo = (ActivityTabInfo) tabInfo;
				String activityBI = "\""
						+ activityInfo.windowId + "||"
						+ activityInfo.windowKey + "||"
						+ activityInfo.activityId + "||"
						+ activityInfo.activityType + "||"
						+ getSelfOrNull(tabInfo.filterId) + "||"
						+ getSelfOrNull(tabInfo.filterGroup) + "||"
						+ BiUtil.NULL + '"' + ',';
				activityMessage.append(activityBI);
			}

			List<GiftPkgChainInfo> infoList = tabInfo.giftPkgChainInfos;
			List<GiftPkgChainInfo> activityList = new ArrayList<>();
			if (tabInfo.windowType == 2) {
				activityList = ((ActivityTabInfo) tabInfo).getTaskChainInfo();
			}

			// A tab with no plain chains falls back to its task chains when it is an activity tab.
			// For other tabs the fallback is a new empty list, so the tab adds no entries.
			if (listIsEmpty(infoList)) {
				infoList = activityList;
			}
			for (int j = 0; j < infoList.size(); j++) {
				giftPkgBuffer.setLength(0);
				GiftPkgChainInfo chainInfo = infoList.get(j);
				// Chains without packages are skipped before key is advanced, so keys stay
				// consecutive across the chains that are reported.
				if (listIsEmpty(chainInfo.giftPkgInfos)) {
					continue;
				}
				// defGiftPkgIndex must be a valid index into the chain's package list. The
				// recommend flag comes from the tab, not the chain, and the free flag is 1 for a
				// free package.
				giftPkgBuffer
						.append(tabInfo.windowId).append("||")//window_id
						.append(tabInfo.windowKey).append("||")//window_key
						.append(chainInfo.groupId).append("||")//group_id
						.append(tabInfo.isRecommend).append("||")//is_recommend
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).packageId).append("||")//package_id
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).md5Code).append("||")//md5_code
						.append(chainInfo.defGiftPkgIndex).append("||")//gift_index
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).isFree() ? "1" : "0")
						.append("||")//is_free
						.append(getSelfOrNull(chainInfo.algorithmName));//algorithm_name

				// The key counts the entries over all tabs, so no two chains share one. This string
				// is assembled by hand, not through JSONObject.
				buffer.append("\"").append(key++).append("\":\"").append(giftPkgBuffer).append("\",");
			}
		}
		// Replaces the last trailing comma with the closing brace. With no entries only '{' is
		// present (length 1), so '}' is appended to give "{}". Example: entries a and b give
		// {"0":"a","1":"b"}.
		if (buffer.length() > 1) {
			buffer.setCharAt(buffer.length() - 1, '}');
		} else {
			buffer.append('}');
		}
		JsonUtil.put(ret, "message", buffer.toString());
		// Drops the comma left by the last activity string before closing, so two activity tabs
		// give {"s1","s2"} and none gives {}.
		if (activityMessage.length() > 1) {
			activityMessage.setLength(activityMessage.length() - 1);
		}
		activityMessage.append('}');
		JsonUtil.put(ret, "activity_message", activityMessage.toString());
		callback.onGiftStoreCallback(buildBaseJson(ret));
	}


	/**
	 * 打开
	 *
	 * @param tabInfo 当前展示的模板
	 */
	public void openPopupWindow(TabInfo tabInfo) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		// Both the callback and the tab are required; a null tab ends the call without sending
		// anything.
		if (callback == null || tabInfo == null) {
			return;
		}

		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "action_type", "popup");
		JsonUtil.put(ret, "event", "open_store");

		StringBuilder giftPkgBuffer = new StringBuilder(1024);
		StringBuilder activityMessage = new StringBuilder(1024);
		StringBuilder buffer = new StringBuilder(1024);
		buffer.append('{');
		activityMessage.append('{');

		// Same activity string as openStoreWindow, for this tab alone; windowType 2 again requires
		// an ActivityTabInfo.
		if (tabInfo.windowType == 2) {
			ActivityTabInfo activityInfo = (ActivityTabInfo) tabInfo;
			String activityBI = "\""
					+ activityInfo.windowId + "||"
					+ activityInfo.windowKey + "||"
					+ activityInfo.activityId + "||"
					+ activityInfo.activityType + "||"
					+ getSelfOrNull(tabInfo.filterId) + "||"
					+ getSelfOrNull(tabInfo.filterGroup) + "||"
					+ BiUtil.NULL + '"' + ',';
			activityMessage.append(activityBI);
		}

		List<GiftPkgChainInfo> infoList = tabInfo.giftPkgChainInfos;
		List<GiftPkgChainInfo> activityList = new ArrayList<>();
		if (tabInfo.windowType == 2) {
			activityList = ((ActivityTabInfo) tabInfo).getTaskChainInfo();
		}
		// Falls back to task chains only for activity tabs, as in openStoreWindow.
		if (listIsEmpty(infoList)) {
			infoList = activityList;
		}
		for (int i = 0; i < infoList.size(); i++) {
			giftPkgBuffer.setLength(0);
			GiftPkgChainInfo chainInfo = infoList.get(i);
			if (listIsEmpty(chainInfo.giftPkgInfos)) {
				continue;
			}
			giftPkgBuffer
					.append(tabInfo.windowId).append("||")//window_id
					.append(tabInfo.windowKey).append("||")//window_key
					.append(chainInfo.groupId).append("||")//group_id
					.append(tabInfo.isRecommend).append("||")//is_recommend
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).packageId).append("||")//package_id
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).md5Code).append("||")//md5_code
					.append(chainInfo.defGiftPkgIndex).append("||")//gift_index
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).isFree() ? "1" : "0").append("||")//is_free
					.append(getSelfOrNull(chainInfo.algorithmName));//algorithm_name
			// Unlike openStoreWindow, the key is the chain's position i in the list, so a skipped
			// empty chain leaves a gap: reporting chains 0 and 2 gives keys 0 and 2.
			buffer.append("\"").append(i).append("\":\"").append(giftPkgBuffer).append("\",");

		}
		// Same closing as openStoreWindow: the final comma becomes '}', or "{}" is produced when
		// nothing was added.
		if (buffer.length() > 1) {
			buffer.setCharAt(buffer.length() - 1, '}');
		} else {
			buffer.append('}');
		}
		JsonUtil.put(ret, "message", buffer.toString());
		if (activityMessage.length() > 1) {
			activityMessage.setLength(activityMessage.length() - 1);
		}
		activityMessage.append('}');
		JsonUtil.put(ret, "activity_message", activityMessage.toString());

		callback.onGiftStoreCallback(buildBaseJson(ret));
	}

	/**
	 * 打开
	 *
	 * @param popupChainInfo 当前展示的连推链
	 */
	public void openPopupWindow(GiftPkgChainInfo popupChainInfo) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null || popupChainInfo == null) {
			return;
		}

		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "action_type", "popup");
		JsonUtil.put(ret, "event", "open_store");
		// Here message is collected in a JSONObject rather than by hand, so its value strings are
		// escaped when the object is turned into text.
		JSONObject jsonObject = new JSONObject();

		StringBuilder giftPkgBuffer = new StringBuilder(1024);
		StringBuilder activityMessage = new StringBuilder(1024);
		activityMessage.append('{');
		KGConfig config = KGGiftStore.get().getConfig();
		List<TabInfo> tabs = config.tabInfos();
		// Searches every tab in order for the first chain whose groupId equals the popup chain's;
		// popupChainInfo.groupId must be non-null. If nothing matches, both message and
		// activity_message come out as "{}".
		tabLoop:
		for (int i = 0; i < tabs.size(); i++) {
			TabInfo tabInfo = tabs.get(i);
			List<GiftPkgChainInfo> infoList = tabInfo.giftPkgChainInfos;
			List<GiftPkgChainInfo> activityList = new ArrayList<>();
			if (tabInfo.windowType == 2) {
				activityList = ((ActivityTabInfo) tabInfo).getTaskChainInfo();
			}
			if (listIsEmpty(infoList)) {
				infoList = activityList;
			}
			for (int j = 0; j < infoList.size(); j++) {
				GiftPkgChainInfo chainInfo = infoList.get(j);
				if (popupChainInfo.groupId.equals(chainInfo.groupId)) {
					giftPkgBuffer.setLength(0);
					// A matching chain without packages adds no message entry, but an activity tab
					// still gets its activity string.
					if (!listIsEmpty(chainInfo.giftPkgInfos)) {
						giftPkgBuffer
								.append(tabInfo.windowId).append("||")//window_id
								.append(tabInfo.windowKey).append("||")//window_key
								.append(chainInfo.groupId).append("||")//group_id
								.append(tabInfo.isRecommend).append("||")//is_recommend
								.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).packageId).append("||")//package_id
								.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).md5Code).append("||")//md5_code
								.append(chainInfo.defGiftPkgIndex).append("||")//gift_index
								.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).isFree() ? "1" : "0")
								.append("||")//is_free
								.append(chainInfo.algorithmName);//algorithm_name
						// The key is j, the chain's position within its own tab, not across tabs.
						// The algorithm name was appended as is, so null shows as "null" and an
						// empty name stays empty.
						JsonUtil.put(jsonObject, Integer.toString(j), giftPkgBuffer.toString());
					}
					if (tabInfo.windowType == 2) {
						ActivityTabInfo activityInfo = (ActivityTabInfo) tabInfo;
						// Empty filter fields are written here as "Null" with a capital, unlike
						// getSelfOrNull.
						String activityBI = "\""
								+ tabInfo.windowId + "||"
								+ tabInfo.windowKey + "||"
								+ activityInfo.activityId + "||"
								+ activityInfo.activityType + "||"
								+ (TextUtils.isEmpty(tabInfo.filterId) ? "Null" : tabInfo.filterId) + "||"
								+ (TextUtils.isEmpty(tabInfo.filterGroup) ? "Null" : tabInfo.filterGroup) + "||"
								+ BiUtil.NULL + '"' + ',';
						activityMessage.append(activityBI);
					}
					// 只上报第一个匹配的连推链
					break tabLoop;
				}
			}
		}
		JsonUtil.put(ret, "message", jsonObject.toString());
		if (activityMessage.length() > 1) {
			activityMessage.setLength(activityMessage.length() - 1);
		}
		activityMessage.append('}');

		JsonUtil.put(ret, "activity_message", activityMessage.toString());
		callback.onGiftStoreCallback(buildBaseJson(ret));
	}


	/**
	 * 点击付款
	 *
	 * @param payParams 传参的实体类
	 */
	public void clickPay(PayParams payParams) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject ret = new JSONObject();
		// action_type comes from PayParams.actionFrom(). payParams and its giftPkgInfo() must be
		// non-null, since neither is checked.
		JsonUtil.put(ret, "action_type", payParams.actionFrom());
		JsonUtil.put(ret, "event", "click_pay");
		JSONObject jsonObject = new JSONObject();

		StringBuilder buffer = new StringBuilder(1024);
		// Same nine-field chain string as the store events, but every value comes from PayParams
		// and it is keyed by chainIndex(). The recommend flag, package id, md5 and gift index are
		// appended without the null substitution.
		buffer.append(getSelfOrNull(payParams.windowId())).append("||")
				.append(getSelfOrNull(payParams.windowKey())).append("||")
				.append(getSelfOrNull(payParams.chainGroupId())).append("||")
				.append(payParams.chainIsRecommend()).append("||")
				.append(payParams.giftPkgInfo().packageId).append("||")
				.append(payParams.giftPkgInfo().md5Code).append("||")
				.append(payParams.giftPkgIndex()).append("||")
				.append(payParams.giftPkgInfo().isFree() ? "1" : "0").append("||")
				.append(getSelfOrNull(payParams.chainAlgorithmName()));
		JsonUtil.put(jsonObject, Integer.toString(payParams.chainIndex()), buffer.toString());
		buffer.setLength(0);

		// activity_message holds window id, key, activity id and type, filter id and group, and
		// trigger BI, then null__null__ followed by event id and value joined by one underscore;
		// e.g. event id 5 and value 2 end it with null__null__5_2}.
		buffer.append('{')
				.append(getSelfOrNull(payParams.windowId())).append("||")
				.append(getSelfOrNull(payParams.windowKey())).append("||")
				.append(getSelfOrNull(payParams.activityId())).append("||")
				.append(getSelfOrNull(payParams.activityType())).append("||")
				.append(getSelfOrNull(payParams.windowFilterId())).append("||")
				.append(getSelfOrNull(payParams.windowFilterGroup())).append("||")
				.append(getSelfOrNull(payParams.triggerBI()))
				.append("||").append(BiUtil.NULL).append("__").append(BiUtil.NULL).append("__")
				.append(getSelfOrNull(payParams.chainEventId())).append("_")
				.append(getSelfOrNull(payParams.chainEventValue()))
				.append('}');

		JsonUtil.put(ret, "window_id_show", payParams.showWindowId());
		JsonUtil.put(ret, "message", jsonObject.toString());
		JsonUtil.put(ret, "activity_message", buffer.toString());
		JsonUtil.put(ret, "special", payParams.special);
		// rid_group and rid repeat the chain group and package id as top-level fields, with empty
		// values written as "null".
		JsonUtil.put(ret, "rid_group", getSelfOrNull(payParams.chainGroupId()));
		JsonUtil.put(ret, "rid", getSelfOrNull(payParams.giftPkgInfo().packageId));
		callback.onGiftStoreCallback(buildBaseJson(ret));
	}

	/**
	 * 点击pid领取已领取按钮
	 *
	 * @param payParams 传参的实体类
	 */
	public void clickGet(PayParams payParams) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject ret = new JSONObject();
		// Builds the same message and activity_message as clickPay under the event click_get, but
		// adds no window_id_show, rid_group or rid.
		JsonUtil.put(ret, "action_type", payParams.actionFrom());
		JsonUtil.put(ret, "event", "click_get");
		JSONObject jsonObject = new JSONObject();

		StringBuilder buffer = new StringBuilder(1024);
		buffer.append(getSelfOrNull(payParams.windowId())).append("||")
				.append(getSelfOrNull(payParams.windowKey())).append("||")
				.append(getSelfOrNull(payParams.chainGroupId())).append("||")
				.append(payParams.chainIsRecommend()).append("||")
				.append(payParams.giftPkgInfo().packageId).append("||")
				.append(payParams.giftPkgInfo().md5Code).append("||")
				.append(payParams.giftPkgIndex()).append("||")
				.append(payParams.giftPkgInfo().isFree() ? "1" : "0").append("||")
				.append(getSelfOrNull(payParams.chainAlgorithmName()));
		JsonUtil.put(jsonObject, Integer.toString(payParams.chainIndex()), buffer.toString());
		buffer.setLength(0);
		buffer.append('{')
				.append(getSelfOrNull(payParams.windowId())).append("||")
				.append(getSelfOrNull(payParams.windowKey())).append("||")
				.append(getSelfOrNull(payParams.activityId())).append("||")
				.append(getSelfOrNull(payParams.activityType())).append("||")
				.append(getSelfOrNull(payParams.windowFilterId())).append("||")
				.append(getSelfOrNull(payParams.windowFilterGroup())).append("||")
				.append(getSelfOrNull(payParams.triggerBI()))
				.append("||").append(BiUtil.NULL).append("__").append(BiUtil.NULL).append("__")
				.append(getSelfOrNull(payParams.chainEventId())).append("_")
				.append(getSelfOrNull(payParams.chainEventValue()))
				.append('}');

		JsonUtil.put(ret, "message", jsonObject.toString());
		JsonUtil.put(ret, "activity_message", buffer.toString());
		JsonUtil.put(ret, "special", payParams.special);
		callback.onGiftStoreCallback(buildBaseJson(ret));
	}


	/**
	 * 下载失败
	 *
	 * @param model_name 下载失败的资源模块
	 * @param reason     具体下载失败原因，为空时不拼接
	 */
	public void downloadResourceFailed(String model_name, String reason) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "download_resource_failed");
		// 28 is only the starting capacity; longer text grows the buffer. The reason is model_name
		// alone or model_name_reason, e.g. ("font", "timeout") gives font_timeout, and a null
		// model_name is appended as "null".
		StringBuilder buffer = new StringBuilder(28);
		buffer.append(model_name);
		if (!TextUtils.isEmpty(reason)) {
			buffer.append('_').append(reason);
		}
		JsonUtil.put(ret, "reason", buffer.toString());
		callback.onGiftStoreCallback(buildBaseJson(ret));
	}

	public void requestInitResult(String request_type) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		// sign: 任一模板有红点时为 1
		KGConfig config = KGGiftStore.get().getConfig();
		// Example: tabs with dots false, true, false give sign 1; a config with no tabs gives 0.
		int sign = 0;
		for (TabInfo tabInfo : config.tabInfos()) {
			sign |= tabInfo.dot ? 1 : 0;
		}
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "request_init_result");
		JsonUtil.put(ret, "message", initMessage(sign, config.popup, request_type));
		callback.onGiftStoreCallback(buildBaseJson(ret));
	}

	private String initMessage(int sign, int popup, String request_type) {
		// Keys are unquoted and request_type is inserted as is, e.g. (1, 0, "auto") gives
		// {sign:1,popup:0,requestType:auto}; the result is stored as a string under message.
		return "{sign:" + sign + ",popup:" + popup + ",requestType:" + request_type + "}";
	}

	/**
	 * 切换模板
	 *
	 * @param tabInfo 模板信息
	 * @param isClick 是否为点击切换
	 */
	public void switchTabWindow(TabInfo tabInfo, boolean isClick) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "click_tab_window");
		// isClick separates a user tap (click) from the tab shown by default (click_default).
		JsonUtil.put(ret, "action_type", isClick ? "click" : "click_default");

		StringBuilder activity_message = new StringBuilder(128);
		// activity_message is built for every tab. Non-activity tabs leave the activity id and
		// type empty, filters default to "Null", and the trailing event slots are fixed null text.
		activity_message.append("{\"").append(tabInfo.windowId)
				.append("||").append(tabInfo.windowKey)
				.append("||").append(tabInfo.windowType == 2 ?
						((ActivityTabInfo) tabInfo).activityId : "")
				.append("||").append(tabInfo.windowType == 2 ?
						((ActivityTabInfo) tabInfo).activityType : "")
				.append("||").append(TextUtils.isEmpty(tabInfo.filterId) ? "Null" : tabInfo.filterId)
				.append("||").append(TextUtils.isEmpty(tabInfo.filterGroup) ? "Null" : tabInfo.filterGroup)
				.append("||null__null__null_null\"}");

		StringBuilder giftPkgBuffer = new StringBuilder(128);

		JSONObject jsonObject = new JSONObject();
		List<GiftPkgChainInfo> infoList = tabInfo.giftPkgChainInfos;
		// growthFundPkgChainInfos is read with isEmpty() directly, so it must be non-null for
		// every tab.
		List<GiftPkgChainInfo> growthFundList = tabInfo.growthFundPkgChainInfos;
		List<GiftPkgChainInfo> activityList = new ArrayList<>();
		// For activity tabs the fallback list is the growth-fund chains when the tab has any, else
		// its task chains.
		if (tabInfo.windowType == 2) {
			if (!growthFundList.isEmpty()) {
				activityList = ((ActivityTabInfo) tabInfo).getGrowthFundInfo();
			} else {
				activityList = ((ActivityTabInfo) tabInfo).getTaskChainInfo();
			}
		}
		// A non-empty growth-fund list is kept as is. Otherwise a null or empty plain list is
		// replaced by the fallback, which stays empty for non-activity tabs.
		if (!growthFundList.isEmpty()) {
			if (listIsEmpty(growthFundList)) {
				growthFundList = activityList;
			}
		} else {
			if (listIsEmpty(infoList)) {
				infoList = activityList;
			}
		}

		// realList is the growth-fund list when it is non-empty, else the plain list or its
		// replacement.
		List<GiftPkgChainInfo> realList = growthFundList.isEmpty() ? infoList : growthFundList;
		for (int j = 0; j < realList.size(); j++) {
			GiftPkgChainInfo chainInfo = realList.get(j);
			giftPkgBuffer.setLength(0);
			// Unlike the browse events, a chain with no packages still gets an entry holding an
			// empty string, so every position from 0 to size-1 appears as a key.
			if (listIsEmpty(chainInfo.giftPkgInfos)) {
				JsonUtil.put(jsonObject, Integer.toString(j), giftPkgBuffer.toString());
				continue;
			}
			//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||gift_index||
			// is_free||==rid ||algorithm_name
			giftPkgBuffer
					.append(tabInfo.windowId).append("||")//window_id
					.append(tabInfo.windowKey).append("||")//window_key
					.append(chainInfo.groupId).append("||")//group_id
					.append(chainInfo.isRecommend).append("||")//is_recommend
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).packageId).append("||")//package_id
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).md5Code).append("||")//md5_code
					.append(chainInfo.defGiftPkgIndex).append("||")//gift_index
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).isFree() ? "1" : "0").append("||")//
					// is_free
					.append(getSelfOrNull(chainInfo.algorithmName));//algorithm_name
			JsonUtil.put(jsonObject, Integer.toString(j), giftPkgBuffer.toString());
		}
		JsonUtil.put(ret, "message", jsonObject.toString());
		JsonUtil.put(ret, "activity_message", activity_message.toString());
		JsonUtil.put(ret, "window_id_show", tabInfo.windowId);
		// is_read is added only for a mystery_store activity tab, as 1 or 0 from its isRead flag.
		if (tabInfo instanceof ActivityTabInfo && ("mystery_store".equals(((ActivityTabInfo) tabInfo).activityType))) {
			JsonUtil.put(ret, "is_read", ((ActivityTabInfo) tabInfo).isRead ? 1 : 0);
		}

		callback.onGiftStoreCallback(buildBaseJson(ret));
	}


	/**
	 * 页面关闭，没有连推，没有活动的数据上报
	 *
	 * @param tabInfo            数据源
	 * @param maxScrollDistance  最大浏览的数据
	 * @param action_type		点击事件
	 */
	public void beforeSeenGiftPkgChainNoOptional(TabInfo tabInfo, int maxScrollDistance, String action_type) {
		// A null tab is ignored before the callback is even fetched.
		if (tabInfo == null) {
			return;
		}
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}

		if (tabInfo instanceof ActivityTabInfo) {
			if ("optional_package".equals(((ActivityTabInfo) tabInfo).activityType) || "accumulated_spend_n".equals(((ActivityTabInfo) tabInfo).activityType)) {
				//这两类活动不在此方法中上报
				return;
			}
		}

		JSONObject dataObject = new JSONObject();
		JsonUtil.put(dataObject, "event", "gift_package_chain_browse");
		JsonUtil.put(dataObject, "action_type", action_type);
		JSONObject jsonObject = new JSONObject();
		StringBuilder giftPkgBuffer = new StringBuilder(128);
		StringBuilder activityMessage = new StringBuilder(128);

		activityMessage.append("{");
		// label_key and the quoted activity string are added only for activity tabs; other tabs
		// get activity_message "{}".
		if (tabInfo.windowType == 2) {
			ActivityTabInfo activityInfo = (ActivityTabInfo) tabInfo;
			JsonUtil.put(dataObject, "label_key", getSelfOrNull(activityInfo.label_key));
			activityMessage.append('"')
					.append(tabInfo.windowId).append("||")
					.append(tabInfo.windowKey).append("||")
					.append(activityInfo.activityId).append("||")
					.append(activityInfo.activityType).append("||")
					.append(TextUtils.isEmpty(tabInfo.filterId) ? "Null" : tabInfo.filterId).append("||")
					.append(TextUtils.isEmpty(tabInfo.filterGroup) ? "Null" : tabInfo.filterGroup).append("||")
					.append(BiUtil.NULL).append("__").append(BiUtil.NULL).append("__")//trigger_bi || event_type1__event_id1__event_value1
					.append(BiUtil.NULL).append("_").append(BiUtil.NULL)//Event ID0 || Event value0
					.append('"');
		}
		activityMessage.append("}");

		// Growth-fund chains take precedence when present; there is no task-chain fallback here,
		// unlike the popup and tab events.
		List<GiftPkgChainInfo> dataList = (tabInfo.growthFundPkgChainInfos.isEmpty() ?
				tabInfo.giftPkgChainInfos : tabInfo.growthFundPkgChainInfos);
		// maxScrollDistance is the deepest index reached, so one is added to turn it into a count,
		// capped by the list size. Example: with 10 chains, depth 3 reports indices 0 to 3, depth
		// 12 reports all 10, and depth -1 reports nothing.
		maxScrollDistance = Math.min(dataList.size(), maxScrollDistance + 1);
		for (int j = 0; j <maxScrollDistance; j++) {
			GiftPkgChainInfo chainInfo = dataList.get(j);
			giftPkgBuffer.setLength(0);
			if (listIsEmpty(chainInfo.giftPkgInfos)) {
				continue;
			}
			//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||gift_index||
			// is_free||==rid ||algorithm_name
			giftPkgBuffer
					.append(tabInfo.windowId).append("||")//window_id
					.append(tabInfo.windowKey).append("||")//window_key
					.append(chainInfo.groupId).append("||")//group_id
					.append(chainInfo.isRecommend).append("||")//is_recommend
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).packageId).append("||")//package_id
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).md5Code).append("||")//md5_code
					.append(chainInfo.defGiftPkgIndex).append("||")//gift_index
					.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).isFree() ? "1" : "0").append("||")//
					// is_free
					.append(getSelfOrNull(chainInfo.algorithmName));//algorithm_name
			JsonUtil.put(jsonObject, Integer.toString(j), giftPkgBuffer.toString());
		}
		JsonUtil.put(dataObject, "message", jsonObject.toString());
		JsonUtil.put(dataObject, "activity_message", activityMessage.toString());
		callback.onGiftStoreCallback(buildBaseJson(dataObject));
	}

	/**
	 * 页面关闭，含连推链和捆绑活动的数据上报
	 *
	 * @param tabInfo          数据源
	 * @param scrollLocations  有效的滑动位置
	 * @param action_type      点击事件
	 */
	public void beforeSeenGiftPkgChainOptianl(TabInfo tabInfo, Set<Integer> scrollLocations, String action_type) {
		if (tabInfo == null) {
			return;
		}
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		// A null set of positions ends the call; an empty set still sends an event with message
		// {}.
		if (callback == null || scrollLocations == null) {
			return;
		}

		JSONObject dataObject = new JSONObject();
		JsonUtil.put(dataObject, "event", "gift_package_chain_browse");
		JsonUtil.put(dataObject, "action_type", action_type);

		JSONObject jsonObject = new JSONObject();
		StringBuilder giftPkgBuffer = new StringBuilder(128);
		StringBuilder activityMessage = new StringBuilder(128);
		activityMessage.append("{");
		// Unlike the non-optional browse event, this activity string stops after the filter group,
		// with no trigger or event slots.
		if (tabInfo.windowType == 2) {
			ActivityTabInfo activityInfo = (ActivityTabInfo) tabInfo;
			JsonUtil.put(dataObject, "label_key", getSelfOrNull(activityInfo.label_key));
			activityMessage.append('"')
					.append(tabInfo.windowId).append("||")
					.append(tabInfo.windowKey).append("||")
					.append(activityInfo.activityId).append("||")
					.append(activityInfo.activityType).append("||")
					.append(TextUtils.isEmpty(tabInfo.filterId) ? "Null" : tabInfo.filterId).append("||")
					.append(TextUtils.isEmpty(tabInfo.filterGroup) ? "Null" : tabInfo.filterGroup)
					.append('"');
		}
		activityMessage.append("}");

		// Only the tab's plain chains are read; neither growth-fund nor task chains are
		// considered, and the list must be non-null.
		List<GiftPkgChainInfo> dataList =  tabInfo.giftPkgChainInfos;
		int listSize = dataList.size();

		// The set is copied into a list so it can be indexed. Order follows the set's iteration,
		// which does not change the result because each entry is keyed by its data index.
		// Positions at or beyond the list size are skipped, e.g. positions 1 and 7 on a five-chain
		// list report only key 1.
		ArrayList<Integer> list = new ArrayList<>(scrollLocations);
		for (int j = 0; j < scrollLocations.size(); j++) {
			int dataIndex = list.get(j);
			if (dataIndex < listSize) {
				GiftPkgChainInfo chainInfo = dataList.get(dataIndex);
				giftPkgBuffer.setLength(0);
				if (listIsEmpty(chainInfo.giftPkgInfos)) {
					continue;
				}
				//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||gift_index||is_free||==rid
				// ||algorithm_name
				giftPkgBuffer
						.append(tabInfo.windowId).append("||")//window_id
						.append(tabInfo.windowKey).append("||")//window_key
						.append(chainInfo.groupId).append("||")//group_id
						.append(chainInfo.isRecommend).append("||")//is_recommend
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).packageId).append("||")//package_id
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).md5Code).append("||")//md5_code
						.append(chainInfo.defGiftPkgIndex).append("||")//gift_index
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).isFree() ? "1" : "0").append("||")//
						// is_free
						.append(getSelfOrNull(chainInfo.algorithmName));//algorithm_name
				JsonUtil.put(jsonObject, Integer.toString(dataIndex), giftPkgBuffer.toString());
			}
		}
		JsonUtil.put(dataObject, "message", jsonObject.toString());
		JsonUtil.put(dataObject, "activity_message", activityMessage.toString());
		callback.onGiftStoreCallback(buildBaseJson(dataObject));
	}

	public void beforeSeenActivityTasks(TabInfo tabInfo, Set<Integer> seenIndex, String action_type) {
		// Only activity tabs (windowType 2) are reported; a null tab or any other tab returns at
		// once.
		if (tabInfo == null || tabInfo.windowType != 2) {
			return;
		}

		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();

		if (callback == null || seenIndex == null) {
			return;
		}

		JSONObject dataObject = new JSONObject();
		JsonUtil.put(dataObject, "event", "gift_package_chain_browse");
		JsonUtil.put(dataObject, "action_type", action_type);

		JSONObject jsonObject = new JSONObject();
		StringBuilder giftPkgBuffer = new StringBuilder(128);
		StringBuilder activityMessage = new StringBuilder(128);

		activityMessage.append('{').append('"');
		activityMessage.append(tabInfo.windowId).append("||")
				.append(tabInfo.windowKey).append("||")
				.append(((ActivityTabInfo) tabInfo).activityId).append("||")
				.append(((ActivityTabInfo) tabInfo).activityType).append("||")
				.append(TextUtils.isEmpty(tabInfo.filterId) ? "Null" : tabInfo.filterId).append("||")
				.append(TextUtils.isEmpty(tabInfo.filterGroup) ? "Null" : tabInfo.filterGroup).append("||")
				.append(BiUtil.NULL).append("__").append(BiUtil.NULL).append("__")//trigger_bi || event_type1__event_id1__event_value1
				.append(BiUtil.NULL).append("_").append(BiUtil.NULL)//Event ID0 || Event value0
				.append('"').append('}');
		JsonUtil.put(dataObject, "label_key", getSelfOrNull(((ActivityTabInfo) tabInfo).label_key));

		// Task chains are used unless the tab has growth-fund chains, in which case
		// getGrowthFundInfo() supplies the list.
		List<GiftPkgChainInfo> dataList = tabInfo.growthFundPkgChainInfos.isEmpty() ?
				((ActivityTabInfo) tabInfo).getTaskChainInfo() : ((ActivityTabInfo) tabInfo).getGrowthFundInfo();
		int listSize = dataList.size();

		// Same position handling as the optional browse event: copied from the set, out-of-range
		// positions skipped, keys are the data indices.
		ArrayList<Integer> list = new ArrayList<>(seenIndex);
		for (int j = 0; j < seenIndex.size(); j++) {
			int dataIndex = list.get(j);
			if (dataIndex < listSize) {
				GiftPkgChainInfo chainInfo = dataList.get(dataIndex);
				giftPkgBuffer.setLength(0);
				if (listIsEmpty(chainInfo.giftPkgInfos)) {
					continue;
				}
				//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||gift_index||is_free||==rid
				// ||algorithm_name
				giftPkgBuffer
						.append(tabInfo.windowId).append("||")//window_id
						.append(tabInfo.windowKey).append("||")//window_key
						.append(chainInfo.groupId).append("||")//group_id
						.append(chainInfo.isRecommend).append("||")//is_recommend
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).packageId).append("||")//package_id
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).md5Code).append("||")//md5_code
						.append(chainInfo.defGiftPkgIndex).append("||")//gift_index
						.append(chainInfo.giftPkgInfos.get(chainInfo.defGiftPkgIndex).isFree() ? "1" : "0").append("||")//
						// is_free
						.append(getSelfOrNull(chainInfo.algorithmName));//algorithm_name
				JsonUtil.put(jsonObject, Integer.toString(dataIndex), giftPkgBuffer.toString());
			}
		}
		JsonUtil.put(dataObject, "message", jsonObject.toString());
		JsonUtil.put(dataObject, "activity_message", activityMessage.toString());
		callback.onGiftStoreCallback(buildBaseJson(dataObject));
	}


	/**
	 * 点击查看道具
	 *
	 * @param activityTabInfo 活动模板
	 * @param chainIndex      礼包链位置
	 * @param action_type     点击事件
	 */
	public void clickLookProps(ActivityTabInfo activityTabInfo, int chainIndex, String action_type) {
		if (activityTabInfo == null) {
			return;
		}
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject dataObject = new JSONObject();
		JsonUtil.put(dataObject, "event", "look_props");
		JsonUtil.put(dataObject, "action_type", action_type);
		JSONObject jsonObject = new JSONObject();
		//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||gift_index||
		// is_free||==rid ||algorithm_name
		StringBuilder giftPkgBuffer = new StringBuilder(128);
		// chainIndex indexes the tab's plain chain list (not the task chains) and must be in
		// range. The chain must have a package at defGiftPkgIndex, since nothing is checked here.
		GiftPkgChainInfo giftPkgChainInfo = activityTabInfo.giftPkgChainInfos.get(chainIndex);
		giftPkgBuffer.append(activityTabInfo.windowId).append("||")
				.append(activityTabInfo.windowKey).append("||")
				.append(giftPkgChainInfo.groupId).append("||")
				.append(giftPkgChainInfo.isRecommend).append("||")
				.append(giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.defGiftPkgIndex).packageId).append("||")
				.append(giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.defGiftPkgIndex).md5Code).append("||")
				.append(giftPkgChainInfo.defGiftPkgIndex).append("||")
				.append(giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.defGiftPkgIndex).isFree() ? "1" : "0").append("||")
				.append(getSelfOrNull(giftPkgChainInfo.algorithmName));

		JsonUtil.put(jsonObject, Integer.toString(chainIndex), giftPkgBuffer.toString());

		// The buffer is reused for activity_message, which has braces but no quotes and no trigger
		// slots.
		giftPkgBuffer.setLength(0);
		giftPkgBuffer.append('{')
				.append(activityTabInfo.windowId).append("||")
				.append(activityTabInfo.windowKey).append("||")
				.append(activityTabInfo.activityId).append("||")
				.append(activityTabInfo.activityType).append("||")
				.append(TextUtils.isEmpty(activityTabInfo.filterId) ? "Null" : activityTabInfo.filterId).append("||")
				.append(TextUtils.isEmpty(activityTabInfo.filterGroup) ? "Null" : activityTabInfo.filterGroup)
				.append('}');
		JsonUtil.put(dataObject, "activity_message", giftPkgBuffer.toString());
		JsonUtil.put(dataObject, "message", jsonObject.toString());
		callback.onGiftStoreCallback(buildBaseJson(dataObject));
	}

	/**
	 * 界面关闭时，尝试上报当前展示的数据
	 *
	 * @param tabInfo    标签模板
	 * @param startIndex 开始的位置
	 * @param endIndex   结束的位置
	 * @param action_type   点击事件
	 */
	public void currentShowGiftPkgChain(TabInfo tabInfo, int startIndex, int endIndex, String action_type) {
		// Rejects null tabs and any negative or reversed range; startIndex equal to endIndex
		// reports one chain.
		if (tabInfo == null || startIndex < 0 || endIndex < 0 || startIndex > endIndex) {
			return;
		}
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject dataObject = new JSONObject();
		JsonUtil.put(dataObject, "event", "show_on_close");
		JsonUtil.put(dataObject, "action_type", action_type);
		JSONObject jsonObject = new JSONObject();

		StringBuilder giftPkgBuffer = new StringBuilder(128);

		List<GiftPkgChainInfo> chainInfos = tabInfo.giftPkgChainInfos;
		List<GiftPkgChainInfo> activityList = new ArrayList<>();
		// The fallback tests instanceof rather than windowType, so any ActivityTabInfo falls back
		// to its task chains.
		if (tabInfo instanceof ActivityTabInfo) {
			activityList = ((ActivityTabInfo) tabInfo).getTaskChainInfo();
		}
		if (listIsEmpty(chainInfos)) {
			chainInfos = activityList;
		}
		// endIndex must be a valid position in the reported chain list, or nothing is reported.
		if (chainInfos.size() <= endIndex) {
			return;
		}

		// Both ends are inclusive. Example: start 2 and end 4 on five chains report keys 2, 3 and
		// 4; on four chains the size check above returns first.
		for (int i = startIndex; i <= endIndex; i++) {
			// curGiftPkgIndex, not defGiftPkgIndex, picks the package, so the report reflects the
			// package currently displayed in each chain.
			GiftPkgChainInfo chainInfo = chainInfos.get(i);
			giftPkgBuffer.setLength(0);
			if (listIsEmpty(chainInfo.giftPkgInfos)) {
				continue;
			}
			//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||gift_index||
			// is_free||==rid ||algorithm_name
			giftPkgBuffer
					.append(tabInfo.windowId).append("||")//window_id
					.append(tabInfo.windowKey).append("||")//window_key
					.append(chainInfo.groupId).append("||")//group_id
					.append(chainInfo.isRecommend).append("||")//is_recommend
					.append(chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex).packageId).append("||")//package_id
					.append(chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex).md5Code).append("||")//md5_code
					.append(chainInfo.curGiftPkgIndex).append("||")//gift_index
					.append(chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex).isFree() ? "1" : "0")
					.append("||")//is_free
					.append(getSelfOrNull(chainInfo.algorithmName));//algorithm_name

			JsonUtil.put(jsonObject, Integer.toString(i), giftPkgBuffer.toString());
		}

		// The buffer is reused for activity_message: "{}" for other tabs, or the unquoted activity
		// fields inside braces for activity tabs.
		giftPkgBuffer.setLength(0);
		giftPkgBuffer.append('{');
		if (tabInfo.windowType == 2) {
			ActivityTabInfo activityInfo = (ActivityTabInfo) tabInfo;
			JsonUtil.put(dataObject, "label_key", getSelfOrNull(activityInfo.label_key));
			giftPkgBuffer.append(tabInfo.windowId).append("||")
					.append(tabInfo.windowKey).append("||")
					.append(activityInfo.activityId).append("||")
					.append(activityInfo.activityType).append("||")
					.append(TextUtils.isEmpty(tabInfo.filterId) ? "Null" : tabInfo.filterId).append("||")
					.append(TextUtils.isEmpty(tabInfo.filterGroup) ? "Null" : tabInfo.filterGroup);
		}
		giftPkgBuffer.append('}');
		JsonUtil.put(dataObject, "message", jsonObject.toString());
		JsonUtil.put(dataObject, "activity_message", giftPkgBuffer.toString());

		callback.onGiftStoreCallback(buildBaseJson(dataObject));
	}

	/**
	 * 关闭触发器展示的商店
	 *
	 * @param triggerInfo 触发器
	 */
	public void closeTriggerWindow(TriggerInfo triggerInfo) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		// Same index lookup as openTriggerWindow: the trigger's position in the configured list,
		// or 0 when absent.
		List<TriggerInfo> list = KGGiftStore.get().getConfig().triggerInfos;
		int indexer = 0;
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).trigger_id.equals(String.valueOf(triggerInfo.trigger_id))) {
					indexer = i;
					break;
				}
			}
		}
		GiftPkgChainInfo giftPkgChainInfo = triggerInfo.chainInfo;
		GiftPkgInfo _giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(0);

		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "action_type", "popup");
		// The payload matches openTriggerWindow's and differs only in the show_on_close event
		// name.
		JsonUtil.put(ret, "event", "show_on_close");
		StringBuilder activityMessage = new StringBuilder(1024);
		String BI = BiUtil.NULL + "||" + BiUtil.NULL + "||" + BiUtil.NULL + "||" + BiUtil.NULL + "||" + BiUtil.NULL +
				"||" +
				triggerInfo.event_type + "__"
				+ triggerInfo.event_id + "__"
				+ triggerInfo.event_value;
		activityMessage.append(BI);
		JsonUtil.put(ret, "message",
				"{\"" + indexer + "\":" + "null||" + giftPkgChainInfo.groupId + "||" + giftPkgChainInfo.isRecommend
						+ "||" +
						_giftPkgInfo.packageId + "||" + _giftPkgInfo.md5Code + "||null||" + (_giftPkgInfo.isFree() ?
						"0" : "1") +
						"||null||}");
		JsonUtil.put(ret, "activity_message", activityMessage.toString());

		callback.onGiftStoreCallback(buildBaseJson(ret));
	}


	/**
	 * 支付结束，支付结果的点击事件
	 *
	 * @param payParams   支付参数
	 * @param action_type 点击事件
	 */
	public void payResultClick(PayParams payParams, String action_type) {
		// A null PayParams is ignored; its giftPkgInfo() must still be non-null.
		if (payParams == null) {
			return;
		}

		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}

		JSONObject dataObject = new JSONObject();
		JsonUtil.put(dataObject, "event", "pay_result_click");
		JsonUtil.put(dataObject, "action_type", action_type);
		JSONObject jsonObject = new JSONObject();
		//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||
		// gift_index||is_free||==rid ||algorithm_name
		StringBuilder messageString = new StringBuilder(128);
		// The recommend flag is turned into text before getSelfOrNull, so it is never replaced;
		// the md5 and gift index are written as is.
		messageString.append(getSelfOrNull(payParams.windowId())).append("||")
				.append(getSelfOrNull(payParams.windowKey())).append("||")
				.append(getSelfOrNull(payParams.chainGroupId())).append("||")
				.append(getSelfOrNull(payParams.chainIsRecommend() + "")).append("||")
				.append(getSelfOrNull(payParams.giftPkgInfo().packageId)).append("||")
				.append(payParams.giftPkgInfo().md5Code).append("||")
				.append(payParams.giftPkgIndex()).append("||")
				.append(payParams.giftPkgInfo().isFree() ? "1" : "0").append("||")
				.append(getSelfOrNull(payParams.chainAlgorithmName()));
		JsonUtil.put(jsonObject, Integer.toString(payParams.chainIndex()), messageString.toString());
		messageString.setLength(0);
		// Same activity layout as clickPay, ending in null__null__eventId_eventValue inside
		// braces.
		messageString.append("{").append(getSelfOrNull(payParams.windowId())).append("||")
				.append(getSelfOrNull(payParams.windowKey())).append("||")
				.append(getSelfOrNull(payParams.activityId())).append("||")
				.append(getSelfOrNull(payParams.activityType())).append("||")
				.append(getSelfOrNull(payParams.windowFilterId())).append("||")
				.append(getSelfOrNull(payParams.windowFilterGroup())).append("||")
				.append(getSelfOrNull(payParams.triggerBI())).append("||")
				.append(BiUtil.NULL).append("__").append(BiUtil.NULL).append("__")
				.append(getSelfOrNull(payParams.chainEventId())).append("_").append(getSelfOrNull(payParams.chainEventValue())).append('}');

		// label_key comes from PayParams, with empty values written as "null".
		JsonUtil.put(dataObject, "label_key", getSelfOrNull(payParams.labelKey()));
		JsonUtil.put(dataObject, "activity_message", messageString.toString());
		JsonUtil.put(dataObject, "message", jsonObject.toString());
		JsonUtil.put(dataObject, "special", payParams.special);

		callback.onGiftStoreCallback(buildBaseJson(dataObject));

	}

	/**
	 * 返回礼包最新状态
	 *
	 * @param payParams 支付参数
	 * @param status    礼包状态
	 */
	public void checkGiftPkgStatus(PayParams payParams, String status) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}

		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "pay_check");
		// status is passed through unchanged; payParams must be non-null, since it is not checked.
		JsonUtil.put(ret, "status", status);
		JSONObject jsonObject = new JSONObject();

		StringBuilder buffer = new StringBuilder(1024);
		// Only the algorithm name gets the null substitution here. Other fields are appended raw,
		// so a null window id becomes "null" and an empty one stays empty.
		buffer.append(payParams.windowId()).append("||")
				.append(payParams.windowKey()).append("||")
				.append(payParams.chainGroupId()).append("||")
				.append(payParams.chainIsRecommend()).append("||")
				.append(payParams.giftPkgInfo().packageId).append("||")
				.append(payParams.giftPkgInfo().md5Code).append("||")
				.append(payParams.giftPkgIndex()).append("||")
				.append(payParams.giftPkgInfo().isFree() ? "1" : "0").append("||")
				.append(getSelfOrNull(payParams.chainAlgorithmName()));
		JsonUtil.put(jsonObject, Integer.toString(payParams.chainIndex()), buffer.toString());

		buffer.setLength(0);
		// This activity string ends after the trigger BI, without the event slots that clickPay
		// adds.
		buffer.append('{')
				.append(getSelfOrNull(payParams.windowId())).append("||")
				.append(getSelfOrNull(payParams.windowKey())).append("||")
				.append(getSelfOrNull(payParams.activityId())).append("||")
				.append(getSelfOrNull(payParams.activityType())).append("||")
				.append(getSelfOrNull(payParams.windowFilterId())).append("||")
				.append(getSelfOrNull(payParams.windowFilterGroup())).append("||")
				.append(getSelfOrNull(payParams.triggerBI()))
				.append('}');

		JsonUtil.put(ret, "label_key", getSelfOrNull(payParams.labelKey()));
		JsonUtil.put(ret, "message", jsonObject.toString());
		JsonUtil.put(ret, "activity_message", buffer.toString());
		// showtype carries the same actionFrom() value that the click events send as action_type.
		JsonUtil.put(ret, "showtype", payParams.actionFrom());
		JsonUtil.put(ret, "special", payParams.special);
		callback.onGiftStoreCallback(buildBaseJson(ret));
	}

	/**
	 * 点击去付款按钮
	 *
	 * @param activityTabInfo 充值活动窗口
	 * @param action_type     点击事件
	 */
	public void gotoToPay(ActivityTabInfo activityTabInfo, String action_type) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		if (callback == null) {
			return;
		}
		JSONObject dataObject = new JSONObject();
		JsonUtil.put(dataObject, "event", "go_to_pay");
		JSONObject jsonObject = new JSONObject();
		StringBuilder buffer = new StringBuilder(128);

		// activityTabInfo must be non-null. Only its task chains are reported, and each must hold
		// at least one package, since get(0) is read without a check.
		List<GiftPkgChainInfo> infoList = activityTabInfo.getTaskChainInfo();
		for (int j = 0; j < infoList.size(); j++) {
			GiftPkgChainInfo chainInfo = infoList.get(j);
			// Every entry uses the chain's first package and writes gift index 0, whatever the
			// chain's default index is.
			buffer.setLength(0);
			//window_id||window_key||group_id||==rid_group||is_recommend||package_id||==rid||md5_code||
			// gift_index||is_free||==rid ||algorithm_name
			buffer.append(activityTabInfo.windowId).append("||")
					.append(activityTabInfo.windowKey).append("||")
					.append(chainInfo.groupId).append("||")
					.append(chainInfo.isRecommend).append("||")
					.append(chainInfo.giftPkgInfos.get(0).packageId).append("||")
					.append(chainInfo.giftPkgInfos.get(0).md5Code).append("||")
					.append(0).append("||")
					.append(chainInfo.giftPkgInfos.get(0).isFree() ? "1" : "0").append("||")
					.append(getSelfOrNull(chainInfo.algorithmName));

			JsonUtil.put(jsonObject, Integer.toString(j), buffer.toString());
		}

		buffer.setLength(0);
		// activity_message has braces but no quotes and uses getSelfOrNull, so empty filters read
		// "null" here.
		buffer.append("{").append(activityTabInfo.windowId).append("||")
				.append(activityTabInfo.windowKey).append("||")
				.append(activityTabInfo.activityId).append("||")
				.append(activityTabInfo.activityType).append("||")
				.append(getSelfOrNull(activityTabInfo.filterId)).append("||")
				.append(getSelfOrNull(activityTabInfo.filterGroup)).append('}');
		JsonUtil.put(dataObject, "message", jsonObject.toString());
		JsonUtil.put(dataObject, "activity_message", buffer.toString());
		JsonUtil.put(dataObject, "label_key", getSelfOrNull(activityTabInfo.label_key));
		JsonUtil.put(dataObject, "action_type", action_type);

		callback.onGiftStoreCallback(buildBaseJson(dataObject));
	}

	/**
	 * 初始化失败反馈
	 *
	 * @param errorCode    错误码
	 * @param errorMessage 错误信息
	 */
	public void giftStoreInitFail(int errorCode, String errorMessage) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		// Built with its own wrapper instead of buildBaseJson: data is typed giftstoreInitFail and
		// carries no track key, so this event never reads the config.
		JSONObject data = new JSONObject();
		JsonUtil.put(data, "type", "giftstoreInitFail");
		JsonUtil.put(data, "error_code", errorCode);
		JsonUtil.put(data, "error_message", errorMessage);

		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "code", 0);
		JsonUtil.put(ret, "message", "ok");
		JsonUtil.put(ret, "data", data);
		// The payload is built even without a callback and is then discarded.
		if (callback != null) {
			callback.onGiftStoreCallback(ret);
		}
	}

	/**
	 * 点击宝箱按钮上报
	 *
	 * @param window_id  当前活动的窗口ID
	 * @param step       当前点击的step
	 * @param pkgId      当前点击的pkg
	 * @param track_key  track_key
	 * @param pkg        当前领取的礼包
	 */
	public void getTreasureBox(String window_id, String step, String pkgId, String track_key, GiftPkgInfo pkg) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		// Unlike the store events, the payload is built before the callback check, and every field
		// except the track key comes from the arguments.
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "cumulative_get_treasure_box");
		JsonUtil.put(ret, "action", "reward_click");
		JsonUtil.put(ret, "window_id", window_id);
		JsonUtil.put(ret, "step", step);
		JsonUtil.put(ret, "package_id", pkgId);
		JsonUtil.put(ret, "track_key", track_key);
		JSONObject rewardJson = new JSONObject();
		// reward maps each item id to its count; a null package or item list gives "{}". The
		// object is stored as its string form, not nested.
		if (pkg != null && pkg.giftPkgItemInfos != null) {
			List<GiftPkgItemInfo> itemList = pkg.giftPkgItemInfos;
			for (int i = 0; i < itemList.size(); i++) {
				JsonUtil.put(rewardJson, itemList.get(i).itemId, itemList.get(i).nums);
			}
		}
		JsonUtil.put(ret, "reward", rewardJson.toString());
		if (callback != null) {
			callback.onGiftStoreCallback(buildBaseJson(ret));
		}
	}

	/**
	 * Reports a cumulative_page_change choose event carrying the given group id and track key,
	 * built before the callback check and sent only when a callback is registered.
	 */
	public void cumulativePageChange(String group_id, String track_key) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "cumulative_page_change");
		JsonUtil.put(ret, "action", "choose");
		JsonUtil.put(ret, "group_id", group_id);
		JsonUtil.put(ret, "track_key", track_key);
		if (callback != null) {
			callback.onGiftStoreCallback(buildBaseJson(ret));
		}
	}


	/**
	 * 抽卡类活动计算暴击概率上报
	 *
	 * @param activityTabInfo 抽卡类全局数据
	 * @param taskInfo        当前点击的crit任务
	 * @param tasks           所有抽卡类任务
	 */
	public void taskCardCrit(ActivityTabInfo activityTabInfo, TaskInfo taskInfo, List<TaskInfo> tasks) {
		// Any exception in the block, such as a null task list or an activity without chains or
		// packages, is caught and the event is dropped without a trace.
		try {
			OnGiftStoreCallback callback = KGGiftStore
					.get()
					.getCallback();
			// taskCrit is the clicked task's probability, counted only if that task has status 2,
			// else 0. allCrit starts at 1 and adds the probability of every status 2 task.
			// Example: status 2 tasks at 0.2 (clicked) and 0.3 give task_crit 0.2 and all_crit
			// 1.5.
			BigDecimal taskCrit = new BigDecimal(0);
			BigDecimal allCrit = new BigDecimal(1);
			for (TaskInfo task : tasks) {
				if (task.status == 2) {
					allCrit = allCrit.add(task.probability_val);
					if (taskInfo.activity_task_id.equals(task.activity_task_id)) {
						taskCrit = task.probability_val;
					}
				}
			}

			JSONObject ret = new JSONObject();
			JsonUtil.put(ret, "dataform", "SDK");
			JsonUtil.put(ret, "action", "golden_crit");
			JsonUtil.put(ret, "position", "click_crit");
			JsonUtil.put(ret, "task_group", taskInfo.activity_id);
			JsonUtil.put(ret, "task_id", taskInfo.activity_task_id);
			JsonUtil.put(ret, "activity_type", activityTabInfo.rewardType);
			JsonUtil.put(ret, "task_crit", taskCrit.doubleValue());
			JsonUtil.put(ret, "all_crit", allCrit.doubleValue());
			// Rewards come from the first package of the tab's first chain.
			GiftPkgInfo giftPkgInfo = activityTabInfo.giftPkgChainInfos.get(0).giftPkgInfos.get(0);
			List<GiftPkgItemInfo> pkgItemInfos = giftPkgInfo.giftPkgItemInfos;
			// For non-gold rewards each item count is scaled by allCrit and formatted by
			// BigDecimalUtil.toUpLongString, e.g. 10 items at all_crit 1.5 give 15 before
			// formatting; items with an empty id are skipped. For gold, only the package's gold
			// amount is scaled, under goldNum.
			if (!"gold".equals(activityTabInfo.rewardType)) {
				JSONObject packageCrit = new JSONObject();
				if (pkgItemInfos != null) {
					for (GiftPkgItemInfo itemInfo : pkgItemInfos) {
						if (!TextUtils.isEmpty(itemInfo.itemId)) {
							String value = BigDecimalUtil.toUpLongString(allCrit.multiply(new BigDecimal(itemInfo.nums)));
							JsonUtil.put(packageCrit, itemInfo.itemId, value);
						}
					}
				}
				JsonUtil.put(ret, "package_crit", packageCrit);
			} else {
				String value = BigDecimalUtil.toUpLongString(allCrit.multiply(new BigDecimal(giftPkgInfo.gold)));
				JSONObject goldJson = new JSONObject();
				JsonUtil.put(goldJson, "goldNum", value);
				JsonUtil.put(ret, "package_crit", goldJson);
			}
			if (callback != null) {
				// Goes out through buildBI2BaseJson, so the data is typed bi_2.
				callback.onGiftStoreCallback(buildBI2BaseJson(ret));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 神秘商店折扣神秘卡翻牌打开上报
	 *
	 * @param cardLoc      卡牌翻牌位置从 0 开始数
	 * @param discount     归属的折扣类型
	 * @param window_id    窗口 id
	 * @param success      是否成功
	 */
	public void openMysteryDiscount(int cardLoc, int discount, String window_id, boolean success) {
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "event", "magic_shop");
		JsonUtil.put(ret, "action", "card_open");
		JsonUtil.put(ret, "card_loc", cardLoc);
		// A discount of 0 is sent as an empty string; any other value is sent as the number, e.g.
		// 30.
		JsonUtil.put(ret, "discount", discount == 0 ? "" : discount);
		JsonUtil.put(ret, "window_id", window_id);
		JsonUtil.put(ret, "is_succ", success);
		if (callback != null) {
			callback.onGiftStoreCallback(buildBI2BaseJson(ret));
		}
	}

	/**
	 * 商店页面点击礼包上报
	 *
	 * @param tabInfo    标签模板
	 * @param chainIndex 礼包链位置
	 */
	public void homePageClickChain(TabInfo tabInfo, int chainIndex) {
		// The chain and its current package are read before the callback check, so an out-of-range
		// chainIndex or curGiftPkgIndex throws even when no callback is set. Only the tab's plain
		// chain list is indexed.
		GiftPkgChainInfo chainInfo = tabInfo.giftPkgChainInfos.get(chainIndex);
		GiftPkgInfo pkg = chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex);
		OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "action", "iap_list_click");
		JsonUtil.put(ret, "window_id_show", tabInfo.windowId);
		JsonUtil.put(ret, "rid", pkg.packageId);
		JsonUtil.put(ret, "rid_group", chainInfo.groupId);
		if (callback != null) {
			callback.onGiftStoreCallback(buildBI2BaseJson(ret));
		}
	}

	/**
	 * Wraps the event as code 0, message "ok" and data, then stamps data with type "bi" and the
	 * configured BI track key, so getConfig() must return non-null whenever an event is sent.
	 */
	private JSONObject buildBaseJson(JSONObject data) {
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "code", 0);
		JsonUtil.put(ret, "message", "ok");
		JsonUtil.put(ret, "data", data);
		JsonUtil.put(data, "type", "bi");
		JsonUtil.put(data, "track_key", KGGiftStore.get().getConfig().getBiTrackKey());
		return ret;
	}

	/**
	 * Same as buildBaseJson except that data is typed "bi_2"; the crit, mystery-card and
	 * list-click events use it.
	 */
	private JSONObject buildBI2BaseJson(JSONObject data) {
		JSONObject ret = new JSONObject();
		JsonUtil.put(ret, "code", 0);
		JsonUtil.put(ret, "message", "ok");
		JsonUtil.put(ret, "data", data);
		JsonUtil.put(data, "type", "bi_2");
		JsonUtil.put(data, "track_key", KGGiftStore.get().getConfig().getBiTrackKey());
		return ret;
	}

	/**
	 * null and "" both become the literal "null"; every other string, including whitespace, passes
	 * through.
	 */
	private String getSelfOrNull(String in) {
		return TextUtils.isEmpty(in) ? BiUtil.NULL : in;
	}

	/**
	 * Treats null like an empty list so callers can test chain and package lists without a
	 * separate null check.
	 */
	private boolean listIsEmpty(List<?> list) {
		return (list == null || list.size() == 0);
	}

	/**
	 * Source-retained marker with no elements; it is discarded at compile time, and nothing in
	 * this class reads it.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ActionFrom {
	}

	// request_init    请求初始化
	public void requestInit(String actionType, String trackKey, boolean status,
							String reason) {
		// This event and the next two bypass the callback and the base wrapper: the flat object
		// goes straight to BiHelper.sendBi under event cms_mall, with mall_event naming the
		// sub-event and the caller supplying the track key.
		JSONObject data = new JSONObject();
		JsonUtil.put(data, "event", "cms_mall");
		JsonUtil.put(data, "mall_event", "request_data");
		JsonUtil.put(data, "action_type", actionType);
		JsonUtil.put(data, "track_key", trackKey);
		JsonUtil.put(data, "status", status ? "success" : "failed");
		JsonUtil.put(data, "reason", reason);
		BiHelper.sendBi(data);
	}

	// entry    入口
	public void entry(String trackKey, boolean status, boolean hasDot, boolean popUp) {
		JSONObject data = new JSONObject();
		JsonUtil.put(data, "event", "cms_mall");
		JsonUtil.put(data, "mall_event", "entry");
		JsonUtil.put(data, "track_key", trackKey);
		// Booleans become text: status is on or off, while dot and popup are 1 or 0.
		JsonUtil.put(data, "status", status ? "on" : "off");
		JsonUtil.put(data, "dot", hasDot ? "1" : "0");
		JsonUtil.put(data, "popup", popUp ? "1" : "0");
		BiHelper.sendBi(data);
	}

	// product_check   订单状态查询
	public void productCheck(String windowId, String activityId, String groupId, String packageId, String reason,
							 String response, String trackKey, boolean success) {
		JSONObject data = new JSONObject();
		JsonUtil.put(data, "event", "cms_mall");
		// Order checks reuse mall_event request_data and are told apart from requestInit by
		// action_type product_check.
		JsonUtil.put(data, "mall_event", "request_data");
		JsonUtil.put(data, "action_type", "product_check");
		JsonUtil.put(data, "track_key", trackKey);
		JsonUtil.put(data, "window_id", windowId);
		JsonUtil.put(data, "activity_id", activityId);
		JsonUtil.put(data, "group_id", groupId);
		JsonUtil.put(data, "package_id", packageId);
		JsonUtil.put(data, "status", success ? "success" : "failed");
		JsonUtil.put(data, "reason", reason);
		JsonUtil.put(data, "response", response);
		BiHelper.sendBi(data);
	}

}
