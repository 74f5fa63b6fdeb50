/*
 * One page handles five account edits, chosen by the intent's "type": password (0), nickname (1),
 * bind email (2), username (4) and bio (5). bindViews hides every control, then onViewCreated
 * reveals the ones the type needs and only after that sets up validators, because setupValidators
 * reads inputTwo's visibility. A confirm tap runs validate, sends the matching UserApi request
 * with this page as callback, and tags the request. onResult then updates the logged-in user and
 * storage, or shows the error. Email binding is a two-step chain told apart by request tag, and
 * emailPending records that a follow-up email page was pushed.
 */
package com.elmetia.pages;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.SdkCore;
import com.elmetia.cache.Request;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;
import com.elmetia.form.LengthRule;
import com.elmetia.form.RuleFactory;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.user.api.UserApi;
import com.elmetia.util.Persistence;
import com.elmetia.util.ViewUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用户设置界面. 可以设置密码,修改昵称,修改用户名,绑定邮箱,修改简介
 *
 */
@TargetApi(5)
public class ChangeUserInfoPage extends BasePage {
	/**
	 * These constants match the type values used in setupValidators and validate. The other
	 * switches use the bare numbers.
	 */
	private final static int CREATE_NICKNAME = 1;
	private final static int BIND_EMAIL = 2;
	private final static int CREATE_USERNAME = 4;
	private final static int BIO = 5;

	public TextView confirmButton;

	public int type;

	public HashMap<String, Object> extras;

	public EditText inputOne;
	public EditText inputTwo;
	public TextView tipView;
	public ImageView iconView;
	public TextView emailTipView;
	
	/** 绑定邮箱界面的提示类型. 2 提示奖励, 3 提示输入邮箱, 其他为默认提示 */
	public int bindingType = 1;
	//检查邮箱是否可以绑定的请求
	public int emailRequestId;
	//绑定邮箱的请求
	public int checkRequestId;

	/**
	 * Set when SetEmailPasswordPage or BindEmailSuccessPage is pushed, cleared in loadMessages,
	 * and read in initialize.
	 */
	public boolean emailPending;

