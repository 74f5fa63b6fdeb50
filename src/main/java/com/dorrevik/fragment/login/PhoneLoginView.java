/*
 * Runs a phone-number plus SMS-code login page inside the host LoginFragment. initViews wires the
 * fields and buttons and opens straight on the code layout. The send-code and next buttons call
 * requestSmsCode, whose reply goes to SendCodeResponseListener or SendCodeErrorListener; these
 * share codeSent, sendCodeView and switchToLayout with this class. The login button calls
 * loginByPhoneAndCode, which sends the request and shows host.loggedInPage while it is in flight.
 * The reply then branches by msg code: a verification dialog, success passed to the host, an
 * account dialog, the real-name page (which calls back through onLoginRequest), or a failure that
 * returns to the quick-login page.
 */
package com.dorrevik.fragment.login;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.data.to.GtVerifyTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.Util;
import com.dorrevik.widget.ClearTextWatcher;
import com.dorrevik.widget.gt.GtVerifyDialog;
import com.dorrevik.widget.verify.VerifyDialog;

/**
 * Implements LoginForm2.LoginCallback so that host.realNamePage can hand the login back to
 * onLoginRequest after the user enters real-name details.
 */
public final class PhoneLoginView extends FormPage implements OnClickListener, LoginForm2.LoginCallback{
	
	/**
	 * 正在输入account的输入框布局
	 */
	View inputLayout;
	/**
	 * 验证码布局
	 */
	View codeLayout;
	private NetworkImageView avatarView;
	private EditText accountEdit;
	private Button nextButton;
	private EditText phoneEdit;
	private EditText codeEdit;
	private Button loginButton;
	TextView sendCodeView;
	/**
	 * Chooses which field getAccount and requestSmsCode read: phoneEdit when true, accountEdit
	 * when false; initViews sets it true and SendCodeResponseListener can also set it.
	 */
	boolean codeSent;
	/**
	 * Kept across repeated verify replies so showVerifyDialog can reuse one dialog; set back to
	 * null after a success or failure reply.
	 */
	VerifyDialog verifyDialog;
	
	public PhoneLoginView(LoginFragment host, View rootView) {
		super(host, rootView);
	}
	
