package com.elmetia.sns;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.elmetia.i.page.PopupMenuHelper.MenuParams;
import com.elmetia.page.BasePage;
import com.elmetia.stats.Analytics;

import java.util.List;

/**
 * Sharing through the system's share sheet (an ACTION_SEND of the text, title and link): the apps
 * that can take it, and the share itself. Once the sheet is handed the message, the message's
 * handler hears 70000.
 */
public class KTSNSUtils {
	static Intent sendIntent() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain");
	}

	/** The apps that can share text, or null when there are none. */
	public static List<ResolveInfo> getAvailableSns(Context context) {
		List<ResolveInfo> l = context.getPackageManager().queryIntentActivities(sendIntent(), 0);
		return l == null || l.isEmpty() ? null : l;
	}

	public static List<ResolveInfo> getSharePlatforms(Context context) {
		return getAvailableSns(context);
	}

	public static List<ResolveInfo> getAvailablePlatforms(Context context) {
		return getAvailableSns(context);
	}

	/** Shares the message (from the page, the menu anchored as the params say). */
	public static void share(BasePage page, Context context, SnsMessage msg, MenuParams params) {
		StringBuilder text = new StringBuilder();
		for (String s : new String[] { msg.title, msg.text, msg.link }) {
			if (!TextUtils.isEmpty(s)) text.append(text.length() > 0 ? "\n" : "").append(s);
		}
		Intent send = sendIntent().putExtra(Intent.EXTRA_TEXT, text.toString());
		if (!TextUtils.isEmpty(msg.title)) send.putExtra(Intent.EXTRA_SUBJECT, msg.title);
		Intent chooser = Intent.createChooser(send, msg.title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
		if (!TextUtils.isEmpty(msg.successEvent)) Analytics.logEvent(context, msg.successEvent, null);
		if (msg.handler != null) msg.handler.sendEmptyMessage(70000);
	}

	public static void showShareMenu(BasePage page, Context context, SnsMessage msg, MenuParams params) {
		share(page, context, msg, params);
	}
}
