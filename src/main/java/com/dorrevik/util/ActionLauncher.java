/*
 * Static helpers that build a URL through UrlBuilder and pass it to the host's openUrl twice, as
 * the last two arguments. The title is empty except for the lottery, which uses name. Each helper
 * does nothing without a listener.
 */
package com.dorrevik.util;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.data.to.VipInfoTO;
import com.dorrevik.fragment.BaseFragment;

/** The account centre's pages behind the avatar, the tasks entry, an ad's game and the lottery. */
public class ActionLauncher {

    public static void openUserInfo(Context context, BaseFragment.HostListener listener, VipInfoTO vipInfo) {
        // openUserInfo and openTasks need a stored user for the account number and token in the
        // URL. Without one, or without a listener, nothing opens.
        UserTO user = Util.getUserTO(context);
        if (listener != null && user != null) {
            String url = UrlBuilder.getUserInfoUrl(context, user.getAccountNo(), user.getToken());
            listener.openUrl("", url, url);
        }
    }

    public static void openTasks(Context context, BaseFragment.HostListener listener) {
        UserTO user = Util.getUserTO(context);
        if (listener != null && user != null) {
            String url = UrlBuilder.getTasksUrl(context, user.getAccountNo(), user.getToken());
            listener.openUrl("", url, url);
        }
    }

    public static void openGame(Context context, BaseFragment.HostListener listener, long gameId, long adId) {
        // The GAME event is logged with the ad id before the listener check, so it is recorded
        // even when no page opens.
        EventTracker.onEventValue(context, "GAME", String.valueOf(adId));
        if (listener != null) {
            String url = UrlBuilder.getGameUrl(context, gameId);
            listener.openUrl("", url, url);
        }
    }

    public static void startLottery(Context context, BaseFragment.HostListener listener, long lotteryId,
            String name, String icon, String url, int from, String desc) {
        // A null or empty url opens nothing. Otherwise the same url fills both URL arguments and
        // name becomes the page title.
        if (listener != null && !TextUtils.isEmpty(url)) {
            listener.openUrl(name, url, url);
        }
    }
}
