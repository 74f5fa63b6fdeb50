/*
 * Dialog callback for the captcha step of a phone login, where only onVerified acts. It packs the
 * three captcha values into one GtSecondVerifyTO. It then wraps them, with the phone and SMS code
 * kept at construction, in a GtVerifyCallbackTask. The activity of owner.host runs that task,
 * which calls owner.login again.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.widget.gt.GtVerifyDialog;

/**
 *	手机号登录二次验证
 */
final class PhoneGtVerifyCallback implements GtVerifyDialog.Callback {

	private final String phone;
	private final String smsCode;
	final PhoneLoginView		owner;

	/**
	 * Keeps the phone and SMS code so the login can be retried after verification.
	 */
	PhoneGtVerifyCallback(PhoneLoginView phoneLoginView2, String mPhone, String smscode){
		this.owner = phoneLoginView2;
		this.phone = mPhone;
		this.smsCode = smscode;
	}
	
	/**
	 * Closing the dialog or failing verification does nothing, so the user stays on the current
	 * page.
	 */
	@Override
	public void onClose() {
		
	}

	@Override
	public void onFail() {
	}

	@Override
	public void onVerified(String geetestCode, String geetestCodeType, String token) {
		// A new transfer object is made for each verification, so a retry carries only the values
		// of that pass.
		GtSecondVerifyTO gtSecondVerifyTO = new GtSecondVerifyTO();
		gtSecondVerifyTO.setGeetestCode(geetestCode);
		gtSecondVerifyTO.setGeetestCodeType(geetestCodeType);
		gtSecondVerifyTO.setToken(token);
		
		// The follow-up is posted to the UI thread, whatever thread delivered the callback.
		owner.host.getActivity().runOnUiThread(new GtVerifyCallbackTask(this, phone, smsCode,gtSecondVerifyTO));
		
	}
}
