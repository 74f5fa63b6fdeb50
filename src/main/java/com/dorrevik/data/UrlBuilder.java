package com.dorrevik.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.util.SdkConfig;
import com.dorrevik.util.Util;

/**
 * Builds the URLs of the SDK's platform server. The server's address is a setting: the system
 * property "dorrevik.server" or else the manifest meta-data "com.dorrevik.SERVER"; after the init
 * info turns the reserve host on, the saved RESERVED_HOST takes its place. Each URL carries the
 * game's ids and a signature of its values (DatabaseUtil.signParam).
 */
public class UrlBuilder {

    public static final String SERVER_PROPERTY = "dorrevik.server";
    public static final String SERVER_META_DATA = "com.dorrevik.SERVER";

    /** False after a network error, until a request gets through again. */
    public static boolean sessionValid = true;
    public static boolean hostVerified = true;

    private static boolean useReservedHost;
    private static boolean dynamicLibraryLoaded;
    private static Context appContext;

    public static void setUseReservedHost(boolean use) {
        useReservedHost = use;
    }

    public static boolean isEncryptEnabled() {
        return dynamicLibraryLoaded;
    }

    public static boolean shouldSaveEncrypted() {
        return dynamicLibraryLoaded;
    }

    public static boolean canReadPhoneState() {
        return appContext != null && appContext.checkCallingOrSelfPermission(
                "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    public static void onDynamicLibraryLoaded(Context context) {
        dynamicLibraryLoaded = true;
    }

    /** The server's base URL. */
    public static String host(Context context) {
        appContext = context.getApplicationContext();
        if (useReservedHost) {
            String reserved = Util.getFromSharedPreferences("RESERVED_HOST", context);
            if (!TextUtils.isEmpty(reserved)) {
                return reserved;
            }
        }
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                server = info.metaData == null ? null : info.metaData.getString(SERVER_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                server = null;
            }
        }
        if (TextUtils.isEmpty(server)) {
            throw new IllegalStateException("no server set: " + SERVER_PROPERTY + " or " + SERVER_META_DATA);
        }
        return server;
    }

    /** The path on the current host, with the game's ids and the signature of the given pairs. */
    private static Uri.Builder builder(Context context, String path, String... pairs) {
        Uri.Builder b = Uri.parse(host(context) + path).buildUpon();
        appendCommonParams(context, b);
        String[] values = new String[pairs.length / 2 + 1];
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            b.appendQueryParameter(pairs[i], value);
            values[i / 2] = value;
        }
        values[values.length - 1] = SdkConfig.appKey == null ? "" : SdkConfig.appKey;
        b.appendQueryParameter("sign", DatabaseUtil.signParam(context, values));
        return b;
    }

    public static void appendCommonParams(Context context, Uri.Builder builder) {
        builder.appendQueryParameter("cp_id", SdkConfig.cpId == null ? "" : SdkConfig.cpId)
                .appendQueryParameter("app_id", SdkConfig.appId == null ? "" : SdkConfig.appId)
                .appendQueryParameter("server_seq_num", SdkConfig.serverSeqNum == null ? "" : SdkConfig.serverSeqNum);
    }

    /** A server-relative link (a menu's or a tool page's) made absolute. */
    public static String buildUrl(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://") || appContext == null) {
            return url;
        }
        return host(appContext) + (url.startsWith("/") ? url : "/" + url);
    }

    public static String buildInitUrl(Context context) {
        return builder(context, "/sdk/init").toString();
    }

    public static Uri buildCheckAccountUri(Context context, String account, String type) {
        return builder(context, "/account/check", "account", account, "type", type).build();
    }

    public static Uri buildLoginUri(Context context, String account, String passwordHash, String token,
            String secret, String vcode, GtSecondVerifyTO gt) {
        Uri.Builder b = builder(context, "/account/login", "account", account, "password", passwordHash,
                "token", token, "secret", secret, "vcode", vcode);
        appendVerify(b, gt);
        return b.build();
    }

    public static Uri getNameRegisterUri(Context context, String vcode, String userName, String password,
            GtSecondVerifyTO gt) {
        Uri.Builder b = builder(context, "/account/register", "username", userName, "password", password,
                "vcode", vcode);
        appendVerify(b, gt);
        return b.build();
    }

    private static void appendVerify(Uri.Builder b, GtSecondVerifyTO gt) {
        if (gt != null) {
            b.appendQueryParameter("challenge", gt.getChallenge())
                    .appendQueryParameter("validate", gt.getValidate())
                    .appendQueryParameter("seccode", gt.getSeccode());
        }
    }

    public static String buildRoleReportUrl(Context context, String mid, String token, String zoneId,
            String zoneName, String roleId, String roleName, String roleCTime, String loginTime,
            String roleLevel) {
        return builder(context, "/role/report", "mid", mid, "token", token, "zone_id", zoneId,
                "zone_name", zoneName, "role_id", roleId, "role_name", roleName, "role_ctime", roleCTime,
                "login_time", loginTime, "role_level", roleLevel).toString();
    }

    public static String buildOrderUrl(Context context, String mid, String token, float amount,
            String productName, String body, String cpOrderId, String ext1, String ext2, String ext3,
            String ext4, String ext5) {
        return builder(context, "/pay/order", "mid", mid, "token", token, "amount", String.valueOf(amount),
                "product_name", productName, "body", body, "cp_order_id", cpOrderId, "ext1", ext1,
                "ext2", ext2, "ext3", ext3, "ext4", ext4, "ext5", ext5).toString();
    }
}
