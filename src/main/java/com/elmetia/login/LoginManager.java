/*
 * Keeps the single signed-in user for the whole process in a static field and runs every way of
 * signing in, signing out and editing the profile. Each login entry point may first store its
 * credentials through SsoLoginUser, then sends a UserApi request and passes the reply to
 * handleLoginResultAndSave. That method remembers the last-used identifiers and calls
 * setLoginUserAndNotify, the one place the user changes. There the session id is carried over,
 * SdkConfig and the shared request parameters are updated, the user is persisted and a
 * notification is posted for each changed field. UI-driven login goes through a main-thread
 * handler and the login page to LoginCallback, which waits for notification 4025 before answering
 * the caller.
 */
package com.elmetia.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.elmetia.af.image.ImageUtil;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;
import com.elmetia.context.AppConfig;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.RegionSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.model.GameInfo;
import com.elmetia.model.MessageAction;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.common.AppUtils;
import com.elmetia.ad.TaggingManager;
import com.elmetia.page.BasePage;
import com.elmetia.user.api.UserApi;
import com.elmetia.widget.FlipperController;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

@TargetApi(8)
public class LoginManager {
    /**
     * Null means logged out, and isLoggedIn and every profile call key off it. Within this class
     * it is written only in setLoginUserAndNotify, so the derived SdkConfig values and request
     * parameters stay in step with it.
     */
    public static UserInfo2 loginUser;
    
    /**
     * Restores the stored user at start-up with save false, so the record just read is not written
     * back, then loads the SSO account list in the background. A missing or unreadable record
     * yields null. Because both the old and the new user are then null, the six field
     * notifications are still posted.
     */
    public static void restoreSession(Context context) {
        setLoginUserAndNotify(loadLoginUser(context), false);
        SsoManager.loadAccountsAsync(context, false, null);
    }

