/*
 * Shows the entry login screen, which sends the user to a register or login page picked from the
 * region code or logs a saved SSO game user back in on the spot. configurePage picks one of three
 * layouts from whether SSO is enabled and whether an SSO user is saved. It also sets the title bar
 * and status bar from the LoginRequest passed under "login_settings". onViewClick passes that same
 * LoginRequest on to each follow-up page. The relogin result comes back through onLoginResult,
 * which hands success to LoginManager.completeLogin. Notification 4002 closes the page, and
 * loadMessages may close it depending on the flow.
 */
package com.elmetia.account.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.RegionSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.pages.PhoneBindingLauncher;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.SsoLoginUser;
import com.elmetia.login.SsoManager;
import com.elmetia.model.Account;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.KTLinkableTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Landing login page, login with phone number, username, forgetpassword or do registration
 */
public class LandingLoginPage extends BasePage implements
        KTLinkableTextView.OnLinkClickListener, KTAccountManager.KTGameUserLoginListener {

    /**
     * Read in the constructor and handed to every page opened from here. Most methods use it
     * without a null check, so the caller has to supply it under "login_settings".
     */
    public LoginRequest       loginSettings;
    /**
     * Kept as a field so onPrivacyLinkClick can redraw it after the terms page is requested.
     */
    public KTLinkableTextView privacyText;

    public LandingLoginPage(Context context, Intent intent,
            HashMap<String, Object> argsMap) {
        super(context, intent, argsMap);
        // argsMap must be non-null here; if the key is missing, loginSettings stays null.
        loginSettings = (LoginRequest) argsMap.get("login_settings");

    }

    @Override
    public void configurePage(PageConfig pageConfigObj) {
        super.configurePage(pageConfigObj);
        // With SSO on, a saved SSO user selects kryptanium_user_login_game and no saved user
        // selects kryptanium_user_unlogin_game. With SSO off, kryptanium_login_landing_nonsns is
        // used.
        pageConfigObj.layoutResId = LoginManager.isSsoEnabled() ?
                SsoLoginUser.loadSsoUser(SdkCore.getCurrentContext()) !=
                        null ? R.layout.kryptanium_user_login_game :
                        R.layout.kryptanium_user_unlogin_game
                : R.layout.kryptanium_login_landing_nonsns;

        pageConfigObj.pageId = "login";
        // These three ids are routed to onViewClick, which handles each one.
        pageConfigObj.clickIds = new int[] { R.id.kryptanium_login_landing_register,
                R.id.kryptanium_login_landing_login, R.id.kryptanium_game_relogin };

        pageConfigObj.titleBarConfig = new TitleBarConfig();
        pageConfigObj.titleBarConfig.hasLeftButton = true;
        // There are three cases. SSO with flow 1 hides the back button. SSO with another flow and
        // a PhoneBindingLauncher extra drops the title bar altogether. Every other case decides
        // showBack from the saved accounts.
        if (LoginManager.isSsoEnabled() && loginSettings.flow == 1) {
            pageConfigObj.titleBarConfig.showBack = false;
        } else if (LoginManager.isSsoEnabled() &&
                loginSettings.flow != 1 &&
                loginSettings.extra != null &&
                loginSettings.extra instanceof PhoneBindingLauncher) {
            pageConfigObj.titleBarConfig.showBack = false;
            pageConfigObj.titleBarConfig = null;
        } else {
            ArrayList<Account> userModels = SsoManager.loadAccounts(
                    SdkCore.getCurrentContext(), true);
            // showBack is set here only when Tools.getLoginType() is empty. It is true when at
            // least one saved account exists or the request is cancelable. Otherwise the
            // TitleBarConfig default stays.
            if (TextUtils.isEmpty(Tools.getLoginType())) {
                pageConfigObj.titleBarConfig.showBack = (userModels != null &&
                        userModels.size() > 0) ||
                        loginSettings.cancelable;
            }
        }

        // Subscribes to notification 4002, which onNotification answers by closing the page.
        pageConfigObj.eventIds = new int[] { 4002 };
        boolean hasAccounts = SsoManager.hasAccounts(context);
        // The status bar is translucent only when all three conditions hold. For example,
        // cancelable false, no saved accounts and flow 0 give true, while a single saved account
        // gives false.
        pageConfigObj.translucentStatusBar = !loginSettings.cancelable &&
                !hasAccounts &&
                loginSettings.flow != 1;
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // The context is cast to Activity, so this page must be created with an Activity context.
        Activity currentActivity = (Activity) context;
        if (LoginManager.isSsoEnabled()) {
            View reloginView = view.findViewById(R.id.kryptanium_game_relogin);
            TextView reloginInfoView = (TextView) view
                    .findViewById(R.id.kryptanium_game_relogin_info);
            SsoLoginUser user = SsoLoginUser.loadSsoUser(currentActivity);
            if (user != null) {
                // Only loginType 4 makes the relogin row visible, with the quick-launch relogin
                // text. Other types leave the row as the layout declares it.
                switch (user.loginType) {
                    case 4:
                        reloginView.setVisibility(View.VISIBLE);
                        reloginInfoView.setText(R.string.kt_quicklaunch_relogin);
                        break;
                    default:
                        break;
                }
            }

        }

        // active the privacy link
        privacyText = (KTLinkableTextView) view
                .findViewById(R.id.kryptanium_loginorregister_privacy);
        String styePreString = currentActivity.
                getString(R.string.kt_terms_agreement);
        String styleString = currentActivity.getString(R.string.kt_terms_agreement_link);
        privacyText.setLinkText(styleString);
        // The link text and listener are set before the full text is applied, so a tap on the link
        // reaches onPrivacyLinkClick.
        privacyText.linkClickListener = this;
        privacyText.setLinkableText(styePreString);

        // show is called only after the relogin row and the privacy text are bound.
        super.show();
    }

    @Override
    public void onPrivacyLinkClick(View linkHitItem, String url) {
        // The keyboard is hidden before the terms page opens, and the returned request tag is
        // registered with the page.
        ViewUtils.hideKeyboard(contentView);
        super.addRequestTag(PageUtils.showTermsAgreement(context, this));
        privacyText.invalidate();
    }

    @Override
    public void initialize(Context context) {
        // When this page hosts the login request and no one is logged in, notification 4021 is
        // posted.
        if (loginSettings.host == this && !LoginManager.isLoggedIn()) {
            NotificationCenter.postNotificationWithId(4021);
        }
        // In flow 1, if the main navigator has no pages left, the hosting screen is dismissed.
        if (loginSettings.flow == 1) {
            FlipperController fc = ActivityStarter.getMainNavigator();
            if (fc != null && fc.getPageCount() == 0) {
                ActivityStarter.dismiss();
            }
        }
        super.initialize(context);

    }

    @Override
    public void onNotification(Notification note) {
        if (note.matchesId(4002)) {
            super.animateOut(context);
        }
    }

    @Override
    public void onViewClick(View v) {
        // Region code 0 gives type 1, which opens the phone register and phone login pages. Any
        // other code gives type 0, which opens email registration and username login.
        int type = RegionSettings.getRegionCode() == 0 ? 1 : 0;
        int id = v.getId();
        if (id == R.id.kryptanium_login_landing_register) {
            if (type == 0) {
                HashMap<String, Object> argsMap = new HashMap<String, Object>();
                argsMap.put("login_settings", loginSettings);
                EmailRegisterPage emailRegisterPage = new EmailRegisterPage(context,
                        null, argsMap);
                super.openPage(context, emailRegisterPage);
            } else {
                HashMap<String, Object> argsMap = new HashMap<String, Object>();
                argsMap.put("login_settings", loginSettings);
                RegisterPhonePage phoneRegisterPage = new RegisterPhonePage(context,
                        null, argsMap);
                super.openPage(context, phoneRegisterPage);
            }
        } else if (id == R.id.kryptanium_login_landing_login) {
            if (type == 0) {
                HashMap<String, Object> argsMap = new HashMap<String, Object>();
                // UsernameLoginPage reads the request under "settings", not "login_settings".
                argsMap.put("settings", loginSettings);
                UsernameLoginPage loginPage = new UsernameLoginPage(context, null,
                        argsMap);
                super.openPage(context, loginPage);
            } else {
                HashMap<String, Object> argsMap = new HashMap<String, Object>();
                argsMap.put("login_settings", loginSettings);
                PhoneLoginPage phoneLoginPage = new PhoneLoginPage(context, null,
                        argsMap);
                super.openPage(context, phoneLoginPage);
            }
        } else if (id == R.id.kryptanium_game_relogin) {
            // The SSO user is reloaded at click time. Only loginType 4 calls loginGameUser with
            // this page as listener, and the loading indicator shown here is cleared in
            // onLoginResult.
            SsoLoginUser user = SsoLoginUser.loadSsoUser(context);
            if (user != null) {
                switch (user.loginType) {
                    case 4:
                        super.showLoading();
                        LoginManager.loginGameUser(user.gameUserId, false, this);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onLoginResult(boolean result, String extra, KTUser user, KTError error) {
        // Loading is hidden before branching, so it clears on both success and failure.
        super.hideLoading();
        // On success a toast is shown only while ElmeTia is showing, then completeLogin finishes
        // with these settings. Failures show the error.
        if (result) {
            if (ElmeTia.isShowing()) {
                AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext()
                        .getString(R.string.kt_login_success), user.getNickname()));
            }
            LoginManager.completeLogin(context, loginSettings, this);
        } else {
            PageUtils.showKTError(error);
        }
    }

    @Override
    public void loadMessages(Context context) {
        // Flow 0 always closes the page. Flow 1 closes it only when the account list loads
        // (non-null, even if empty) and no login type is recorded. Any other flow keeps the page
        // open.
        if (loginSettings.flow == 0) {
            super.animateOut(context);
        } else if (loginSettings.flow == 1) {
            ArrayList<Account> users = SsoManager.loadAccounts(context, true);
            if (users != null && TextUtils.isEmpty(Tools.getLoginType())) {
                super.animateOut(context);
            }
        }
    }
}
