/*
 * Collects a password for binding the email given in params, checks it locally, and calls
 * UserApi.bindAccount. On result 1, the login user gets that email and a bind status of 1 and is
 * saved. BindEmailSuccessPage is then pushed with the same params map, and that page sends the
 * activation email. A FormValidator tied to the confirm view applies the shared password rules to
 * the input field.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.user.api.UserApi;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;

import java.util.HashMap;

import org.json.JSONObject;

public class SetEmailPasswordPage extends BasePage {
	public EditText mPasswordInput;
	public TextView mDescribe;
	public String mEmail;
	public HashMap<String, Object> mParams;
	
	public SetEmailPasswordPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		mEmail = (String) params.get("email");
		// The whole params map is kept, so BindEmailSuccessPage receives the same "email" and
		// "originController" entries.
		mParams = params;
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kt_user_set_email_pwd_layout;
		pageConfig.pageId = "bind_email_reset_password";
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.showBack = true;
		pageConfig.titleBarConfig.title = context.getString(R.string.kt_bind_email);
		pageConfig.clickIds = new int[] { R.id.kryptanium_confrim };
	}

	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		mPasswordInput = (EditText) root.findViewById(R.id.kryptanium_user_change_edit_two);
		mDescribe = (TextView) root.findViewById(R.id.kryptanium_title_describe);
		mDescribe.setText(mEmail);
		// The form validator is bound to the confirm view. addPasswordRules applies the password
		// field's rules.
		final FormValidator mValidator = new FormValidator(root.findViewById(R.id.kryptanium_confrim));
		FieldValidator passwordValidator = new FieldValidator(mPasswordInput);
		PageUtils.addPasswordRules(passwordValidator);
		mValidator.addField(passwordValidator);
		mValidator.refreshState();
		show();
	}

	@Override
	public void onViewClick(View v) {
		int viewId = v.getId();
		if (R.id.kryptanium_confrim == viewId) {
			final String password = mPasswordInput.getText().toString();
			// The visibility test passes whenever the field is shown, so an empty password still
			// reaches the length check below. The else branch is reached only when the field is
			// hidden and its text is empty.
			if ((mPasswordInput != null && mPasswordInput.getVisibility() != View.GONE)	|| (password != null && password.length() >= 1)) {
				// Accepted lengths are 6 to 18 inclusive. For example, 5 or 19 characters show the
				// rule toast with 6 and 18 filled in.
				if (password.length() > 18 || password.length() < 6) {
					AppUtils.showToast(AppUtils.formatString(context.getString(R.string.kt_rule_password), new Object[]{6, 18}));
					return;
				}
				// Only ASCII letters and digits pass, so a password such as abc_123 is rejected.
				if (!password.matches("^[a-zA-Z0-9]+$")) {
					AppUtils.showToastById(R.string.kt_rule_password_character);
					return;
				}
				// Only the email and the password are sent, and the two other arguments are null.
				SetEmailPasswordPage.this.addRequestTag(UserApi.bindAccount(mEmail, null, password, null, SetEmailPasswordPage.this));
			} else {
				AppUtils.showToast(AppUtils.formatString(context.getString(R.string.kt_rule_password), new Object[]{6, 18}));
			}
		}
	}
	
	@Override
	public void onResult(Request request, boolean success, Object data, Object error) {
		if (success) {
			JSONObject result = (JSONObject)data;
			if (result.optInt("result") == 1) {
				final UserInfo2 user = LoginManager.getLoginUser();
				user.email = mEmail;
				user.emailBindStatus = 1;
				// The updated user is saved before the next page is pushed.
				LoginManager.saveCurrentUser(context);
				super.pushWithoutAnimation(new BindEmailSuccessPage(context, null, mParams));
			} else {
				PageUtils.showKTError(error);
			}
		} else{
			// A failed request shows an error only when the error is a KTError. Any other failure
			// shows nothing.
			if(error instanceof KTError){
				PageUtils.showKTError(error);
			}
		}
	}
	
}
