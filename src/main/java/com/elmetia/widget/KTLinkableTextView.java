/*
 * Shows a text in which one link string is clickable. Both setters store their value and call
 * apply, which rebuilds the whole text each time, so the two may be called in either order. apply
 * finds the link in the text, or appends it to the end, and covers those characters with a
 * ClickableSpan. A tap on the span calls linkClickListener with this view and the current link.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text with one link in it (e.g. the terms of service under a sign-up form): the link text is made
 * clickable where the text holds it, else it is put after the text; a tap on it goes to
 * linkClickListener.
 */
public class KTLinkableTextView extends TextView {
	public interface OnLinkClickListener {
		void onPrivacyLinkClick(View view, String link);
	}

	/**
	 * May stay null; the span checks it on every tap, so it can be set before or after the text.
	 */
	public OnLinkClickListener linkClickListener;
	String text = "";
	String link;

	public KTLinkableTextView(Context context) {
		super(context);
	}

	public KTLinkableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLinkText(String link) {
		this.link = link;
		apply();
	}

	public void setLinkableText(String text) {
		// Null becomes empty so that indexOf and length in apply never see null.
		this.text = text == null ? "" : text;
		apply();
	}

	/** The link as shown. */
	public String getLinkText() {
		return link;
	}

	void apply() {
		// With no link there is no span, and the text is shown as it is.
		if (link == null || link.length() == 0) {
			setText(text);
			return;
		}
		// Only the first occurrence is linked. For "Agree to Terms" with the link "Terms", at is 9
		// and the span covers 9 to 14.
		int at = text.indexOf(link);
		String shown = at >= 0 ? text : text + link;
		// For the text "Agree " with the link "Terms", shown is "Agree Terms" and at becomes 6,
		// the old end of the text.
		if (at < 0) {
			at = text.length();
		}
		SpannableString s = new SpannableString(shown);
		s.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (linkClickListener != null) {
					linkClickListener.onPrivacyLinkClick(KTLinkableTextView.this, link);
				}
			}
		}, at, at + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(s);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
