/*
 * Builds the common text rules used by FieldValidator.
 */
package com.elmetia.form;

import android.text.TextUtils;
import android.util.Patterns;

/** The common field rules. */
public class RuleFactory {
	/** Some text other than blanks. */
	public static VisibilityCondition.Rule notEmptyRule() {
		return new VisibilityCondition.Rule() {
			@Override
			public boolean isValid(CharSequence text) {
				// Text of only spaces fails because trimming leaves nothing.
				return !TextUtils.isEmpty(text) && text.toString().trim().length() > 0;
			}
		};
	}

	/** A user name (or e-mail, or phone number) to log in with. */
	public static VisibilityCondition.Rule usernameRule() {
		return notEmptyRule();
	}

	public static VisibilityCondition.Rule createEmailRule() {
		return new VisibilityCondition.Rule() {
			@Override
			public boolean isValid(CharSequence text) {
				// Null and empty text fail first; otherwise the whole text must match Android's
				// e-mail pattern.
				return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
			}
		};
	}
}
