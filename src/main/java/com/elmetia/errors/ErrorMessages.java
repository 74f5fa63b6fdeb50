/*
 * Turns an error code and a caller-supplied message into display text: a few codes map to fixed
 * string resources, and other codes look up a string resource named after the code, falling back
 * to the given message.
 */
package com.elmetia.errors;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.common.AppUtils;
import com.elmetia.common.TimeFormat;
import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;

import java.util.Date;

public class ErrorMessages {

	public static String resolveErrorMessage(int errorCode, String errorMessage){
		
		String msg = errorMessage;
		Context context = SdkCore.getCurrentContext();

		if(errorCode == 10101 || errorCode == 10104){
			msg = context.getString(R.string.kt_network_unavailable);
		}
		else if(errorCode==150104){
			// Code 150104 always yields null, whatever message was passed in.
			msg = null;
		}
		else if(errorCode == 150105){
			if(TextUtils.isEmpty(errorMessage)){
				msg = context.getString(R.string.kt_blocked_account);
			} else{
				 // errorMessage holds the end of the limitation in seconds
				 long seconds = Long.parseLong(errorMessage);
				 // The seconds are scaled to milliseconds for Date, e.g. 1700 becomes 1700000, and
				 // a non-numeric message makes the parse above throw.
				 Date date = new Date(seconds*1000);
				 
				msg = AppUtils.formatString(context.getString(R.string.kt_limited_account_promption), TimeFormat.formatMonthDayTime(context, date));
			}
		}
		else{
			String error_i18n_message = getErrorStringByCode(errorCode);
			if(!TextUtils.isEmpty(error_i18n_message)){
				msg = error_i18n_message;
			}
		}

		return msg;

	}
	
	public static String getErrorStringByCode(int errorCode) {
		String errorKey = "kt_error_" + errorCode;
		Context context = SdkCore.getCurrentContext();
		String msg = null;
		try {
			// For code 2001 the key is "kt_error_2001"; if no such resource exists, the resulting
			// lookup failure is caught and null is returned.
			msg = context.getString(context.getResources().getIdentifier(errorKey, "string", context.getPackageName()));
		} catch (Exception e) {
		}
		return msg;
	}

}
