/*
 * Handles a transport failure of the SMS-code request sent by PhoneLoginView: hides the progress
 * shown there, shows the generic send-failed string and, if an SDK login listener is set, reports
 * failure with the Volley error message, or an empty string when the error is null.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;

final class SendCodeErrorListener implements Response.ErrorListener {
	final PhoneLoginView	owner;

	SendCodeErrorListener(PhoneLoginView phoneLoginView){
		this.owner = phoneLoginView;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		owner.host.dismissProgress();
		String errorMsg = owner.context.getString(ResourceIds.StringRes.smsCodeSendFailed);
		owner.host.showError(errorMsg);
		if (SdkCallbackHolder.loginListener != null) {
			SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE,
					new LoginInfo(error != null ? error.getMessage() : ""));
		}
	}
}
