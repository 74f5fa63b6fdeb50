/*
 * Volley listener for the read-report request. The response body is ignored, and any delivered
 * response triggers one list fetch with the context given at construction.
 */
package com.dorrevik.fragment.login;

import android.content.Context;

import com.android.volley.Response;

/**
 * After a message's read report is accepted, fetches the message list again so the unread counts
 * follow.
 */
final class ReportReadListener implements Response.Listener<String> {
	private final Context context;

	ReportReadListener(Context context) {
		this.context = context;
	}

	@Override
	public void onResponse(String response) {
		MessageManager.fetchMessageList(context);
	}
}
