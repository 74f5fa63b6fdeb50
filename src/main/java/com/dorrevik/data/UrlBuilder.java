/*
 * Every request URL goes through builder. It resolves the host, adds the common game ids and
 * appends each name and value pair, sending nulls as empty strings. It then signs the values
 * followed by the app key. Public methods only choose the path and pairs, and some add unsigned
 * parameters afterwards. host also records the application context, which buildUrl,
 * canReadPhoneState and getDbToolUpdateUrl rely on, so a URL must have been built with a context
 * before those are used.
 */
package com.dorrevik.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.util.SdkConfig;
import com.dorrevik.util.Util;

import java.util.HashMap;
import java.util.List;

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

    /**
     * Turned on by setUseReservedHost; host then prefers the saved RESERVED_HOST value.
     */
    private static boolean useReservedHost;
    /**
     * Set when onDynamicLibraryLoaded runs and never cleared here; both encryption queries return
     * it.
     */
    private static boolean dynamicLibraryLoaded;
    /**
     * The application context from the latest host call; null until then.
     */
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
        // Answers false before any host call, as no context is known yet.
        return appContext != null && appContext.checkCallingOrSelfPermission(
                "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    public static void onDynamicLibraryLoaded(Context context) {
        dynamicLibraryLoaded = true;
    }

    /** The server's base URL. */
    public static String host(Context context) {
        // Recorded first, so even a call that throws below leaves the context for later use.
        appContext = context.getApplicationContext();
        if (useReservedHost) {
            // An empty saved value falls through to the normal lookup.
            String reserved = Util.getFromSharedPreferences("RESERVED_HOST", context);
            if (!TextUtils.isEmpty(reserved)) {
                return reserved;
            }
        }
        // The system property wins over the manifest meta-data.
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
            // With neither one set, no URL can be built, and the exception reaches the caller.
            throw new IllegalStateException("no server set: " + SERVER_PROPERTY + " or " + SERVER_META_DATA);
        }
        return server;
    }

    /** The path on the current host, with the game's ids and the signature of the given pairs. */
    private static Uri.Builder builder(Context context, String path, String... pairs) {
        Uri.Builder b = Uri.parse(host(context) + path).buildUpon();
        appendCommonParams(context, b);
        // One slot per pair plus one for the app key, so three pairs give four values.
        String[] values = new String[pairs.length / 2 + 1];
        // The i + 1 < length bound skips a trailing name that has no value.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A null value is sent and signed as an empty string.
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            b.appendQueryParameter(pairs[i], value);
            values[i / 2] = value;
        }
        // The signed values are the pair values in order, then the app key, which is not put in
        // the URL; the common ids are not signed.
        values[values.length - 1] = SdkConfig.appKey == null ? "" : SdkConfig.appKey;
        b.appendQueryParameter("sign", DatabaseUtil.signParam(context, values));
        return b;
    }

    public static void appendCommonParams(Context context, Uri.Builder builder) {
        // Null ids become empty strings, so all three names are always present.
        builder.appendQueryParameter("cp_id", SdkConfig.cpId == null ? "" : SdkConfig.cpId)
                .appendQueryParameter("app_id", SdkConfig.appId == null ? "" : SdkConfig.appId)
                .appendQueryParameter("server_seq_num", SdkConfig.serverSeqNum == null ? "" : SdkConfig.serverSeqNum);
    }

    /** A server-relative link (a menu's or a tool page's) made absolute. */
    public static String buildUrl(String url) {
        // Absolute URLs, empty input and calls before any host lookup come back unchanged; "vip"
        // becomes the host plus "/vip".
        if (TextUtils.isEmpty(url) || url.contains("://") || appContext == null) {
            return url;
        }
        return host(appContext) + (url.startsWith("/") ? url : "/" + url);
    }

    public static String buildInitUrl(Context context) {
        // No pairs, so the signature covers the app key alone.
        return builder(context, "/sdk/init").toString();
    }

    public static Uri buildCheckAccountUri(Context context, String account, String type) {
        return builder(context, "/account/check", "account", account, "type", type).build();
    }

    public static Uri buildLoginUri(Context context, String account, String passwordHash, String token,
            String secret, String vcode, GtSecondVerifyTO gt) {
        Uri.Builder b = builder(context, "/account/login", "account", account, "password", passwordHash,
                "token", token, "secret", secret, "vcode", vcode);
        // The verification fields are added after the signature, so they are not signed.
        appendVerify(b, gt);
        return b.build();
    }

    // The log-in panel's calls: codes, phone and e-mail log-in, real name, QQ/Weibo log-in, remarks.
    public static Uri getSendSmsCodeUri(Context context, String phone) {
        return builder(context, "/account/sms", "phone", phone).build();
    }

    public static Uri getPhoneLoginUri(Context context, String phone, String smsCode, String vcode,
            GtSecondVerifyTO gt) {
        Uri.Builder b = builder(context, "/account/phone_login", "phone", phone, "sms_code", smsCode,
                "vcode", vcode);
        // The three codes are added after sign, so they are not signed either.
        if (gt != null) {
            b.appendQueryParameter("gee_code", gt.getGeetestCode())
                    .appendQueryParameter("gee_code_type", gt.getGeetestCodeType())
                    .appendQueryParameter("gee_token", gt.getToken());
        }
        return b.build();
    }

    public static Uri getSendCodeUri(Context context, String email, String password) {
        return builder(context, "/account/email_code", "email", email, "password", password).build();
    }

    public static Uri getEmailRegisterUri(Context context, String mobile, String email, String vcode,
            String password, String realName, String idCard) {
        return builder(context, "/account/email_register", "mobile", mobile, "email", email, "vcode", vcode,
                "password", password, "real_name", realName, "Id_card", idCard).build();
    }

    public static String buildRealNameUrl(Context context, String token, String realName, String idCard, long mid) {
        return builder(context, "/account/real_name", "token", token, "real_name", realName, "Id_card", idCard,
                "mid", String.valueOf(mid)).toString();
    }

    /** The third-party log-in of type ("qq", "sina"); its values go in the body (buildThirdLoginParams). */
    public static Uri getThirdLoginUri(Context context, String type) {
        // Only type is signed here; the body values come from buildThirdLoginParams.
        return builder(context, "/account/third_login", "type", type).build();
    }

    public static HashMap<String, String> buildThirdLoginParams(String code, String openId, String accessToken,
            String nickname, String avatar, String gender, String lineNumber, String realName, String idCard) {
        HashMap<String, String> p = new HashMap<String, String>();
        // Every key is present, with nulls as empty strings.
        p.put("code", code == null ? "" : code);
        p.put("openid", openId == null ? "" : openId);
        p.put("access_token", accessToken == null ? "" : accessToken);
        p.put("nickname", nickname == null ? "" : nickname);
        p.put("avatar", avatar == null ? "" : avatar);
        p.put("gender", gender == null ? "" : gender);
        p.put("line_number", lineNumber == null ? "" : lineNumber);
        p.put("real_name", realName == null ? "" : realName);
        p.put("Id_card", idCard == null ? "" : idCard);
        return p;
    }

    /** The remarks of the saved accounts, or null when there are none. */
    public static Uri buildRemarksUri(Context context, List<UserTO> users) {
        // null or an empty list means there is nothing to ask, so no URI is built.
        if (users == null || users.isEmpty()) {
            return null;
        }
        StringBuilder mids = new StringBuilder();
        for (UserTO user : users) {
            // The ids are joined with commas: 12 and 34 give "12,34".
            if (mids.length() > 0) {
                mids.append(',');
            }
            mids.append(user.getMid());
        }
        return builder(context, "/account/remarks", "mids", mids.toString()).build();
    }

    public static Uri getNameRegisterUri(Context context, String vcode, String userName, String password,
            GtSecondVerifyTO gt) {
        Uri.Builder b = builder(context, "/account/register", "username", userName, "password", password,
                "vcode", vcode);
        appendVerify(b, gt);
        return b.build();
    }

    private static void appendVerify(Uri.Builder b, GtSecondVerifyTO gt) {
        // Nothing is added without gt; these parameters follow sign.
        if (gt != null) {
            b.appendQueryParameter("challenge", gt.getChallenge())
                    .appendQueryParameter("validate", gt.getValidate())
                    .appendQueryParameter("seccode", gt.getSeccode());
        }
    }

    // The account centre's pages and calls: VIP row, sign-in, points mall, messages, tool updates.
    public static String getVipInfoUrl(Context context, String accountNo, String token) {
        return builder(context, "/centre/vip", "mid", accountNo, "token", token).toString();
    }

    public static String getSignUrl(Context context, String token) {
        return builder(context, "/centre/sign", "token", token).toString();
    }

    /** The sign-in page of a user who has signed today. */
    public static String build(Context context, String key, int mode) {
        // mode is sent and signed as its decimal text.
        return builder(context, "/centre/sign/page", "key", key, "mode", String.valueOf(mode)).toString();
    }

    public static String getPointsUrl(Context context, String accountNo, String token) {
        return builder(context, "/centre/points", "mid", accountNo, "token", token).toString();
    }

    public static String buildMessageListUrl(Context context, String userId, String types) {
        return builder(context, "/centre/messages", "mid", userId, "types", types).toString();
    }

    public static Uri buildReportReadUrl(Context context, String userId, long msgId, String token) {
        return builder(context, "/centre/message/read", "mid", userId, "msg_id", String.valueOf(msgId),
                "token", token).build();
    }

    public static Uri buildCheckReadUrl(Context context, String userId, String token, long msgId, String tag,
            String sessionToken) {
        return builder(context, "/centre/message/check", "mid", userId, "token", token, "msg_id",
                String.valueOf(msgId), "tag", tag).build();
    }

    /** The pages behind the avatar, the tasks entry and an ad's game (ActionLauncher). */
    public static String getUserInfoUrl(Context context, String accountNo, String token) {
        return builder(context, "/centre/user", "mid", accountNo, "token", token).toString();
    }

    public static String getTasksUrl(Context context, String accountNo, String token) {
        return builder(context, "/centre/tasks", "mid", accountNo, "token", token).toString();
    }

    public static String getGameUrl(Context context, long gameId) {
        return builder(context, "/centre/game", "game_id", String.valueOf(gameId)).toString();
    }

    /** The update info of the tool page cached under dbId (DbCacheManager). */
    public static String getDbToolUpdateUrl(long dbId) {
        // Uses the context kept by host, so a host call with a context must come first.
        return builder(appContext, "/centre/dbtool/update", "db_id", String.valueOf(dbId)).toString();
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
        // amount goes through String.valueOf(float), so 6.0f is sent and signed as "6.0".
        return builder(context, "/pay/order", "mid", mid, "token", token, "amount", String.valueOf(amount),
                "product_name", productName, "body", body, "cp_order_id", cpOrderId, "ext1", ext1,
                "ext2", ext2, "ext3", ext3, "ext4", ext4, "ext5", ext5).toString();
    }
}
