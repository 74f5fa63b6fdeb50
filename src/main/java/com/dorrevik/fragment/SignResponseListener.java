/*
 * Receives the sign request's result, which must be a SignResult for the cast, and hides loading
 * before branching.
 */
package com.dorrevik.fragment;

import android.widget.Toast;

import com.android.volley.Response;
import com.dorrevik.data.to.SignResult;

final class SignResponseListener implements Response.Listener {
	private final HomeFragment homeFragment;

	SignResponseListener(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public final void onResponse(Object response) {
		SignResult signResult = (SignResult) response;
		homeFragment.hideLoading();
		// Code 2000 counts as success. signedToday is set before the button is refreshed, so the
		// button and the next click both see the signed state; any other code shows the server
		// message in a long toast.
		if (signResult.getCode() != 2000L) {
			// 签到失败
			Toast.makeText(homeFragment.getHostContext(), signResult.getMessage(),
					Toast.LENGTH_LONG).show();
		} else {
			homeFragment.signedToday = true;
			homeFragment.updateSignButton();
			// 签到成功
			homeFragment.showSignResult(signResult);
		}

	}
}
