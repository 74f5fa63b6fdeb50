/*
 * Two static helpers that build a ConfirmDialog from the kryptanium_dialog layout and show it at
 * once. Title and message are applied only when they are non-null and non-empty. The positive
 * button always carries the caller's listener, and the optional negative button has no listener of
 * its own. The first helper labels its buttons with the standard confirm and cancel strings; the
 * second takes string resource IDs instead.
 */
package com.elmetia.topicview;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.sdk.R;
import com.elmetia.widget.ConfirmDialog;

public class DialogHelper {
	public static void showDialog(Context context,
			String title,
			String message, DialogInterface.OnClickListener listener, boolean showCancel)
	{
		ConfirmDialog dialog = new ConfirmDialog(context, R.layout.kryptanium_dialog);

		if ((message != null) && (message.length() > 0))
			dialog.setMessage(message);

		if ((title != null) && (title.length() > 0))
			dialog.setTitle(title);

		dialog.setPositiveButton(
				context.getString(R.string.kt_confirm), listener);
		if(showCancel)
			dialog.setNegativeButton(
				context.getString(R.string.kt_cancel), null);

		dialog.show();
	}
	public static void showDialogWithResIds(Context context,
			String title,
			String message,
			int positiveResId, int negativeResId, DialogInterface.OnClickListener listener, boolean showCancel)
	{
		ConfirmDialog dialog = new ConfirmDialog(context, R.layout.kryptanium_dialog);

		if ((message != null) && (message.length() > 0))
			dialog.setMessage(message);

		if ((title != null) && (title.length() > 0))
			dialog.setTitle(title);

		dialog.setPositiveButton(
				context.getString(positiveResId), listener);
		// negativeResId is resolved only when showCancel is true, so otherwise its value is never
		// read.
		if(showCancel)
			dialog.setNegativeButton(
				context.getString(negativeResId), null);

		dialog.show();
	}
}
