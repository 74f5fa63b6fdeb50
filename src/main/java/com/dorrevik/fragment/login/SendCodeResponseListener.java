/*
 * Handles the reply to PhoneLoginView's SMS-code request. A null result or any msg code other than
 * 2000 is a failure: the server msg is shown, or the send-failed string if that msg is empty, and
 * the same text goes to the SDK login listener if one is set. On 2000 it may switch to the code
 * layout, shows the code-sent message and starts a CodeCountdown on the send-code view.
 */
package com.dorrevik.fragment.login;

import android.text.TextUtils;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.android.volley.Response;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.CodeCountdown;

final class SendCodeResponseListener implements Response.Listener<BaseTO> {
	final PhoneLoginView	owner;

	SendCodeResponseListener(PhoneLoginView phoneLoginView){
		this.owner = phoneLoginView;
	}
	
	@Override
	public void onResponse(BaseTO result) {
		owner.host.dismissProgress();
		String errorMsg = null;
		if (result == null || result.getMsgCode() != 2000) {
			errorMsg = result != null ? result.getMsg() : null;
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = owner.context.getString(ResourceIds.StringRes.smsCodeSendFailed);
			}
			owner.host.showError(errorMsg);
			if (SdkCallbackHolder.loginListener != null) {
				SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE,
						new LoginInfo(errorMsg));
			}
		} else {
			// The layout switch happens only on the first success while codeSent is false;
			// PhoneLoginView.initViews already sets it true, so from that start this step is
			// skipped.
			if (!owner.codeSent) {
				owner.codeSent = true;
				owner.switchToLayout();
			}
			// The success notice is shown through showError as well, since the host is not shown
			// offering a separate message call.
			errorMsg = owner.context.getString(ResourceIds.StringRes.smsCodeSent);
			owner.host.showError(errorMsg);
			new CodeCountdown(owner.host.getActivity(),
					owner.sendCodeView, null).start();
		}
	}
}