    /**
     * Bound to the main looper so the login page is always started on the UI thread, whatever
     * thread startLogin runs on. Message what 0 carries a LoginRequest in obj.
     */
    public static Handler createLoginHandler() {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        showLoginUi((LoginRequest) msg.obj);
                        break;
                    }
                }
                return false;
            }
        });
    }
    
    /**
     * Answers at once when the portal reports the feature off or a user is already signed in.
     * Otherwise it builds a flow-1 request that cannot be cancelled and posts it to the main
     * thread. The caller's listener is wrapped in a LoginCallback, which is what stays on the
     * request, so the caller hears the result only when notification 4025 arrives.
     */
    public static void startLogin(final boolean showUi, final int mode, KTAccountManager.KTLoginListener l) {
        if (SdkConfig.portalEnabled && !SdkConfig.isEnabledByServer()) {
            if (null != l) {
                l.onLoginResult(false, null, new KTError("ElmeTia Feature is disabled in portal side", "ElmeTia Feature is disabled in portal side", "ElmeTia Feature is disabled in portal side"));
            }
            return;
        }
        if (isLoggedIn()) {
            if (l != null) {
                l.onLoginResult(true, getLoginUser().toKTUser(), null);
            }
        } else {
            LoginCallback c = new LoginCallback(l);
            LoginRequest request = new LoginRequest();
            request.showUi = showUi;
            request.cancelable = false;
            request.listener = l;
            request.autoLogin = true;
            request.listener = c;
            request.mode = mode;
            request.flow = 1;
            Handler handler = createLoginHandler();
            handler.sendMessage(handler.obtainMessage(0, request));
        }
    }

    /**
     * Opens the login page for the request and records a show_login tagging event together with
     * the current logged-in state. The page is opened whatever showUi holds; the flag only travels
     * with the request.
     */
    public static void showLoginUi(LoginRequest request) {
        ActivityStarter.startPage(PageUtils.createLoginPage(request, new Intent()));
        TaggingManager.onCommunityOpen(SdkCore.getCurrentContext(), "show_login", isLoggedIn());
    }
    
    /**
     * Posts 4001 with the current user. handleLoginResultAndSave calls it only for users flagged
     * newUser.
     */
    public static void postLoginEvent() {
        Notification n = new Notification(4001);
        n.firstObject = getLoginUser();
        NotificationCenter.postNotification(n);
    }
    
    /**
     * When waitForPortal is set and the portal info is not there yet, the login
     * is started again once notification 3003 has been posted.
     */
    public static int loginGameUser(final String gameUserId, boolean waitForPortal, final KTAccountManager.KTGameUserLoginListener listener) {
        // Stays 0 when the call only waits for notification 3003; otherwise it holds what
        // UserApi.loginByGame returns.
        int rid = 0;
        if (waitForPortal && !SdkConfig.portalEnabled) {
            // One-shot observer: it removes itself from every notification before retrying with
            // waitForPortal false, so the retry cannot register again.
            NotificationCenter.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data == null || !(data instanceof Notification)) {
                        return;
                    }
                    Notification n = (Notification) data;
                    boolean match = n != null && n.matchesId(3003);
                    if (match) {
                        NotificationCenter.removeObserverFromAll(this);
                        loginGameUser(gameUserId, false, listener);
                    }
                }
            }, 3003);
        } else {
            if (isSsoEnabled()) {
                SsoLoginUser user = new SsoLoginUser();
                user.loginType = 4;
                user.gameUserId = gameUserId;
                user.saveSsoUser(SdkCore.getCurrentContext());
            }
            // Any current user is logged out first, which posts the logout notifications before
            // the game login request goes out.
            if (isLoggedIn()) {
                LoginManager.logout();
            }
            
            final KTAccountManager.KTLoginListener l = new KTAccountManager.KTLoginListener() {
                @Override
                public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
                    if (null != listener) {
                        listener.onLoginResult(isSuccess, gameUserId, user, error);
                    }
                }
            };
            // Passes save as false, so for game logins neither the last-login identifiers nor the
            // user record are written to storage. On success a game_login task is reported, and
            // 4003 is posted for a new user.
            rid = UserApi.loginByGame(gameUserId, new RequestListenerAdapter() {
                @Override
                public void onResult(Request request, boolean success, Object result, Object error) {
                    LoginManager.handleLoginResultAndSave(success, result, error, l, false);
                    if (success) {
                        AppUtils.notifyIntegrateTaskComplete("game_login");
                        UserInfo2 user = (UserInfo2) result;
                        if (user.newUser) {
                            NotificationCenter.postNotificationWithId(4003);
                        }
                    }
                }
            });
        }
        
        return rid;
    }
    
    /**
     * With SSO on, loginType 2 and the name and password are stored before the request. The reply
     * goes through handleLoginResult, which saves.
     */
    public static int loginWithPassword(String loginName, String password, final KTAccountManager.KTLoginListener listener) {
        if (isSsoEnabled()) {
            SsoLoginUser user = new SsoLoginUser();
            user.loginType = 2;
            user.username = loginName;
            user.password = password;
            user.saveSsoUser(SdkCore.getCurrentContext());
        }
        
        return UserApi.loginByNickname(loginName, password, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                LoginManager.handleLoginResult(success, result, error, listener);
            }
        });
    }
    
    /**
     * Unlike the other entry points, this one stores no SSO record; phone, code and type go
     * straight to UserApi.loginByPlatformGame.
     */
    public static int loginWithVerification(String phoneNumber, String code, int type, final KTAccountManager.KTLoginListener listener) {
        return UserApi.loginByPlatformGame(phoneNumber, code, type, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                LoginManager.handleLoginResult(success, result, error, listener);
            }
        });
    }

    /**
     * The area code comes from gameInfo and is null when gameInfo is null. With SSO on, this
     * stores the same loginType 5 record as loginWithPhone. On success the new account is signed
     * in through handleLoginResult.
     */
    public static int registerWithPhone(GameInfo gameInfo, String phoneNumber, String password, String token, final KTAccountManager.KTLoginListener listener) {
        String areaCode = gameInfo != null ? gameInfo.areaCode : null;
        if (isSsoEnabled()) {
            SsoLoginUser user = new SsoLoginUser();
            user.loginType = 5;
            user.phone = phoneNumber;
            user.password = password;
            user.countryCode = areaCode;
            user.saveSsoUser(SdkCore.getCurrentContext());
        }

        return UserApi.registerByPhone(areaCode, phoneNumber, password, token, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                LoginManager.handleLoginResult(success, result, error, listener);
            }
        });
    }

    /**
     * Shares loginType 5 and the area-code lookup with registerWithPhone.
     */
    public static int loginWithPhone(GameInfo gameInfo, String phoneNumber, String password, final KTAccountManager.KTLoginListener listener) {
        String areaCode = gameInfo != null ? gameInfo.areaCode : null;
        if (isSsoEnabled()) {
            SsoLoginUser user = new SsoLoginUser();
            user.loginType = 5;
            user.phone = phoneNumber;
            user.password = password;
            user.countryCode = areaCode;
            user.saveSsoUser(SdkCore.getCurrentContext());
        }

        return UserApi.loginByPhone(areaCode, phoneNumber, password, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                LoginManager.handleLoginResult(success, result, error, listener);
            }
        });
    }
    
    /**
     * On success the new account is signed in through handleLoginResult. With SSO on, loginType 6
     * is stored first.
     */
    public static int registerWithEmail(String emailAddress, String password, final KTAccountManager.KTLoginListener listener) {
        if (isSsoEnabled()) {
            SsoLoginUser user = new SsoLoginUser();
            user.loginType = 6;
            user.email = emailAddress;
            user.password = password;
            user.saveSsoUser(SdkCore.getCurrentContext());
        }
        
        return UserApi.registerAccount(emailAddress, password, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                LoginManager.handleLoginResult(success, result, error, listener);
            }
        });
    }

    /**
     * Works on a copy of the current user, so the live loginUser is replaced only when the server
     * reply arrives. A caller who is not logged in gets error 11101 at once.
     */
    public static void setNickname(final String nickname, final KTAccountManager.OnSetNicknameListener listener) {
        if (!isLoggedIn()) {
            if (null != listener) {
                listener.onSetNicknameResult(false, nickname, null, createUnauthorizedError());
            }
            return;
        }
        
        UserInfo2 user = getLoginUser().copy();
        user.nickname = nickname;
        
        UserApi.modifyProfile(user, null, null, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                // The user is replaced before the listener runs, so a listener reading
                // getLoginUser already sees the new nickname.
                if (success) {
                    setLoginUser((UserInfo2) result);
                }
                if (listener == null) {
                    return;
                }
                if (success) {
                    UserInfo2 user = (UserInfo2) result;
                    listener.onSetNicknameResult(true, nickname, user.toKTUser(), null);
                } else {
                    KTError ktError = (KTError) error;
                    listener.onSetNicknameResult(false, nickname, null, ktError);
                }
            }
        });
    }
    
    /**
     * Checks run in this order: logged in, gender in 0 to 2, avatar file decodable, then at least
     * one change. A call with an empty nickname, gender 0 and no avatar fails with code -2, so
     * gender 0 alone cannot be sent as a change.
     */
    public static void updateProfile(final String nickname, final String avatarPath, final int gender, final KTAccountManager.OnUpdateProfileListener listener) {
        if (!isLoggedIn()) {
            if (null != listener) {
                listener.onUpdateProfileResult(false, null, createUnauthorizedError());
            }
            return;
        }
        
        if (gender < 0 || gender > 2) {
            if (listener != null) {
                KTError ktError = new KTError(-2, "Invalid parameter:gender " + gender);
                listener.onUpdateProfileResult(false, null, ktError);
            }
            return;
        }
        
        byte[] avatar = null;
        if (!TextUtils.isEmpty(avatarPath)) {
            // Scales the picture with AppConfig.topicImageHeight as both the width and the height
            // bound and sends it as JPEG bytes. A path that yields no bitmap ends the call with
            // code -2.
            Bitmap bitmap = ImageUtil.optimizeBitmap(avatarPath, AppConfig.topicImageHeight, AppConfig.topicImageHeight);
            if (bitmap == null) {
                if (listener != null) {
                    KTError ktError = new KTError(-2, "Invalid parameter:avatarPath " + avatarPath);
                    listener.onUpdateProfileResult(false, null, ktError);
                }
                return;
            }
            avatar = ImageUtil.toJpegBytes(bitmap);
        }
        
        if (TextUtils.isEmpty(nickname) && gender == 0 && avatar == null) {
            if (listener != null) {
                KTError ktError = new KTError(-2, "Invalid parameter");
                listener.onUpdateProfileResult(false, null, ktError);
            }
            return;
        }
        
        // A fresh object, not a copy of the current user, carries only gender and nickname to
        // modifyProfile.
        final UserInfo2 user = new UserInfo2();
        user.gender = gender;
        user.nickname = nickname;
        
        UserApi.modifyProfile(user, avatar, null, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                if (success) {
                    setLoginUser((UserInfo2) result);
                }
                if (listener == null) {
                    return;
                }
                if (success) {
                    UserInfo2 updatedUser = (UserInfo2) result;
                    listener.onUpdateProfileResult(true, updatedUser.toKTUser(), null);
                    // The flag is set only after a successful update that included a nickname.
                    if (!TextUtils.isEmpty(user.nickname)) {
                        Persistence.commitAsync(Persistence.getEditor(SdkCore.getCurrentContext()).putBoolean("kt_set_nickname_enable", true));
                    }
                } else {
                    KTError ktError = (KTError) error;
                    listener.onUpdateProfileResult(false, null, ktError);
                }
            }
        });
    }
    
    public static UserInfo2 getLoginUser() {
        return loginUser;
    }
    
    public static boolean saveCurrentUser(Context context) {
        return saveLoginUser(context, getLoginUser());
    }
    
    /**
     * Writes the user only when accessToken is empty, as Base64 of its UTF-8 JSON under
     * kt_login_user, and also adds it to the SSO account list. A user with an access token is not
     * written, and false is returned. Null removes the stored record and returns true. An encoding
     * failure is swallowed and gives false.
     */
    public static boolean saveLoginUser(Context context, UserInfo2 user) {
        boolean success = false;
        if (user != null) {
            if (TextUtils.isEmpty(user.accessToken)) {
                try {
                    String encodedUserInfo = Base64.encodeToString(user.toJson().toString().getBytes("utf-8"), Base64.DEFAULT);
                    Persistence.saveString(context, "kt_login_user", encodedUserInfo);
                    SsoManager.upsertAccount(context, user);
                    success = true;
                } catch (Exception e) {
                }
            }
        } else {
            Persistence.commitAsync(Persistence.getEditor(context).remove("kt_login_user"));
            success = true;
        }
        return success;
    }

    /**
     * Reverses saveLoginUser: Base64, then UTF-8, then JSON. Returns null when nothing is stored
     * or any step throws, and logs the failure.
     */
    public static UserInfo2 loadLoginUser(Context context) {
        UserInfo2 loginUser = null;
        String encodedUserInfo = Persistence.getPreferences(context).getString("kt_login_user", null);
        if (!TextUtils.isEmpty(encodedUserInfo)) {
            try {
                byte[] userInfo = Base64.decode(encodedUserInfo, Base64.DEFAULT);
                String userJson = new String(userInfo, "utf-8");
                loginUser = UserInfo2.fromJson(new JSONObject(userJson));
            } catch (Exception e) {
                Logger.error("KTLoginManager", "loadUserInfo failed", e);
            }
        }
        return loginUser;
    }
    
    /**
     * Changes the user and persists the change.
     */
    public static void setLoginUser(UserInfo2 u) {
        setLoginUserAndNotify(u, true);
    }
    
    /**
     * Compares the old and new user to decide what to announce, carries the session id over,
     * updates SdkConfig and the request parameters, optionally saves, then posts. Example: old
     * null and new user A make notifyAnything and notifyLogin true, so 4000, 4005 and the status
     * listener fire, then 4006, 4007, 4016, 4015, 4017 and 4019.
     */
    public static void setLoginUserAndNotify(UserInfo2 u, boolean save) {
        Logger.debug("AcmeAccount", "setLoginUser:" + u);

        String lastUserId = null;
        String currentUserId = null;
        
        // With both users present the decision is made by userId, not by identity. A refreshed
        // object with the same id announces no login change, only field changes, and passing the
        // same object again posts nothing.
        boolean notifyAnything = loginUser != u;
        if (loginUser != null && u != null) {
            lastUserId = loginUser.userId;
            currentUserId = u.userId;
            notifyAnything = !lastUserId.equals(currentUserId);
        }
        
        // True whenever either side is null, which queues all six field notifications. That
        // includes null to null, where no 4000 or 4004 is sent but the field ids still are.
        boolean notifyLogin = loginUser == null || u == null;
        
        ArrayList<Integer> notificationIds = new ArrayList<Integer>();
        
        // avatar
        if (notifyLogin || loginUser.avatarUrl != null && !loginUser.avatarUrl.equals(u.avatarUrl)
                   || u.avatarUrl != null && !u.avatarUrl.equals(loginUser.avatarUrl)) {
            // Each string field is compared both ways, so a change from null to a value, or back,
            // counts. On an avatar change the old user's cached avatar is dropped.
            if (loginUser != null) {
                loginUser.avatarCache = null;
            }
            notificationIds.add(4006);
        }
        
        // birthday
        if (notifyLogin || loginUser.birthday != null && !loginUser.birthday.equals(u.birthday)
                   || u.birthday != null && !u.birthday.equals(loginUser.birthday)) {
            notificationIds.add(4007);
        }
        
        // bio
        if (notifyLogin || loginUser.bio != null && !loginUser.bio.equals(u.bio)
                   || u.bio != null && !u.bio.equals(loginUser.bio)) {
            notificationIds.add(4016);
        }
        
        // nickname
        if (notifyLogin || loginUser.nickname != null && !loginUser.nickname.equals(u.nickname)
                   || u.nickname != null && !u.nickname.equals(loginUser.nickname)) {
            notificationIds.add(4015);
        }
        
        // username
        if (notifyLogin || loginUser.username != null && !loginUser.username.equals(u.username)
                   || u.username != null && !u.username.equals(loginUser.username)) {
            notificationIds.add(4017);
        }
        
        // gender
        if (notifyLogin || loginUser.gender != u.gender) {
            // Gender is an int, so a plain inequality is enough.
            notificationIds.add(4019);
        }
            
        // A new user object without a session id keeps the previous one, so the server session is
        // not lost on such an update.
        if (loginUser != null && u != null) {
            if (TextUtils.isEmpty(u.sessionId)) {
                u.sessionId = loginUser.sessionId;
            }
        }
        
        loginUser = u;
        // userId is parsed as a decimal int, so it must be numeric. Logout sets 0 and a null
        // token.
        SdkConfig.userId = u != null ? Integer.parseInt(u.userId) : 0;
        SdkConfig.userToken = u != null ? u.sessionId : null;
        // the session goes with every call to the server
        if (u != null && !TextUtils.isEmpty(u.sessionId)) {
            RequestManager.commonParams.put("user_token", u.sessionId);
        } else {
            // With no session id the parameter is removed rather than left over from the previous
            // user.
            RequestManager.commonParams.remove("user_token");
        }
        
        Context context = SdkCore.getCurrentContext();
        // Nothing is written when no current context is available.
        if (save && context != null) {
            saveLoginUser(context, u);
        }
        
        // Posts 4000 on login or user switch and 4004 on logout. 4005 follows in both cases, and
        // then the status listener is told on the main thread.
        if (notifyAnything) {
            Notification n = new Notification(u != null ? 4000 : 4004);
            n.firstObject = u;
            NotificationCenter.postNotification(n);
            
            n = new Notification(4005);
            n.firstObject = u;
            NotificationCenter.postNotification(n);
            notifyLoginStatusChanged(u != null ? u.toKTUser() : null);
        }

        // Field notifications go out after the login or logout ones and after loginUser is set, so
        // observers read the new state.
        for (Integer id : notificationIds) {
            NotificationCenter.postNotification(new Notification(id));
        }
    }

    /**
     * Each of these four getters reads a value written by handleLoginResultAndSave on a saved
     * login. It returns null if the value was never stored.
     */
    public static String getLastLoginUsername() {
        String result = Persistence.getPreferences(SdkCore.getCurrentContext()).getString("kt_last_login_username", null);
        return result;
    }
    
    public static String getLastLoginEmail() {
        String result = Persistence.getPreferences(SdkCore.getCurrentContext()).getString("kt_last_login_email", null);
        return result;
    }
    
    public static String getLastLoginPhoneRegionCode() {
        String result = Persistence.getPreferences(SdkCore.getCurrentContext()).getString("kt_last_login_phone_regioncode", null);
        return result;
    }
    
    public static String getLastLoginPhoneNumber() {
        String result = Persistence.getPreferences(SdkCore.getCurrentContext()).getString("kt_last_login_phonenumber", null);
        return result;
    }
    
    /**
     * For login replies that should be remembered: the last-used identifiers and the user record
     * are saved.
     */
    public static void handleLoginResult(boolean success, Object result, Object error, final KTAccountManager.KTLoginListener listener) {
        handleLoginResultAndSave(success, result, error, listener, true);
    }

    /**
     * On success with save, every non-empty identifier is written in one async commit, and empty
     * ones leave the earlier stored value in place. Then the user is set and MessageAction is
     * reset. 4001 is posted for a new user, and finally the listener gets the KTUser.
     */
    public static void handleLoginResultAndSave(boolean success, Object result, Object error, final KTAccountManager.KTLoginListener listener, boolean save) {
        if (success) {
            UserInfo2 user = (UserInfo2) result;
            if (save) {
                SharedPreferences.Editor editor = Persistence.getEditor(SdkCore.getCurrentContext());
                
                if (!TextUtils.isEmpty(user.username)) {
                    editor.putString("kt_last_login_username", user.username);
                }
                
                if (!TextUtils.isEmpty(user.email)) {
                    editor.putString("kt_last_login_email", user.email);
                }
                
                if (!TextUtils.isEmpty(user.phoneRegionCode)) {
                    editor.putString("kt_last_login_phone_regioncode", user.phoneRegionCode);
                }
                
                if (!TextUtils.isEmpty(user.phoneNumber)) {
                    editor.putString("kt_last_login_phonenumber", user.phoneNumber);
                }
                
                Persistence.commitAsync(editor);
            }
            
            setLoginUserAndNotify(user, save);
            MessageAction.reset();
            
            if (success && user.newUser) {
                LoginManager.postLoginEvent();
            }
            
            if (listener != null) {
                listener.onLoginResult(true, user.toKTUser(), null);
            }
        } else {
            // The error must be a KTError. Codes 150101 and 150104 also log out any current user,
            // so the logout notifications fire before the listener hears of the failure.
            KTError ktError = (KTError) error;
            switch (ktError.code) {
                case 150101:
                case 150104:
                    setLoginUser((UserInfo2) null);
                    break;
            }
            if (listener != null) {
                listener.onLoginResult(false, null, ktError);
            }
        }
    }
    
    /**
     * Goes through setLoginUser, so the stored record is removed and the logout notifications go
     * out.
     */
    public static void logout() {
        setLoginUser((UserInfo2) null);
    }

    public static boolean isLoggedIn() {
        return loginUser != null;
    }
    
    /**
     * When true, the login entry points store their credentials through SsoLoginUser before
     * sending the request.
     */
    public static boolean ssoEnabled;

    public static boolean isSsoEnabled() {
        return ssoEnabled;
    }

    public static void setSsoEnabled(boolean ssoEnabled) {
        LoginManager.ssoEnabled = ssoEnabled;
    }

    /**
     * Code 11101, returned by profile calls made while logged out.
     */
    public static KTError createUnauthorizedError() {
        KTError error = new KTError("UnauthorizeError,please login", "UnauthorizeError,please login", "UnauthorizeError,please login");
        error.code = 11101;
        
        return error;
    }
    
    /**
     * Only one listener is held; setting a new one replaces the old.
     */
    public static KTAccountManager.OnLoginStatusChangedListener loginStatusListener;
    public static void setLoginStatusListener(KTAccountManager.OnLoginStatusChangedListener listener) {
        loginStatusListener = listener;
    }
    /**
     * Delivers on the main thread through a one-off handler. The user is captured now, but the
     * listener field is read only when the message runs.
     */
    public static void notifyLoginStatusChanged(final KTUser user) {
        if (loginStatusListener != null) {
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message arg0) {
                    if (user == null) {
                        loginStatusListener.onLoginStatusChanged(false, null);
                    } else {
                        loginStatusListener.onLoginStatusChanged(true, user);
                    }
                    
                    return false;
                }
            });
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Ends the login flow on the animated path.
     */
    public static void completeLogin(Context ctx, LoginRequest request, BasePage page) {
        completeLoginFlow(ctx, request, page, true);
    }   
    
    /**
     * Always posts 4002 first, even when animate is false and the method then stops. A flow-1
     * request with a loginAction hands control to it. Otherwise the page flips back to the host
     * and pops, or animates out, and the request's listener gets success with the current user, so
     * a user must be set by then.
     */
    public static void completeLoginFlow(Context ctx, LoginRequest request, BasePage page, boolean animate) {
        NotificationCenter.postNotificationWithId(4002);
        if (!animate) {
            return;
        }
        if (request.flow == 1 && request.loginAction != null) {
            request.loginAction.onAttach(ctx);
        } else {
            if (request.host != null) {
                FlipperController sf = page.getDefaultNavigator();
                sf.flipTo(ctx, request.host);
                sf.popPage(ctx, null, null);
            } else {
                page.animateOut(ctx);
            }
            
            if (request.listener != null) {
                request.listener.onLoginResult(true, LoginManager.getLoginUser().toKTUser(), null);
            }
        }
    }
    
    /**
     * Reads the current user without a null check, so a user must be signed in. International
     * regions need a verified email and others need a phone number. When the feature flag is off
     * the answer is always false.
     */
    public static boolean needsAccountBinding() {
        if (!FeatureFlags.emailBindingEnabled) {
            return false;
        }
        
        boolean international = RegionSettings.isInternational();
        UserInfo2 user = LoginManager.getLoginUser();
        
        boolean needEmail = false;
        boolean needPhone = false;
        
        if (international) {
            if (TextUtils.isEmpty(user.email) || !user.emailVerified) {
                needEmail = true;
            }
        } else {
            needPhone = TextUtils.isEmpty(user.phoneNumber);
        }
        
        return needEmail || needPhone;
    }
    
    /**
     * Both checks compare the notification with the present state, so a stale 4000 that arrives
     * after logout, or a 4004 that arrives after a new login, is ignored.
     */
    public static boolean isLoginEvent(Notification n) {
        return LoginManager.isLoggedIn() && n != null && n.matchesId(4000);
    }
    
    public static boolean isLogoutEvent(Notification n) {
        return !LoginManager.isLoggedIn() && n != null && n.matchesId(4004);
    }
    
    /**
     * Holds a login result until notification 4025 and then reports it once. onLoginResult only
     * records the result; the answer is given in update.
     */
    static class LoginCallback implements KTAccountManager.KTLoginListener, Observer {
        
        public KTAccountManager.KTLoginListener listener;
        
        public KTUser user;
        public KTError error;
        public boolean success;

        LoginCallback(KTAccountManager.KTLoginListener l) {
            listener = l;
            // Registers for 4025 at construction, so each LoginCallback waits from the moment
            // startLogin creates it.
            NotificationCenter.addObserver(this, 4025);
        }

        @Override
        public void onLoginResult(boolean isSuccess, KTUser u, KTError e) {
            this.user = u;
            this.success = isSuccess;
            this.error = e;
        }
        
        @Override
        public void update(Observable o, Object data) {
            // Removes itself first, so it reacts to just one notification. Only a 4025 that
            // arrives while a listener is set leads to a callback.
            NotificationCenter.removeObserverFromAll(this);
            
            Notification n = (Notification) data;
            if (n.matchesId(4025) && listener != null) {
                // When no success was recorded, a user who is already signed in still counts as
                // success. Failing that, with no recorded error, the caller gets a Cancelled
                // error.
                if (!success) {
                    success = LoginManager.isLoggedIn();
                    if (success) {
                        user = LoginManager.getLoginUser().toKTUser();
                    }
                }

                if (!success && error == null) {
                    error = new KTError("Cancelled", "Cancelled", "Cancelled");
                }
                listener.onLoginResult(success, user, error);
            }
            // Clears the fields so the object keeps no user, error or caller listener after it has
            // answered.
            success = false;
            error = null;
            user = null;
            listener = null;
        }
    }
}
