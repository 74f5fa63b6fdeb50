/*
 * Non-text conditions a FormValidator checks next to its fields; subclasses decide isSatisfied and
 * call refresh when their state changes.
 */
package com.elmetia.form;

/**
 * A condition besides the fields that a FormValidator's view needs to be enabled (e.g. "a photo is
 * picked", "the SMS countdown is not running"). refresh() tells the validators it was added to that
 * it may have changed.
 */
public abstract class VisibilityCondition {
	/** A rule on the text of one field. */
	public interface Rule {
		boolean isValid(CharSequence text);
	}

	final java.util.ArrayList<FormValidator> owners = new java.util.ArrayList<FormValidator>();

	public abstract boolean isSatisfied();

	public void refresh() {
		// The loop runs over a copy, so an owner can remove itself from owners during
		// refreshState.
		for (FormValidator v : new java.util.ArrayList<FormValidator>(owners)) {
			v.refreshState();
		}
	}
}
