/*
 * Collects an email and password, checks the password with Tools.checkPasswordRule and registers
 * through LoginManager, which reports back to onLoginResult. On success the views change in place:
 * inputs, register button and terms text are hidden, while the sent icon, the email label and the
 * determine button appear. All views are looked up in onViewCreated except usernameInput and
 * passwordInput, which are set only on a register tap, and onLoginResult, which hides them,
 * depends on that tap having run. Notification 4002 makes the page animate in again.
 */
package com.elmetia.account.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.Tools;
import com.elmetia.context.AppSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;
import com.elmetia.form.RuleFactory;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

/**
 * Registers with email and password through LoginManager.registerWithEmail. On success the same page
 * switches to an "email sent" state, and its determine button leads to CompleteProfilePage.
 */
public class EmailRegisterPage extends BasePage implements
        KTAccountManager.KTLoginListener, KTLinkableTextView.OnLinkClickListener {
    /**
     * Stays null when params are null; it is passed unchanged to CompleteProfilePage, which
     * replaces null with a new LoginRequest.
     */
    public LoginRequest loginSettings;

    /**
     * Created in onViewCreated and tied to the register button through the username and password
     * field rules.
     */
    public FormValidator registerButtonHelper;
    public TextView registerButton;
    public TextView determineButton;

    public ImageView emailIcon;
    public TextView emailLabel;

    /**
     * Assigned on each register tap rather than in onViewCreated; onLoginResult hides both.
     */
    public TextView usernameInput;
    public TextView passwordInput;
    public TextView descriptionText;
    public KTLinkableTextView privacyTextView;

    public EmailRegisterPage(Context context, Intent intent,
                             HashMap<String, Object> params) {
        super(context, intent, params);

        if (params != null) {
            loginSettings = (LoginRequest) params.get("login_settings");
        }

    }

    @Override
    public void configurePage(PageConfig conf) {
        super.configurePage(conf);

        conf.layoutResId = R.layout.kryptanium_register_with_email;

        conf.pageId = "register_email";

        conf.clickIds = new int[]{
                R.id.kryptanium_emailregister_register,
                R.id.kryptanium_emailregister_determine
        };

        conf.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        conf.titleBarConfig.showBack = true;
        conf.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_sign_up_elmetia);

        // Notification 4002 is received in onNotification.
        conf.eventIds = new int[]{
                4002,
        };
    }

    @Override
    public void onViewClick(View v) {

        int viewId = v.getId();

        if (viewId == R.id.kryptanium_emailregister_register) {
            usernameInput = (TextView) rootView
                    .findViewById(R.id.kryptanium_emailregister_username);
            // The username is trimmed and passed as the email argument; the password is taken
            // exactly as typed.
            String username = usernameInput.getText().toString().trim();

            passwordInput = (TextView) rootView
                    .findViewById(R.id.kryptanium_emailregister_password);
            String password = passwordInput.getText().toString();

            // When the password rule check fails, no request is sent and no loading is shown.
            if (Tools.checkPasswordRule(context, password)) {
                this.showLoading();
                // The page is its own KTLoginListener, so the outcome arrives in onLoginResult.
                this.addRequestTag(LoginManager.registerWithEmail(username, password, this));
            }
        } else if (viewId == R.id.kryptanium_emailregister_determine) {
            // The settings travel under "login_settings", the key CompleteProfilePage reads.
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("login_settings", loginSettings);
            CompleteProfilePage page = (CompleteProfilePage) new CompleteProfilePage(context, null, param);
            openPage(context, page);
        }
    }

    @Override
    public void initialize(Context context) {
        // Precondition: registerButtonHelper must already exist, which holds only after
        // onViewCreated has run; it is released before the base initialization.
        registerButtonHelper.release();
        super.initialize(context);
    }

    @Override
    public void onViewCreated(Context context, View rootView) {

        super.onViewCreated(context, rootView);

        // The context must be an Activity; it supplies the terms strings below.
        Activity activity = (Activity) context;

        registerButtonHelper = new FormValidator(
                rootView.findViewById(R.id.kryptanium_emailregister_register));
        emailIcon = (ImageView) rootView.findViewById(R.id.kryptanium_emailicon);
        emailLabel = (TextView) rootView.findViewById(R.id.kryptanium_email_username);
        determineButton = (TextView) rootView.findViewById(R.id.kryptanium_emailregister_determine);
        registerButton = (TextView) rootView.findViewById(R.id.kryptanium_emailregister_register);
        descriptionText = (TextView) rootView.findViewById(R.id.kryptanium_email_description);
        FieldValidator usernameField = new FieldValidator(
                (TextView) rootView
                        .findViewById(R.id.kryptanium_emailregister_username));
        usernameField.addRule(RuleFactory.notEmptyRule());

        FieldValidator passwordField = new FieldValidator(
                (TextView) rootView
                        .findViewById(R.id.kryptanium_emailregister_password));
        PageUtils.addPasswordRules(passwordField);

        registerButtonHelper.addField(usernameField);
        registerButtonHelper.addField(passwordField);
        registerButtonHelper.refreshState();

        privacyTextView = (KTLinkableTextView) rootView.findViewById(R.id.kryptanium_emailregister_privacy);

        // The link text and click listener are set before setLinkableText receives the full
        // agreement text.
        String privacyPolicy = activity.getString(R.string.kt_terms_agreement);
        String privacyPolicyData = activity.getString(R.string.kt_terms_agreement_link);
        privacyTextView.setLinkText(privacyPolicyData);
        privacyTextView.linkClickListener = this;
        privacyTextView.setLinkableText(privacyPolicy);

        this.show();
    }

    @Override
    public void onPrivacyLinkClick(View v, String data) {
        // The keyboard is hidden before the terms open, the request tag from showTermsAgreement is
        // kept with the page, and the text view is redrawn.
        ViewUtils.hideKeyboard(rootView);
        this.addRequestTag(PageUtils.showTermsAgreement(context, this));
        this.privacyTextView.invalidate();
    }

    @Override
    public void onNotification(Notification event) {
        super.onNotification(event);
        if (event.matchesId(4002)) {
            animateIn(context);
        }
    }

    @Override
    public void onLoginResult(boolean success, KTUser user, KTError e) {
        hideLoading();
        if (success) {
            // The time recorded here feeds the five-minute send limit in EmailVerifyPage.
            AppSettings.lastEmailSendingTime = System.currentTimeMillis();


            emailIcon.setBackgroundResource(R.drawable.kt_icon_email_sent);
            emailLabel.setVisibility(View.VISIBLE);
            // When the login user has no email, the label is shown with its existing text.
            if(!TextUtils.isEmpty(LoginManager.getLoginUser().email)){
                emailLabel.setText(LoginManager.getLoginUser().email);
            }
            determineButton.setVisibility(View.VISIBLE);
            privacyTextView.setVisibility(View.GONE);
            usernameInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            descriptionText.setText(R.string.kt_verification_email);
        } else {
            PageUtils.showKTError(e);
        }
    }
}
