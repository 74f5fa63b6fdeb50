/*
 * Keeps SDK state in one private preferences file, with plain values stored directly and objects,
 * the signed-in user among them, stored as Gson JSON. getUserTO, saveUser, cleanUserTO and
 * isLogined all work on one entry, and showTokenError clears it when a server message mentions a
 * token. The other methods are standalone helpers for screen units, input checks, tap filtering,
 * links, toasts and dialogs.
 */
package com.dorrevik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.data.to.AdvTO;
import com.dorrevik.data.to.AnnouncementListTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

/** The SDK's shared helpers: preferences, the signed-in user, network state, toasts and links. */
public class Util {

    private static final String PREFS = "dorrevik_sdk";
    /**
     * All user reads and writes go through this one key, so saveUser replaces any earlier user.
     */
    private static final String KEY_USER = "dj_current_user";
    private static final Gson GSON = new Gson();
    /**
     * Shared by every caller of isFastDoubleClick; since it starts at 0, the first call never
     * counts as fast.
     */
    private static long lastClickTime;

    /**
     * Every helper below reads or writes this same file; MODE_PRIVATE keeps it to the host app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is cast to 5.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getInt(Context context, int dp) {
        return dip2px(context, dp);
    }

    public static String getFromSharedPreferences(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static String getFromSharedPreferences(String key, Context context, String def) {
        return prefs(context).getString(key, def);
    }

    public static int getFromSharedPreferences(String key, Context context, int def) {
        return prefs(context).getInt(key, def);
    }

    public static long getFromSharedPreferences(String key, Context context, long def) {
        return prefs(context).getLong(key, def);
    }

    /**
     * The boolean overloads put context before key, unlike the others; a call with the key first
     * does not compile.
     */
    public static boolean getFromSharedPreferences(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    /**
     * apply updates the in-memory values at once and writes the file in the background, so a read
     * right after sees the new value.
     */
    public static void sharedPreferencesSave(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void sharedPreferencesSave(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void sharedPreferencesSave(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void sharedPreferencesSave(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Reads a value that was saved as JSON under key; null when absent. */
    public static Object getObject(Context context, String key, Type type) {
        // Gson builds the instance from type; an entry that is not valid JSON for it makes
        // fromJson throw.
        String json = prefs(context).getString(key, null);
        return json == null ? null : GSON.fromJson(json, type);
    }

    /** The signed-in user, or null. */
    public static UserTO getUserTO(Context context) {
        String json = prefs(context).getString(KEY_USER, null);
        return json == null ? null : GSON.fromJson(json, UserTO.class);
    }

    public static void saveUser(Context context, UserTO user) {
        prefs(context).edit().putString(KEY_USER, GSON.toJson(user)).apply();
    }

    public static void cleanUserTO(Context context) {
        prefs(context).edit().remove(KEY_USER).apply();
    }

    public static boolean isLogined(Context context) {
        // A saved user whose token is null or empty counts as not logged in.
        UserTO user = getUserTO(context);
        return user != null && !TextUtils.isEmpty(user.getToken());
    }

    public static boolean checkNet(Context context) {
        // Delegates to NetworkUtil; hasConnectedNetwork runs the same check under a second name.
        return NetworkUtil.isConnected(context);
    }

    public static boolean hasConnectedNetwork(Context context) {
        return checkNet(context);
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isPhone(String text) {
        // Exactly 11 digits with a leading 1: 12345678901 passes, while 1234567890 and 22345678901
        // fail; Pattern.matches needs the whole string to match.
        return text != null && Pattern.matches("1\\d{10}", text);
    }

    public static boolean isEmail(String text) {
        return text != null && Pattern.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", text);
    }

    /** True for a second tap within half a second of the last one. */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // lastClickTime moves even on a fast tap, so taps at 0, 400 and 800 ms make both later
        // taps fast; synchronized keeps the read and the write together.
        boolean fast = now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app to handle the link, the URL is shown in a toast instead.
            showToast(activity, url);
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Shows the ad saved for the trigger point (1: before the log-in panel) in a dialog; callback
     * gets 2000 once it is closed, at once when there is none.
     */
    public static void showAdv(Activity activity, int triggerPoint, final CallbackListener callback) {
        AdvTO ad = DatabaseUtil.getInstance(activity).getAdByTriggerPoint(triggerPoint);
        if (ad == null) {
            callback.callback(CallbackListener.SUCCESS, "");
            return;
        }
        new AlertDialog.Builder(activity).setTitle(ad.getTitle()).setMessage(ad.getUrl())
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(android.content.DialogInterface dialog) {
                        callback.callback(CallbackListener.SUCCESS, "");
                    }
                }).show();
    }

    /** The saved log-in announcements ("dj_login_announcement"), or null. */
    public static AnnouncementListTO getAnnouncement(Context context) {
        // The cast always holds, since getObject parses with AnnouncementListTO.class.
        return (AnnouncementListTO) getObject(context, "dj_login_announcement", AnnouncementListTO.class);
    }

    /**
     * A server message about a token that is no longer valid ends the session: the user is
     * forgotten and told so. False for any other message.
     */
    public static boolean showTokenError(Activity activity, String message) {
        // The match ignores case, so Token and TOKEN also end the session.
        if (activity == null || message == null || !message.toLowerCase().contains("token")) {
            return false;
        }
        // The user is cleared before the alert, so isLogined is already false while the message is
        // on screen.
        cleanUserTO(activity);
        alert(activity, message);
        return true;
    }
}
