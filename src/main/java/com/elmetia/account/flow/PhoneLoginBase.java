/*
 * Sets up phone-number forms for subclasses, which assign the view-id fields before onViewCreated
 * runs; each non-zero id becomes a validated field or button. The phone, password and code fields
 * all gate submitButton. sendCodeButton is gated by the phone and password fields and by a
 * condition that the shared SMS countdown is idle. A send-code click calls
 * UserApi.requestSmsVerifyCode, and onResult starts the countdown on success. The CountdownTimer
 * callbacks then relabel the send-code button and re-check its condition. The chosen country sets
 * the shown area code and, for CN, adds a LengthRule(11) to the phone field.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.common.AppUtils;
import com.elmetia.context.PhoneAreaCodes;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper.MenuParams;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;
import com.elmetia.form.LengthRule;
import com.elmetia.form.MinLengthRule;
import com.elmetia.form.RuleFactory;
import com.elmetia.form.VisibilityCondition;
import com.elmetia.model.GameInfo;
import com.elmetia.cache.Request;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.CountdownTimer;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.PhotoMenuItem;

import java.util.HashMap;
import java.util.Locale;

/**
 * Base for SMS verify code based interfaces, such as cell phone number registration, retrieve password.
 */
public abstract class PhoneLoginBase extends BasePage implements
        CountdownTimer.Listener {

    /**
     * Set from the default locale in onViewCreated, or from the picker, and may stay null. Its
     * areaCode is sent with SMS requests.
     */
    public GameInfo     countryInfo;
    /**
     * Tag of the last SMS request. onResult ignores responses carrying any other tag.
     */
    int     pendingRequestId;

    /**
     * A view id of 0 means the view is absent. Subclasses set these before onViewCreated reads
     * them.
     */
    public int submitViewId;
    public int sendCodeViewId;
    public int phoneViewId;
    public int countryCodeViewId;
    public int passwordViewId;
    public int codeViewId;
    /**
     * Both values are passed unchanged to UserApi.requestSmsVerifyCode.
     */
    public int sendCodeType;
    public String verificationScene;

    public FormValidator submitButton;
    public FormValidator sendCodeButton;

    public FieldValidator phoneField;
    public FieldValidator passwordField;
    public FieldValidator codeField;

    /**
     * Created once and reused, so removeRule removes the same instance that was added for CN.
     */
    public VisibilityCondition.Rule phoneValidator;
    public VisibilityCondition  fieldChecker;

    public PhoneLoginBase(Context context, Intent intent,
            HashMap<String, Object> argsMap) {
        super(context, intent, argsMap);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // submitButton is later used without a null check, so submitViewId has to be non-zero.
        if (submitViewId != 0) {
            submitButton = new FormValidator(view.findViewById(submitViewId));
        }
        if (sendCodeViewId != 0) {
            sendCodeButton = new FormValidator(view.findViewById(sendCodeViewId));
            // The SMS countdown from AppUtils is shared, so this page registers as its listener
            // here. initialize sets the listener back to null.
            final CountdownTimer countdown = AppUtils.getSmsCountdown();
            countdown.setListener(this);
            // The condition fails while the countdown runs, which keeps the send-code button
            // disabled. onStarted and onFinished call refresh so the condition is checked again.
            fieldChecker = new VisibilityCondition() {

                @Override
                public boolean isSatisfied() {
                    return !countdown.isRunning();
                }
            };
            sendCodeButton.addCondition(fieldChecker);
        }

        // The phone field is wired only when the view is an EditText. The min-length rule of 2
        // means a single digit keeps both buttons disabled.
        if (phoneViewId != 0 && view.findViewById(phoneViewId) instanceof EditText) {
            phoneField = new FieldValidator((TextView) view.findViewById(phoneViewId));
            phoneField.addRule(RuleFactory.notEmptyRule());
            phoneField.addRule(new MinLengthRule(2));
            submitButton.addField(phoneField);
            if (sendCodeButton != null) {
                sendCodeButton.addField(phoneField);
            }
        }
        // The passwordViewId input is made visible and becomes passwordField, and it gates both the
        // submit and send-code buttons.
        if (passwordViewId != 0) {
            TextView passwordInput = (TextView) view.findViewById(passwordViewId);
            passwordInput.setVisibility(View.VISIBLE);
            passwordField = new FieldValidator(passwordInput);
            PageUtils.addPasswordRules(passwordField);
            submitButton.addField(passwordField);
            if (sendCodeButton != null) {
                sendCodeButton.addField(passwordField);
            }
        }
        // The codeViewId input becomes codeField and gates only the submit button.
        if (codeViewId != 0) {
            codeField = new FieldValidator((TextView) view.findViewById(codeViewId));
            codeField.addRule(RuleFactory.notEmptyRule());
            codeField.addRule(new MinLengthRule(2));
            submitButton.addField(codeField);
        }

        // The locale's country, such as "CN", is looked up for the starting country; a failed
        // lookup leaves countryInfo null.
        String country = Locale.getDefault().getCountry();
        if (country != null) {
            countryInfo = PhoneAreaCodes.findByCountryCode(context, country);
        }
        if (countryCodeViewId != 0) {
            refreshCountryCode();
        }
        // active the buttons
        if (sendCodeButton != null) {
            sendCodeButton.refreshState();
        }
        // Refreshed after every field is attached, so each button's first enabled state matches
        // the current input.
        submitButton.refreshState();
    }

    public void refreshCountryCode() {
        // A null countryInfo leaves the label and all inputs untouched.
        if (countryInfo != null) {
            ((TextView) contentView.findViewById(countryCodeViewId)).setText(
                    countryInfo.countryCode + "+" + countryInfo.areaCode);
            // Choosing CN adds the LengthRule(11); any other country removes that same rule
            // instance. Both paths then re-validate the phone field. refreshCountryCode uses
            // phoneField without a null check, so any subclass that sets countryCodeViewId also
            // needs a phone EditText.
            if ("CN".equalsIgnoreCase(countryInfo.countryCode)) {
                if (phoneValidator == null) {
                    phoneValidator = new LengthRule(11);
                }
                phoneField.addRule(phoneValidator);
                phoneField.revalidate();
            } else {
                phoneField.removeRule(phoneValidator);
                phoneField.revalidate();
            }
            // Every country change clears all three inputs, so text typed under the old rules is
            // discarded.
            if (phoneViewId != 0) {
                ((EditText) contentView.findViewById(phoneViewId)).setText("");
            }
            if (passwordViewId != 0) {
                ((EditText) contentView.findViewById(passwordViewId)).setText("");
            }
            if (codeViewId != 0) {
                ((EditText) contentView.findViewById(codeViewId)).setText("");
            }
        }
    }

    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == sendCodeViewId) {
            // With no country (neither the locale nor a stored region matched) no area code is
            // sent. The button stays disabled until onResult re-enables it on failure.
            String countryCode = countryInfo != null ? countryInfo.areaCode : null;
            final CountdownTimer countdown = AppUtils.getSmsCountdown();
            // Clicks are ignored while the countdown runs. Otherwise the button is disabled before
            // the request, which blocks repeat sends until onResult.
            if (!countdown.isRunning()) {
                v.setEnabled(false);
                pendingRequestId = UserApi.requestSmsVerifyCode(countryCode,
                        verificationScene, sendCodeType, this);
                super.addRequestTag(pendingRequestId);
            }

        } else if (id == countryCodeViewId) {
            ViewUtils.hideKeyboard(contentView);
            GameInfo currentCountry = null;
            if (countryInfo != null) {
                currentCountry = PhoneAreaCodes.findByCountryCode(context, countryInfo.countryCode);
            }
            MenuParams params = new MenuParams();
            params.anchorView = v;
            params.styleConfig = new MenuDialog.OnItemSelectedListener() {

                @Override
                public void onItemSelected(MenuDialog menuDialog, MenuItem item) {
                    // The new country is applied only when its country code differs, so picking
                    // the current country keeps what the user typed.
                    GameInfo newCountry = (GameInfo) ((PhotoMenuItem) item).getData();
                    if (countryInfo == null || !countryInfo.countryCode.equals(newCountry.countryCode)) {
                        countryInfo = newCountry;
                        refreshCountryCode();
                    }
                }
            };
            super.onEvent(params);

            PageUtils.showCountryPicker(context, currentCountry, params);
        }
    }

    @Override
    public void initialize(Context context) {
        // Detaches the shared countdown and releases both validators before BasePage.initialize
        // runs.
        CountdownTimer countdown = AppUtils.getSmsCountdown();
        countdown.setListener(null);
        submitButton.release();
        if (sendCodeButton != null) {
            sendCodeButton.release();
        }
        super.initialize(context);
    }


    @Override
    public void onResult(Request request, boolean result, Object data, Object userData) {
        // Success starts the countdown only if it is idle, and refreshes fieldChecker through
        // onStarted. Failure re-enables the send-code view and shows the error passed in userData.
        if (pendingRequestId == request.tag) {
            if (result) {
                final CountdownTimer countdown = AppUtils.getSmsCountdown();
                if (!countdown.isRunning()) {
                    countdown.start();
                }
                AppUtils.showToastById(R.string.kt_verification_code_sent);
            } else {
                rootView.findViewById(sendCodeViewId).setEnabled(true);
                PageUtils.showKTError(userData);
            }
        }
    }

    @Override
    public void onStarted(CountdownTimer timer) {
        fieldChecker.refresh();
    }

    /**
     * Every tick writes the remaining value into the send-code label using kt_seconds_countdown.
     */
    @Override
    public void onTick(CountdownTimer timer, int tick) {
        ((TextView) contentView.findViewById(sendCodeViewId)).setText(AppUtils.formatString(
                context.getString(R.string.kt_seconds_countdown), (Object) tick));
    }

    @Override
    public void onFinished(CountdownTimer timer) {
        // Refreshing the condition re-enables the send-code button once the countdown ends, and
        // the label returns to its normal text.
        fieldChecker.refresh();
        ((TextView) contentView.findViewById(sendCodeViewId)).setText(context
                .getString(R.string.kt_get_verification_code));
    }
}