	public ChangeUserInfoPage(Context context, Intent data, HashMap<String, Object> extras) {
		super(context, data, extras);
		// The intent must not be null here. A missing "type" extra gives 0, the password mode.
		this.type = data.getIntExtra("type", 0);

		if (extras != null) {
			this.extras = extras;
			if (extras.containsKey("bindingType")) {
				// The value must be stored as an Integer, because a null value fails when it is
				// unboxed.
				bindingType = (Integer) extras.get("bindingType");
			}
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		// 各个设置界面共用这个layout页面。只是一些状态和文案有所区别
		config.layoutResId = R.layout.kryptanium_user_set_info_layout;
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.showBack = true;
		config.clickIds = new int[] { R.id.kryptanium_confrim };

		// Any type other than 0, 1, 2, 4 and 5 keeps only what super set.
		switch (type) {
		case 0: {
			config.pageId = "change_password";
			config.titleBarConfig.title = context.getString(R.string.kt_set_password);
			break;
		}

		case 1: {
			config.pageId = "change_nickname";
			config.titleBarConfig.title = context.getString(R.string.kt_create_nickname);
			break;
		}

		case 2: {
			config.pageId = "bind_email";
			config.titleBarConfig.title = context.getString(R.string.kt_bind_email);
			break;
		}

		case 4: {
			config.pageId = "change_username";
			config.titleBarConfig.title = context.getString(R.string.kt_create_username);
			break;
		}

		case 5: {
			config.pageId = "change_bio";
			config.titleBarConfig.title = context.getString(R.string.kt_bio);
			break;
		}

		default:
			break;
		}

	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		bindViews(contentView);

		switch (type) {
		case 0: {
			inputOne.setVisibility(View.VISIBLE);
			inputTwo.setVisibility(View.VISIBLE);

			// Only the old-password field is masked and capped at 18 characters here. inputTwo
			// keeps the input type its layout gives it.
			inputOne.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			inputOne.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
			inputOne.setHint(this.context.getString(R.string.kt_input_oldpassword));
			inputTwo.setHint(this.context.getString(R.string.kt_input_newpassword));

			confirmButton.setVisibility(View.VISIBLE);
			break;
		}

		case 1: {
			inputOne.setVisibility(View.VISIBLE);
			tipView.setVisibility(View.VISIBLE);
			tipView.setText(R.string.kt_tip_change_nickname);
			// The hint template receives the bounds 1 and 128, the same range as the nickname
			// LengthRule in setupValidators.
			String hint = AppUtils.formatString(this.context.getString(R.string.kt_input_nickname), 1, 128);
			inputOne.setHint(hint);
			// Pre-fills the current nickname. getLoginUser() is dereferenced directly, so a
			// logged-in user is required.
			inputOne.setText(LoginManager.getLoginUser().nickname);
			confirmButton.setVisibility(View.VISIBLE);
			break;
		}

		case 2: {
			tipView.setVisibility(View.VISIBLE);
			int resId = -1;
			int resText = -1;
			// bindingType 2 selects the reward icon and text, 3 the functionality prompt, and 1 or
			// any other value the default email icon and text.
			switch (bindingType) {
			case 2:
				resId = R.drawable.kt_icon_reward;
				resText = R.string.kt_enter_email_reward;
				break;
			case 3:
				resId = R.drawable.kt_icon_functionality;
				resText = R.string.kt_to_enter_email;
				break;
			default:
				resId = R.drawable.kt_icon_email;
				resText = R.string.kt_binding_email_to;
				break;
			}
			iconView.setBackgroundResource(resId);
			tipView.setText(resText);

			inputOne.setVisibility(View.VISIBLE);
			inputOne.setHint(context.getString(R.string.kt_input_email));
			confirmButton.setVisibility(View.VISIBLE);
			break;
		}

		// 用户修改用户名，最多30个字符
		case 4: {
			inputOne.setVisibility(View.VISIBLE);
			// The 30-character filter matches the username LengthRule, but validate also requires
			// at least 2 letters or digits.
			inputOne.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });

			tipView.setVisibility(View.VISIBLE);
			tipView.setText(R.string.kt_create_username_tip);
			String hint = AppUtils.formatString(this.context.getString(R.string.kt_input_username), 1, 128);
			inputOne.setHint(hint);
			inputOne.setText(LoginManager.getLoginUser().username);
			confirmButton.setVisibility(View.VISIBLE);
			break;
		}

		case 5: {
			inputOne.setVisibility(View.VISIBLE);
			tipView.setVisibility(View.VISIBLE);
			tipView.setText(R.string.kt_write_bio);

			inputOne.setHint(R.string.kt_write_bio);
			inputOne.setText(LoginManager.getLoginUser().bio);
			confirmButton.setVisibility(View.VISIBLE);
			break;
		}

		default:
			break;
		}

