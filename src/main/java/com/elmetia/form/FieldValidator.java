/*
 * Watches one TextView and checks its text against its rules in order. Every text change makes
 * each FormValidator that owns this field recompute its view's enabled state.
 * FormValidator.addField adds the owners, and the watcher stays registered until release.
 */
package com.elmetia.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;

/** The rules one text field must pass; each change of its text updates the forms it belongs to. */
public class FieldValidator implements TextWatcher {
	public final TextView field;
	final ArrayList<VisibilityCondition.Rule> rules = new ArrayList<VisibilityCondition.Rule>();
	final ArrayList<FormValidator> owners = new ArrayList<FormValidator>();

	public FieldValidator(TextView field) {
		this.field = field;
		// Registering in the constructor makes the watcher active at once; only release removes
		// it.
		field.addTextChangedListener(this);
	}

	public void addRule(VisibilityCondition.Rule rule) {
		// Null and duplicate rules are ignored, so each rule runs once.
		if (rule != null && !rules.contains(rule)) {
			rules.add(rule);
		}
	}

	public void removeRule(VisibilityCondition.Rule rule) {
		rules.remove(rule);
	}

	public boolean isValid() {
		CharSequence text = field.getText();
		// With no rules the field is valid; checking stops at the first rule that fails.
		for (VisibilityCondition.Rule r : rules) {
			if (!r.isValid(text)) {
				return false;
			}
		}
		return true;
	}

	/** Checks the field again, after its rules changed. */
	public void revalidate() {
		// The loop runs over a copy, so an owner can remove itself from owners during
		// refreshState.
		for (FormValidator v : new ArrayList<FormValidator>(owners)) {
			v.refreshState();
		}
	}

	public void release() {
		field.removeTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		revalidate();
	}
}
