package com.elmetia.open;

import com.elmetia.error.ErrorInfo;

/** An error handed to the game and to the SDK's listeners: a code and its texts. */
public class KTError extends ErrorInfo {

	public KTError(int code, String description) {
		super(code, description, null, null, null);
	}

	public KTError(String description, String failureReason, String recoverySuggestion) {
		super(0, description, failureReason, recoverySuggestion, null);
	}

	@Override
	public String toString() {
		return "KTError(" + code + ", " + description + ")";
	}
}
