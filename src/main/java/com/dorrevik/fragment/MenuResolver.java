/*
 * Caches each user's VIP info in shared preferences as Gson JSON. The key is a fixed prefix plus
 * the uid, and getVipInfo reads the same key back.
 */
package com.dorrevik.fragment;

import android.content.Context;

import com.dorrevik.data.to.UserTO;
import com.dorrevik.data.to.VipInfoTO;
import com.dorrevik.util.Util;
import com.google.gson.Gson;

/**
 * 账号中心的 VIP 信息缓存：每个用户最近一次从服务器取到的 VipInfoTO，存为 JSON
 */
final class MenuResolver {
	private static final String KEY_PREFIX = "dj_vip_info_";

	private MenuResolver() {
	}

	/** The VIP info last saved for this user, or null. */
	static VipInfoTO getVipInfo(Context context, UserTO user) {
		return (VipInfoTO) Util.getObject(context, KEY_PREFIX + user.getUid(), VipInfoTO.class);
	}

	/**
	 * Overwrites any earlier entry for the same uid; for example, uid 42 writes the key
	 * dj_vip_info_42.
	 */
	static void saveVipInfo(Context context, UserTO user, VipInfoTO vipInfo) {
		Util.sharedPreferencesSave(KEY_PREFIX + user.getUid(), new Gson().toJson(vipInfo), context);
	}
}
