/*
 * Both bounds are inclusive: LengthRule(6, 18) rejects 5 characters and accepts 6 and 18; null
 * text counts as length 0.
 */
package com.elmetia.form;

/** The text has min to max characters (both counted in). */
public class LengthRule implements VisibilityCondition.Rule {
	public final int min;
	public final int max;

	/** Exactly length characters. */
	public LengthRule(int length) {
		this(length, length);
	}

	public LengthRule(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean isValid(CharSequence text) {
		int n = text == null ? 0 : text.length();
		return n >= min && n <= max;
	}
}