	@Override
	protected final void initViews() {
		// The host's avatar view: refreshAvatar shows the avatar of a stored account here.
		avatarView = host.getAvatarView();
		inputLayout = rootView.findViewById(ResourceIds.IdRes.phoneLoginAccountLayout);
		accountEdit = (EditText) rootView.findViewById(ResourceIds.IdRes.phoneLoginAccountEdit);
		accountEdit.addTextChangedListener(new ClearTextWatcher(accountEdit, rootView.findViewById(ResourceIds.IdRes.phoneLoginAccountClear), null));
		
		// One watcher instance is added to both accountEdit and phoneEdit, so typing in either
		// field re-resolves the avatar.
		TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshAvatar();
			}
		};
		accountEdit.addTextChangedListener(textWatcher);
		
		
		nextButton = (Button) rootView.findViewById(ResourceIds.IdRes.phoneLoginNextButton);
		nextButton.setOnClickListener(this);
		
		codeLayout = rootView.findViewById(ResourceIds.IdRes.phoneLoginCodeLayout);
		phoneEdit = (EditText) rootView.findViewById(ResourceIds.IdRes.phoneLoginPhoneEdit);
		// The listener passed here empties the code field and resets the avatar image.
		phoneEdit.addTextChangedListener(new ClearTextWatcher(phoneEdit, rootView.findViewById(ResourceIds.IdRes.phoneLoginPhoneClear),new OnClickListener() {

			@Override
			public void onClick(View v) {
				codeEdit.setText("");
				avatarView.setImageUrl("", null);
			}
		}));
		phoneEdit.addTextChangedListener(textWatcher);
		
		codeEdit = (EditText) rootView.findViewById(ResourceIds.IdRes.phoneLoginCodeEdit);
		codeEdit.addTextChangedListener(new ClearTextWatcher(codeEdit, rootView.findViewById(ResourceIds.IdRes.phoneLoginCodeClear), null));
		loginButton = (Button) rootView.findViewById(ResourceIds.IdRes.phoneLoginButton);
		loginButton.setOnClickListener(this);
		
		sendCodeView = (TextView) rootView.findViewById(ResourceIds.IdRes.phoneLoginSendCode);
		sendCodeView.setOnClickListener(this);
		
		// The page opens on the code layout with codeSent true, so getAccount reads phoneEdit from
		// the first call on.
		inputLayout.setVisibility(View.GONE);
		codeLayout.setVisibility(View.VISIBLE);
		codeSent = true;
	}
	
	private String getAccount() {
		if (codeSent) {
			return phoneEdit.getText().toString().trim();
		}
		return accountEdit.getText().toString().trim();
	}
	
	@Override
	public final void onClick(View view) {
		int id = view.getId();
		// Both buttons lead to the same send, which reads the field chosen by codeSent.
		if (id == ResourceIds.IdRes.phoneLoginNextButton || id == ResourceIds.IdRes.phoneLoginSendCode) {
			requestSmsCode();
		} else if (id == ResourceIds.IdRes.phoneLoginButton) {
			
			EventTracker.onEvent(context, "C009");
			// Raw, untrimmed text is sent; the empty vcode and null second-verify data mark a
			// first attempt with no extra verification.
			login(phoneEdit.getText().toString(), 
					 codeEdit.getText().toString(), "", null);
		}
	}
	
	private void requestSmsCode(){
		if (!Util.hasConnectedNetwork(context)) {
			host.showError(context.getString(ResourceIds.StringRes.networkUnavailable));
			return;
		} 
		
		String phone = accountEdit.getText().toString();
		if (codeSent) {
			phone = phoneEdit.getText().toString();
		}
		// Copying the number into phoneEdit keeps the code layout showing the number the code was
		// sent to, even when it came from accountEdit.
		phoneEdit.setText(phone);
		if (TextUtils.isEmpty(phone)) {
			host.showError(context.getString(ResourceIds.StringRes.phoneEmpty));
			return;
		} else if (!Util.isPhone(phone) || phone.length() > 11) {
			host.showError(context.getString(ResourceIds.StringRes.phoneInvalid));
			return;
		}
		
		host.showProgress(context.getString(ResourceIds.StringRes.sendingSmsCode));
		Uri uri = UrlBuilder.getSendSmsCodeUri(context, phone);
		Response.Listener<BaseTO> listener = new SendCodeResponseListener(this);
		Response.ErrorListener errorListener = new SendCodeErrorListener(this);
		
		JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(1,
				uri.toString(), listener, errorListener, null, BaseTO.class);
		RequestDispatcher.enqueue(context, request);
	}

	@Override
	public final boolean handleBack() {
		return super.handleBack();
	}
	
	// 切换到验证码输入布局
	void switchToLayout() {
		inputLayout.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.dcn_page_out));
		inputLayout.setVisibility(View.GONE);
		codeLayout.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.dcn_page_in));
		codeLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Entry point for a plain attempt: no real-name data, and status 0.
	 */
	void login(String account, String code, String vcode, GtSecondVerifyTO gtSecondVerify){
		loginByPhoneAndCode(account, code, vcode, gtSecondVerify,  null, null, 0);
	}
	
	private void loginByPhoneAndCode(final String phone, final String smsCode, String vcode,
			GtSecondVerifyTO gtSecondVerify,String realName, String idCard, int status) {
		if(!Util.hasConnectedNetwork(context)){
			host.showError(context.getString(ResourceIds.StringRes.networkUnavailable));
			return;
		}
		
		// host.validatePhone and host.validateSmsCode decide whether to go on; when either returns
		// false, nothing is sent.
		if (!host.validatePhone(phone)) {return;}
		if (!host.validateSmsCode(smsCode)) {return;}
		// Nulls become empty strings so the real_name and Id_card parameters are always added;
		// status 0 becomes real_status=0.
		if (realName == null) {
			realName = "";
		}
		if (idCard == null) {
			idCard = "";
		}
		Uri uri = UrlBuilder.getPhoneLoginUri(context, phone, smsCode, vcode, gtSecondVerify);
		uri = uri.buildUpon().appendQueryParameter("real_name", realName)
				.appendQueryParameter("Id_card",idCard).appendQueryParameter("real_status", status+"")
				.build();
		new StringBuilder("loginByPhoneNumAndCode uri = ").append(uri);

		Response.Listener<UserTO> listener = new Response.Listener<UserTO>() {

			@Override
			public void onResponse(UserTO result) {
				new StringBuilder("result.msg_code = ").append(result == null ? 0 : result.getMsgCode());
				// Once the fragment is detached from its activity the reply is ignored, and so is
				// the progress dismissal below.
				if (host.getActivity() == null) {
					return;
				}
				// Msg code 2001 asks for another verification step: verify type 2 uses the
				// GtVerifyDialog, and any other type uses VerifyDialog. Both callbacks keep the
				// phone and code for the retry.
				if (result!= null && result.getMsgCode() == 2001L) {
					if(result.getVerifyType() == 2) {
						GtVerifyTO gtVerify = result.getGtVerify();
						showGtVerify(gtVerify,phone, smsCode);
					}else {
						showVerifyDialog(result, phone, smsCode);
					}
				}else if (result!= null && result.getMsgCode() == 2000L) {
					new StringBuilder("success mUser token= ").append(result.getToken());
					// Login type 1 is set on the result before it reaches host.onLoginSuccess.
					result.setLoginType(1);
					host.onLoginSuccess(result, true);
					if (verifyDialog != null) {
						verifyDialog = null;
					}
				} else if (result!= null && result.getMsgCode() == 3048L) {
					// The three codes 3048, 3052 and 3049 open the host account dialog in modes 0,
					// 2 and 1.
					host.showAccountDialog(result, "",0,true);
				} else if (result!= null && result.getMsgCode() == 3052L) {
					host.showAccountDialog(result, "",2,true);
				}else if (result!= null && result.getMsgCode() == 3049L) {
					host.showAccountDialog(result, "",1,true);
				} else if (result!= null && LoginForm2.isKnownCertType(result.getMsgCode())) {
					Bundle bundle = new Bundle();
					bundle.putString("type", "phone_login");
					bundle.putString("phone", phone);
					bundle.putString("smscode", smsCode);
					bundle.putString("vcode", vcode);
					bundle.putParcelable("gtVerify", gtSecondVerify);
					bundle.putString("token", result.getToken());
					bundle.putLong("mid", result.getMid());
					bundle.putLong("cert_type", result.getMsgCode());
					host.realNamePage.setLoginBundle(bundle);
					host.realNamePage.setCallback(PhoneLoginView.this);
					host.switchPage(host.realNamePage);
				} else {
					// Any other reply, null included, counts as a failure: the server msg is
					// shown, or the generic string if it is empty.
					if (result!= null && !TextUtils.isEmpty(result.getMsg())) {
						host.showError(result.getMsg());
					} else {
						host.showError(context.getString(ResourceIds.StringRes.loginFailed));
					}
					if (SdkCallbackHolder.loginListener != null) {
						SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE,
								new LoginInfo(result != null ? result.getMsg() : ""));
					}
					if (verifyDialog != null) {
						verifyDialog = null;
					}
					// Failure drops the user back to the quick-login page.
					host.switchPage(host.quickLoginPage);
				}
				// Runs after every branch, including those that open a dialog or another page.
				host.dismissProgress();
			}    
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (host.getActivity() == null) {
					return;
				}
				host.dismissProgress();
				// Transport errors show only the generic failure string; the Volley message goes
				// to the SDK listener alone.
				host.showError(context.getString(ResourceIds.StringRes.loginFailed));
				if (SdkCallbackHolder.loginListener != null) {
					String errorMsg = error != null ? error.getMessage() : "";
					SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE,
							new LoginInfo(errorMsg));
				}
				if (verifyDialog != null) {
					verifyDialog = null;
				}
				host.switchPage(host.quickLoginPage);
			}
		};
		
		JsonRequest<UserTO> request = new JsonRequest<UserTO>(1,
				uri.toString(), listener, errorListener, null, UserTO.class);
		RequestDispatcher.enqueue(context, request);
		
		// Try to find this user's remark
		UserTO tempUser = host.accountPage.findAccount(phone);
		String accountName = phone;
		String remarkName = null;
		if (tempUser != null) {
			accountName = tempUser.getAccountName();
			remarkName = getRemarkName(tempUser.getMid());
		}
		host.loggedInPage.setTitle(accountName);
		host.loggedInPage.setSubtitle(context.getResources().getString(ResourceIds.StringRes.loggingIn));
		host.loggedInPage.hideActionButton();
		host.loggedInPage.setLastLogin(remarkName);
		host.switchPage(host.loggedInPage);
	}
	
	/**
	 * Returns null when the shared remark cache is null or empty, or has no entry for this mid.
	 */
	private static String getRemarkName(long uid) {
		if (LoginFragment.accountRemarkCache != null
				&& !LoginFragment.accountRemarkCache.isEmpty()) {
			AccountRemarkTO atmp = LoginFragment.accountRemarkCache.get(uid);
			return atmp == null ? null : atmp.getRemark();
		}
		return null;
	}
	private void showGtVerify(final GtVerifyTO gtVerifyTO,String phone, String smscode) {
		final GtVerifyDialog dialog = new GtVerifyDialog(host);
		boolean offLine;
			// Only an offline value of 1 means offline; any other value, 0 included, is treated as
			// online.
			if (gtVerifyTO.getOffline() == 1) {
				offLine = true;
			}else {
				offLine= false;
			}
		dialog.show(host.getActivity(), gtVerifyTO.getGtId(), gtVerifyTO.getChallenge(), offLine, new PhoneGtVerifyCallback(this, phone, smscode));
	}


	private void showVerifyDialog(final UserTO user,final String phone,final String smsCode) {
		// One VerifyDialog is reused with the newer user. Its callback is replaced every time so
		// that it holds the phone and code of the current attempt.
		if (verifyDialog != null) {
			verifyDialog.setUser(user);
		} else {
			verifyDialog = new VerifyDialog(host.getActivity(), ResourceIds.StyleRes.verifyDialog, user);
		}
		verifyDialog.setCallback(new PhoneVerifyCallback(this, phone, smsCode));
		host.showDialog(verifyDialog, VerifyDialog.class.getName(), null);
	}

	/**
	 * Called back by the real-name page; it reads the keys written in the cert-type branch and
	 * repeats the login with the extra details.
	 */
	@Override
	public void onLoginRequest(Bundle bundle, String realName, String idCard,
			int status) {
		String phone = bundle.getString("phone");
		String smscode = bundle.getString("smscode");
		String vcode = bundle.getString("vcode");
		GtSecondVerifyTO gtSecondVerify = (GtSecondVerifyTO) bundle.getParcelable("gtVerify");
		loginByPhoneAndCode(phone, smscode, vcode, gtSecondVerify, realName, idCard, status);
	}

	@Override
	public void onShown() {
		refreshAvatar();
	}

	/**
	 * Looks up the current account among stored accounts; no match falls back to an empty URL and
	 * the default avatar.
	 */
	private void refreshAvatar() {
		String account = getAccount();
		UserTO user = host.accountPage.findAccount(account);
		if (user != null) {
			ImageLoader.loadImage(context,
					avatarView, user.getAvatarUrl(), ResourceIds.DrawableRes.dcn_default_avatar, false);
		} else {
			avatarView.setImageUrl("", null);
			avatarView.setDefaultImageResId(ResourceIds.DrawableRes.dcn_default_avatar);
		}
	}

	@Override
	public int getPageType() {
		return 0;
	}

	@Override
	public int getSidePanelMode() {
		return 3;
	}
}
