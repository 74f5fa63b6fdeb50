/*
 * Dialog that hands its behaviour to a DialogController. The controller is attached at
 * construction and handles back presses, and onAttach dismisses the dialog, drops the controller
 * and posts two notifications.
 */
package com.elmetia.i.page;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.ViewUtils;

public class ControllerDialog extends BaseDialog {

	public DialogController controller;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {

			}

		});
	}

	public ControllerDialog(Context context, DialogController controller) {
		super(context);
		this.controller = controller;
		this.controller.attach(this);
	}

	@Override
	public void onBackPressed() {
		// Overrides the default handling, which would do nothing because the base dialog is not
		// cancelable.
		controller.handleBack(getContext());
	}


	@Override
	public void onAttach(Context context) {
		ViewUtils.dismissDialog(this);
		controller = null;
		NotificationCenter.postNotificationWithId(3005);
		NotificationCenter.postNotificationWithId(4025);
	}

}