		// This must come after the visibility changes above, because setupValidators adds a second
		// field only when inputTwo is visible.
		this.setupValidators(type);
		super.show();
	}

	public void bindViews(View contentView) {
		inputOne = (EditText) contentView.findViewById(R.id.kryptanium_user_change_edit_one);
		inputTwo = (EditText) contentView.findViewById(R.id.kryptanium_user_change_edit_two);
		confirmButton = (TextView) contentView.findViewById(R.id.kryptanium_confrim);
		iconView = (ImageView) contentView.findViewById(R.id.kt_iv_title_describe);
		tipView = (TextView) contentView.findViewById(R.id.kryptanium_title_describe);
		emailTipView = (TextView) contentView.findViewById(R.id.kt_title_describe_email);
		// Everything starts hidden so each type in onViewCreated turns on only what it uses.
		// emailTipView reappears only on an already-registered email result.
		confirmButton.setVisibility(View.GONE);

		tipView.setVisibility(View.GONE);
		inputOne.setVisibility(View.GONE);
		inputTwo.setVisibility(View.GONE);
		emailTipView.setVisibility(View.GONE);
	}

	@Override
	public void onViewClick(View view) {
		int requestId = 0;
		switch (type) {
		case 0: {
			ViewUtils.hideKeyboard(contentView);
			String oldPassword = inputOne.getText().toString();
			String newPassword = inputTwo.getText().toString();
			// Both passwords must pass the length and character checks and must also differ.
			// Otherwise no request is sent and requestId stays 0.
			if (validate(oldPassword) && validate(newPassword)) {
				if (newPassword.equals(oldPassword)) {
					AppUtils.showToastById(R.string.kt_warning_same_oldpassword_and_newpassword);
					return;
				}
				requestId = UserApi.resetPassword(oldPassword, newPassword, this);
			}
			break;
		}

		case 1: {
			ViewUtils.hideKeyboard(inputOne);
			if (validate(null)) {
				// The logged-in user is copied, and only the copy receives the new nickname before
				// it is sent.
				UserInfo2 userinfo = LoginManager.getLoginUser().copy();
				userinfo.nickname = inputOne.getText().toString();
				super.showLoading();
				requestId = UserApi.modifyProfile(userinfo, null, null, this);
			}
			break;
		}

		case 2: {
			String email = inputOne.getText().toString();
			if (validate(null)) {
				// This first step only asks whether the email can be bound. The actual bind
				// request is sent from onResult.
				requestId = UserApi.checkBindAccount(email, null, this);
				emailRequestId = requestId;//记录请求,返回时根据requestId区分。
			}
			break;
		}

		case 4: {
			ViewUtils.hideKeyboard(inputOne);
			if (validate(null)) {
				UserInfo2 userinfo = LoginManager.getLoginUser().copy();
				userinfo.username = inputOne.getText().toString();
				requestId = UserApi.renameAccount(userinfo, this);
			}
			break;
		}
		case 5: {
				ViewUtils.hideKeyboard(inputOne);
				UserInfo2 userinfo = LoginManager.getLoginUser().copy();
				// Unlike the other types, the bio is trimmed and sent without calling validate.
				userinfo.bio = inputOne.getText().toString().trim();
				super.showLoading();
				requestId = UserApi.modifyProfile(userinfo, null, null, this);
			break;
		}
		default:
			break;
		}

		// Loading and tagging happen only when a request was started. A failed check leaves
		// requestId at 0.
		if (requestId > 0) {
			super.showLoading();
			super.addRequestTag(requestId);
		}
	}

	@Override
	public void onResult(Request request, boolean succeeded, Object result, Object extra) {
		super.hideLoading();
		switch (type) {
		case 0: {
			if (succeeded) {
				AppUtils.showToastById(R.string.kt_update_success);
				super.animateIn(this.context);
			} else {
				PageUtils.showKTError(extra);
			}
			break;
		}
		case 1: {
			if (succeeded) {
				super.animateIn(this.context);
			} else {
				PageUtils.showKTError(extra);
			}
			break;
		}

		case 2: {
			String email = inputOne.getText().toString();
			// Both email steps return to this method, so request.tag is compared with the stored
			// ids to tell the availability check from the bind.
			if (emailRequestId == request.tag) {//检查邮箱的请求返回
				if (succeeded) {
					JSONObject jsObj = (JSONObject) result;
					// optInt gives 0 when "result" is missing. A value of 0, or one above 2,
					// matches no branch and only hides emailTipView.
					int map = jsObj.optInt("result");
					emailTipView.setVisibility(View.GONE);
					
					//map 小于0 代表已注册,1是可以绑定，2是该邮箱仅注册不激活
					//map=-1，界面显示邮箱已经注册
					if (map < 0) {
						// For -1, the email moves into emailTipView, the input is cleared and the
						// tip switches to the already-registered text.
						emailTipView.setVisibility(View.VISIBLE);
						emailTipView.setText(email);
						inputOne.setText(null);
						tipView.setText(R.string.kt_email_already_registered);
					}else {
					    if (map == 2) {// 该邮箱仅注册不激活
							if (extras == null) {
								extras = new HashMap<String, Object>();
							}
							extras.put("email", email);
							emailPending = true;
							super.pushWithoutAnimation(new SetEmailPasswordPage(context, null, extras));
						} else if (map == 1) {// 已经可以绑定
							// The bind request is tagged so that its answer is matched against
							// checkRequestId below.
							checkRequestId = UserApi.bindAccount(email, null, null, null, this);
							super.addRequestTag(checkRequestId);
						}
					}
					
				} else {
					PageUtils.showKTError(extra);
				}
			}else if (checkRequestId == request.tag) {//发送绑定邮箱httpRequest，收到的是成功or失败
				if (succeeded) {
					JSONObject jsObj = (JSONObject) result;
					int map = jsObj.optInt("result");
					// Only a result of 1 counts as bound. The local user then gets the email with
					// emailStatus 1 and is saved before the success page opens.
					if (map == 1) {
						UserInfo2 userinfo = LoginManager.getLoginUser();
						userinfo.email = email;
						userinfo.emailStatus = 1;
						LoginManager.saveCurrentUser(context);
						emailPending = true;
						if (extras == null) {
							extras = new HashMap<String, Object>();
						}
						extras.put("email", email);
						super.pushWithoutAnimation(new BindEmailSuccessPage(context, null, extras));
					} else {
						// Any other result value is reported through showKTError with the
						// request's extra.
						PageUtils.showKTError(extra);
					}
				} else {
					PageUtils.showKTError(extra);
				}
			}

			break;
		}

		case 4: {
			if (succeeded) {
				// 成功后保存的用户名，也要在本地存一份。
				SharedPreferences.Editor editor = Persistence.getEditor(SdkCore.getCurrentContext());
				UserInfo2 userInfo = (UserInfo2) result;
				LoginManager.getLoginUser().username = userInfo.username;
				if (!TextUtils.isEmpty(userInfo.username)) {
					editor.putString("kt_last_login_username", userInfo.username);
				}
				Persistence.commitAsync(editor);
				// 更新本地保存的用户信息。
				UserInfo2 user = LoginManager.getLoginUser();
				if (user != null) {
					user.username = userInfo.username;
					LoginManager.saveCurrentUser(context);
					// Notification 4017 is posted only after the saved user has the new username.
					NotificationCenter.postNotificationWithId(4017);
				}
				super.animateIn(this.context);

			} else {
				// Failures whose extra is not a KTError are not reported.
				if (extra instanceof KTError) {
					PageUtils.showKTError(extra);
				}
			}
			break;
		}

		case 5: {
			if (succeeded) {
				UserInfo2 user = (UserInfo2) result;
				UserInfo2 userinfo = LoginManager.getLoginUser();
				if (userinfo != null) {
					userinfo.bio = user.bio;
					LoginManager.saveCurrentUser(context);
					// The bio saved is the one in the server's UserInfo2 result, not the typed
					// text, and notification 4016 follows.
					NotificationCenter.postNotificationWithId(4016);
				}
				super.animateIn(this.context);
			} else {
				PageUtils.showKTError(extra);
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * 设置输入的数据检查规则
	 * */
	public void setupValidators(int type) {
		// 该对象用来进行表单验证
		FormValidator formValidator = new FormValidator(confirmButton);

		// 创建一个长度验证规则
		// type == 4 时用户名最长30个字符，其他最长128个字符
		LengthRule lengthRule = new LengthRule(1, (type == CREATE_USERNAME ? 30 : 128));
		// 创建一个被验证的字段
		FieldValidator field = new FieldValidator(inputOne);

		// 创建一个被验证的字段
		FieldValidator field2 = null;
		// After onViewCreated, inputTwo is visible only for the password type. So the email type
		// never reaches the password rules below.
		if (inputTwo.getVisibility() == View.VISIBLE) {
			field2 = new FieldValidator(inputTwo);
		}
		switch (type) {

		// 该字段用于修改密码时的验证
		case 0: {

			// For passwords both fields get the same rules. field2 is added here and field at the
			// end, so the form validator tracks both.
			PageUtils.addPasswordRules(field);

			PageUtils.addPasswordRules(field2);

			// 将字段添加到表单验证器中
			formValidator.addField(field2);

			break;
		}

		// 该字段用于修改昵称时的验证
		case CREATE_NICKNAME: {
			// 为这个字段添加规则
			field.addRule(lengthRule);

			break;
		}

		// user binding email to login
		case BIND_EMAIL: {
			// 为这个字段添加规则
			field.addRule(RuleFactory.createEmailRule());

			// email密码项一开始时间是隐藏的
			if (field2 != null) {
				PageUtils.addPasswordRules(field2);
				formValidator.addField(field2);
			}

			break;
		}

		case CREATE_USERNAME: {

			// Usernames are held to length 1 to 30, and nicknames and bios to 1 to 128.
			field.addRule(lengthRule);
			break;
		}
		case BIO: {
			// 为这个字段添加规则
			field.addRule(lengthRule);
			break;
		}
		default:
			// Types without a case still add inputOne, with no rules.
			break;
		}
		// 将字段添加到表单验证器中
		formValidator.addField(field);

		// 开始表单验证
		formValidator.refreshState();
	}

	/** 用于用户自己修改时的客户端数据验证规则实现 */
	public boolean validate(String bioString) {
		// An empty or null argument is replaced by inputOne's text, so validate(null) checks the
		// main input.
		if (TextUtils.isEmpty(bioString))
			bioString = inputOne.getText().toString();
		switch (type) {
		// 该字段用于修改密码时的验证
		case 0: {
			int length;
			String password = bioString;
			// 密码长度为6到18位
			if ((inputTwo != null && inputTwo.getVisibility() != View.GONE) || (password != null && password.length() >= 1)) {
				length = password.length();
			} else {
				AppUtils.showToast(AppUtils.formatString(this.context.getString(R.string.kt_rule_password), 6, 18));
				return false;
			}

			// Lengths 6 to 18 pass. "abc12" (5 characters) is rejected, while "abc123" (6) goes on
			// to the character check.
			if (length > 18 || length < 6) {
				AppUtils.showToast(AppUtils.formatString(this.context.getString(R.string.kt_rule_password), 6, 18));
				return false;
			}

			// 密码仅能为字母数字组合
			if (!password.matches("^[a-zA-Z0-9]+$")) {
				AppUtils.showToastById(R.string.kt_rule_password_character); // 密码仅能为字母数字组合
				return false;
			}

			break;
		}

		// 该字段用于修改昵称时的验证
		case CREATE_NICKNAME: {
			if (AppUtils.isBlank(bioString)) {
				AppUtils.showToastById(R.string.kt_input_nickname);
				return false;
			}

			break;
		}

		// addloginEmail
		case BIND_EMAIL: {

			if (AppUtils.isBlank(bioString)) {
				AppUtils.showToastById(R.string.kt_input_email);
				return false;
			}
			// 邮箱格式检查
			String emailRegular = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
			if (!bioString.matches(emailRegular)) {
				AppUtils.showToastById(R.string.kt_invalid_email_format);
				return false;
			}

			break;
		}
		case CREATE_USERNAME: {
			if (AppUtils.isBlank(bioString)) {
				AppUtils.showToastById(R.string.kt_input_username);
				return false;
			}
			// This needs 2 to 30 ASCII letters or digits, so a single character that passes the
			// LengthRule is still rejected with the same hint toast.
			if (!bioString.matches("(^[A-Za-z0-9]{2,30}$)")) {
				AppUtils.showToastById(R.string.kt_input_username);
				return false;
			}
			break;
		}

		case BIO: {

			// The bio has no client-side check.
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	public void loadMessages(Context context) {
		super.loadMessages(context);
		// Clears the flag that was set when a follow-up email page was pushed.
		emailPending = false;
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);

		// 没有进入邮箱后续页面时，通知刷新用户信息
		if (!emailPending) {
			NotificationCenter.postNotificationWithId(4011);
		}
	}
}
