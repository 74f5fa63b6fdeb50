/*
 * Static calls to account, profile, follow and login endpoints, each a thin builder: it makes the
 * full URL with RegionConfig.buildApiUrl, creates a Request through RequestManager with the
 * caller's listener, puts the parameters, sets a post type and a response class or Paginator where
 * needed, and returns the id from RequestManager.sendRequest. No method waits for or keeps the
 * answer; results come only through the listener. Every password here passes through Md5Utils.md5
 * before it is put on a request, and modifyProfile is the only call that also updates LoginManager
 * with the answer.
 */
package com.elmetia.user.api;

import android.text.TextUtils;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.RegionConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.model.BaseResult;
import com.elmetia.model.PlatformLoginQuery;
import com.elmetia.model.Paginator;
import com.elmetia.model.PrivacyPolicy;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.util.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class UserApi {
    /**
     * Gets the user profile.
     *
     * @param requestOptions the request options
     * @param userId         the user id
     * @param listener       the listener
     * @return the request id
     */
    public static int getUserProfile(RequestManager.RequestOptions requestOptions, final String userId,
                                     RequestListener listener) {
        // Posts to the same URL that getProfilePath returns. UserInfoFetcher passes null
        // requestOptions, and no post type is set here.
        String requestUrl = RegionConfig.buildApiUrl("user/account/profile");
        Request req = RequestManager.createRequest(requestUrl, false, requestOptions,
                listener);
        req.putParam("user_id", userId);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);
    }

    /**
     * Builds the profile URL without sending anything, for callers that need the address itself.
     */
    public static String getProfilePath() {
        String requestUrl = RegionConfig.buildApiUrl("user/account/profile");
        return requestUrl;
    }

    public static int sendActivationEmail(final String email, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/email/send/activition");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        // getLoginUser() is dereferenced right away, so if it returns null this throws
        // NullPointerException before any request is sent.
        req.putParam("user_token", LoginManager.getLoginUser().token);
        req.putParam("game_id", SdkConfig.gameId);
        req.putParam("email", email);
        req.setPostType(1);
        return RequestManager.sendRequest(req);
    }

    public static int listLikers(String userId, String topicIds, int cursor, int count, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/liker/list", 3);
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("user_id", userId);
        req.putParam("time", topicIds);
        // cursor and count are passed through unchecked; the same paging pair is used by
        // listTopicFavorites, listFollowing and listFollowers.
        req.putParam("cursor", cursor);
        req.putParam("count", count);
        req.setResponseHolder(new Paginator("likers", UserInfo2.class));
        return RequestManager.sendRequest(req);
    }

    public static int listTopicFavorites(String userId, int cursor, int count, RequestListener listener) {

        String requestUrl = RegionConfig.buildApiUrl("user/topicfavorite/list");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("user_id", userId);
        req.putParam("cursor", cursor);
        req.putParam("count", count);
        req.setResponseHolder(new Paginator("topics", TopicInfo.class));
        return RequestManager.sendRequest(req);
    }

    public static int getPrivacyPolicy(RequestListenerAdapter requestListenerAdapter) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/privacypolicy");
        Request req = RequestManager.createRequest(requestUrl, false, requestListenerAdapter);
        req.setResponseClass(PrivacyPolicy.class);
        return RequestManager.sendRequest(req);
    }

    public static int resetPassword(String oldpassword, String newpassword, RequestListener requestListener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/resetpwd");
        Request req = RequestManager.createRequest(requestUrl, true, requestListener);
        // Both the old and the new password are replaced by their MD5 digest. This is one of five
        // calls here that pass true to createRequest, with renameAccount, modifyProfile,
        // checkBindAccount and bindAccount.
        req.putParam("password", Md5Utils.md5(oldpassword));
        req.putParam("newpassword", Md5Utils.md5(newpassword));
        req.setPostType(1);
        req.setResponseClass(BaseResult.class);
        return RequestManager.sendRequest(req);
    }

    /**
     * Modify username.
     *
     * @param user     userinfo
     * @param listener the listener
     * @return the request id
     */
    public static int renameAccount(UserInfo2 user, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("account/rename");
        Request req = RequestManager.createRequest(requestUrl, true, listener);
        // Only username is read from user; every other field of it is ignored.
        req.putParam("newusername", user.username);
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);
    }

    /**
     * Modify profile.
     *
     * @param user     the user
     * @param headData the head data
     * @param listener the listener
     * @return the request id
     */
    public static int modifyProfile(UserInfo2 user, byte[] headData, byte[] banner, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("game/user/modify_profile");
        Request req = RequestManager.createRequest(requestUrl, true, listener);
        // Text fields are sent only when non-empty, so an empty string leaves that field out of
        // the request rather than sending a blank value.
        if (!TextUtils.isEmpty(user.city)) {
            req.putParam("city", user.city);
        }
        if (!TextUtils.isEmpty(user.email)) {
            req.putParam("email", user.email);
        }
        // Only 1 and 2 are sent for gender; 0 or any other value omits the parameter.
        if (user.gender >= 1 && user.gender <= 2) {
            req.putParam("gender", user.gender);
        }
        if (!TextUtils.isEmpty(user.nickname)) {
            req.putParam("nickname", user.nickname);
        }
        // bio is the exception: it is sent whenever it is non-null, even as an empty string, under
        // the name description.
        if (user.bio != null) {
            req.putParam("description", user.bio);
        }

        if (!TextUtils.isEmpty(user.birthday)) {
            req.putParam("birthday", user.birthday);
        }
        // Image bytes become file parts only when present, so a null array uploads nothing for
        // that slot.
        if (headData != null) {
            req.putFile("headdata", headData);
        }
        if (banner != null) {
            req.putFile("banner", banner);
        }
        // chat_permissions is always sent, taken straight from blockChat.
        req.putParam("chat_permissions", user.blockChat);
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        // The answer is the updated user: it becomes the logged-in user, which tells the pages.
        req.addListener(new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                // The instanceof check also rejects a null result. isLoggedIn is checked when the
                // answer arrives, not when the request was sent.
                if (success && result instanceof UserInfo2 && LoginManager.isLoggedIn()) {
                    LoginManager.setLoginUser((UserInfo2) result);
                }
            }
        });
        return RequestManager.sendRequest(req);
    }

    /**
     * Uploads a new avatar and/or banner of the logged-in user from image files; the session
     * (token) goes with every request that needs login.
     */
    public static int modifyProfile(String token, String headPath, String bannerPath, RequestListener listener) {
        // The current login user supplies the profile fields, so its stored city, email, nickname
        // and the rest are sent again together with the images. A path that is empty or cannot be
        // read gives null, and that image is skipped.
        return modifyProfile(LoginManager.getLoginUser(), readFile(headPath), readFile(bannerPath), listener);
    }

    /**
     * Reads the whole file into memory. A null or empty path and any IOException both yield null,
     * so callers cannot tell a missing path from a failed read.
     */
    static byte[] readFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static int checkBindAccount(String phoneNumber, String regionCode, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("account/bind_check");
        Request req = RequestManager.createRequest(requestUrl, true, listener);
        // The phone number goes under account_name and the region code under account_prefix;
        // bindAccount sends the same pair.
        req.putParam("account_name", phoneNumber);
        req.putParam("account_prefix", regionCode);
        req.setPostType(1);
        return RequestManager.sendRequest(req);
    }

    public static int bindAccount(String phoneNumber, String regionCode, String newPassword, String code,
                                  RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("account/bind");
        Request req = RequestManager.createRequest(requestUrl, true, listener);
        req.putParam("account_name", phoneNumber);
        req.putParam("account_prefix", regionCode);
        // The new password is hashed, while the verification code is sent as typed.
        req.putParam("password", Md5Utils.md5(newPassword));
        req.putParam("verifycode", code);
        req.setPostType(1);
        return RequestManager.sendRequest(req);
    }

    public static int loginByGame(String loginUserId, RequestListenerAdapter listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/login_by_game");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("login_user_id", loginUserId);
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);
    }

    /**
     * 查询账号状态
     */
    public static int queryAccountStatus(String userName, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("account/status");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("user_name", userName);
        req.setPostType(1);
        return RequestManager.sendRequest(req);
    }

    public static int registerAccount(String username, String pwd, RequestListenerAdapter listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/register");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        // username is sent as the email parameter, alongside a fixed active value.
        req.putParam("password", Md5Utils.md5(pwd));
        req.putParam("email", username);
        req.putParam("active", 1);
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);
    }

    public static int loginByNickname(String username, String pwd, RequestListenerAdapter listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/login_by_nickname");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("password", Md5Utils.md5(pwd));
        req.putParam("username", username);
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);
    }

    /**
     * 获取短信验证码
     */
    public static int requestSmsVerifyCode(String regionCode, String phoneNumber, int type, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("service/sms/verifycode");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("phone_regioncode", regionCode);
        req.putParam("phone_number", phoneNumber);
        // type is forwarded unchanged as action.
        req.putParam("action", type);
        req.setPostType(1);
        req.setResponseClass(BaseResult.class);
        return RequestManager.sendRequest(req);
    }

    /**
     * 根据手机号码注册用户
     */
    public static int registerByPhone(String regionCode, String phoneNumber, String password, String code,
                                      RequestListenerAdapter listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/register_by_phone");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("phone_regioncode", regionCode);
        req.putParam("phone_number", phoneNumber);
        req.putParam("password", Md5Utils.md5(password));
        req.putParam("verifycode", code);
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);
    }

    public static int loginByPhone(String regionCode, String phoneNumber, String password, RequestListenerAdapter listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/login_by_phone");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("phone_regioncode", regionCode);
        req.putParam("phone_number", phoneNumber);
        req.putParam("password", Md5Utils.md5(password));
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);

    }

    public static int resetPasswordBySms(String regionCode, String phoneNumber, String newPassword, String smsVerifyCode,
                                         RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/resetpwd_by_sms_verifycode");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("phone_regioncode", regionCode);
        req.putParam("phone_number", phoneNumber);
        // Unlike resetPassword, no old password is sent; the SMS verification code goes along with
        // the hashed new one.
        req.putParam("newpassword", Md5Utils.md5(newPassword));
        req.putParam("verifycode", smsVerifyCode);
        req.setPostType(1);
        req.setResponseClass(BaseResult.class);
        return RequestManager.sendRequest(req);

    }

    public static int queryPlatformGame(String platformName, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/login_by_platform_game_query");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("platform_login_code", platformName);
        req.setPostType(1);
        req.setResponseClass(PlatformLoginQuery.class);
        return RequestManager.sendRequest(req);
    }

    public static int loginByPlatformGame(String platformName, String gameId, int serverId, RequestListenerAdapter listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/account/login_by_platform_game_access");
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("platform_login_code", platformName);
        // gameId travels as select_token and serverId as select_index, next to the same platform
        // code that queryPlatformGame sends.
        req.putParam("select_token", gameId);
        req.putParam("select_index", serverId);
        req.setPostType(1);
        req.setResponseClass(UserInfo2.class);
        return RequestManager.sendRequest(req);
    }

    public static int getProfilesByIds(RequestManager.RequestOptions requestOptions, final List<String> userIds, RequestListenerAdapter
            requestListenerAdapter) {
        String requestUrl = RegionConfig.buildApiUrl("user/profile/by_ids");
        Request req = RequestManager.createRequest(requestUrl, false, requestOptions, requestListenerAdapter);
        // Joins the ids with commas: a comma follows every element whose index is at most size -
        // 2, which is all but the last, so ids 7, 8 and 9 give 7,8,9. A null or empty list sends
        // an empty ids value.
        StringBuilder sb = new StringBuilder();
        if (userIds != null) {
            final int size = userIds.size();
            int index = 0;
            for (String i : userIds) {
                sb.append(i);
                if (index <= size - 2) {
                    sb.append(',');
                }
                index++;
            }
        }
        req.putParam("ids", sb.toString());
        // Without a logged-in user, user_id is sent as an empty string instead of being left out.
        req.putParam("user_id", LoginManager.isLoggedIn() ? LoginManager.getLoginUser().userId : "");
        req.setPostType(1);
        req.setResponseHolder(new Paginator("users", UserInfo2.class));
        return RequestManager.sendRequest(req);
    }

    public static int listFollowing(String userId, int cursor, int count, final RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/list/follow", 3);
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("user_id", userId);
        req.putParam("cursor", cursor);
        req.putParam("count", count);
        // The follow and follower lists set post type 0 explicitly, unlike the 1 that most calls
        // here set.
        req.setPostType(0);
        req.setResponseHolder(new Paginator("users", UserInfo2.class));
        return RequestManager.sendRequest(req);
    }

    //查询粉丝列表
    public static int listFollowers(String userId, int cursor, int count, final RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/list/follower", 3);
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("user_id", userId);
        req.putParam("cursor", cursor);
        req.putParam("count", count);
        req.setPostType(0);
        req.setResponseHolder(new Paginator("users", UserInfo2.class));
        return RequestManager.sendRequest(req);
    }

    //加关注
    public static int follow(int userId, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/follow/add", 3);
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        // Only the request is sent. FollowListManager.followIds changes only through its
        // notification observer, not through this call or unfollow.
        req.putParam("target_user_id", userId);
        req.setPostType(1);
        return RequestManager.sendRequest(req);
    }

    //取消关注
    public static int unfollow(int userId, RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/follow/remove", 3);
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        req.putParam("target_user_id", userId);
        req.setPostType(1);
        return RequestManager.sendRequest(req);
    }

    //查询关注id列表
    public static int getFollowIds(RequestListener listener) {
        String requestUrl = RegionConfig.buildApiUrl("user/follow/ids", 3);
        Request req = RequestManager.createRequest(requestUrl, false, listener);
        // No response class is set; FollowListManager calls toString() on the result and parses it
        // as JSON holding a follow_ids array.
        req.setPostType(1);
        return RequestManager.sendRequest(req);
    }
}
