/*
 * A dialog that hosts interstitial content and clears InterstitialManager.dialog whenever it goes
 * away: on dismiss, on onAttach and on detach from the window. The back key is passed to the
 * owning FlipperController instead of closing the dialog directly.
 */
package com.elmetia.interstitial;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elmetia.i.page.BaseDialog;
import com.elmetia.util.Logger;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.FlipperController;

/**
 * 插页对话框
 */
public class InterstitialDialog extends BaseDialog {
	public FlipperController	owner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is registered in onCreate, so the static reference is cleared however the
		// dialog is dismissed.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				InterstitialManager.dialog = null;
			}
		});
	}

	public InterstitialDialog(Context context, FlipperController owner) {
		super(context);
		this.owner = owner;
	}

	@Override
	public void onBackPressed() {
		// The back press is handed to the controller and super is not called, so the dialog does
		// not dismiss itself here.
		owner.handleBack(getContext());
	};

	@Override
	public void onAttach(Context context) {
		// onAttach closes the dialog: it logs, dismisses and drops the shared reference.
		Logger.v(getClass().getSimpleName(), "close");
		ViewUtils.dismissDialog(this);
		InterstitialManager.dialog = null;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		InterstitialManager.dialog = null;
	}
}
