/*
 * Dialog built on a custom layout, which must contain the four kt_dialog views. Title and button
 * setters make their view visible; the message setter leaves visibility alone. Each button runs
 * its listener and then dismisses the dialog.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmetia.sdk.R;

/**
 * A question with two answers (e.g. "retrieve the password?" after failed log-ins): title, message,
 * a positive and a negative button, each closing the dialog after its listener ran. A button without
 * text stays hidden.
 */
public class ConfirmDialog extends Dialog {
	final TextView title;
	final TextView message;
	final TextView positive;
	final TextView negative;

	public ConfirmDialog(Context context, int layoutRes) {
		super(context);
		// Must come before setContentView; the platform refuses window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutRes);
		// A layout without one of these ids leaves that field null, and its setter then throws.
		title = (TextView) findViewById(R.id.kt_dialog_title);
		message = (TextView) findViewById(R.id.kt_dialog_message);
		positive = (TextView) findViewById(R.id.kt_dialog_positive);
		negative = (TextView) findViewById(R.id.kt_dialog_negative);
	}

	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
		title.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(int resId) {
		setTitle(getContext().getString(resId));
	}

	public void setMessage(CharSequence text) {
		message.setText(text);
	}

	public void setMessage(int resId) {
		setMessage(getContext().getString(resId));
	}

	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		bind(positive, text, listener, DialogInterface.BUTTON_POSITIVE);
	}

	public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
		setPositiveButton(getContext().getString(resId), listener);
	}

	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		bind(negative, text, listener, DialogInterface.BUTTON_NEGATIVE);
	}

	public void setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
		setNegativeButton(getContext().getString(resId), listener);
	}

	void bind(TextView button, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
		// The button becomes visible even for empty text; calling a setter again replaces the
		// earlier click handler.
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve both
					// buttons; with a null listener the click only dismisses.
					listener.onClick(ConfirmDialog.this, which);
				}
				dismiss();
			}
		});
	}
}
