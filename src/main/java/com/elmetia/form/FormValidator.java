/*
 * Enables its target view only while every field and condition passes. Fields and conditions
 * record this validator as an owner when added, so their changes call refreshState. release undoes
 * these links when the page goes away.
 */
package com.elmetia.form;

import android.view.View;

import java.util.ArrayList;

/**
 * Keeps a view (a submit button) enabled only while all its fields pass their rules and all its
 * conditions are satisfied.
 */
public class FormValidator {
	public final View target;
	final ArrayList<FieldValidator> fields = new ArrayList<FieldValidator>();
	final ArrayList<VisibilityCondition> conditions = new ArrayList<VisibilityCondition>();

	public FormValidator(View target) {
		this.target = target;
	}

	public void addField(FieldValidator field) {
		// The link goes both ways: the field records this validator so its text changes can call
		// refreshState.
		if (field != null && !fields.contains(field)) {
			fields.add(field);
			field.owners.add(this);
		}
	}

	public void addCondition(VisibilityCondition condition) {
		if (condition != null && !conditions.contains(condition)) {
			conditions.add(condition);
			condition.owners.add(this);
		}
	}

	/**
	 * Fields are checked before conditions; with no fields and no conditions the form is valid.
	 */
	public boolean isValid() {
		for (FieldValidator f : fields) {
			if (!f.isValid()) {
				return false;
			}
		}
		for (VisibilityCondition c : conditions) {
			if (!c.isSatisfied()) {
				return false;
			}
		}
		return true;
	}

	/** Enables or disables the view by the fields and conditions as they are now. */
	public void refreshState() {
		// With a null target the validity is still computed for isValid callers, but no view
		// changes.
		if (target != null) {
			target.setEnabled(isValid());
		}
	}

	/** Stops following the fields (the page goes away). */
	public void release() {
		// A field's text watcher is removed only when no other form uses it, so a field shared by
		// two forms keeps updating the other one.
		for (FieldValidator f : fields) {
			f.owners.remove(this);
			if (f.owners.isEmpty()) {
				f.release();
			}
		}
		for (VisibilityCondition c : conditions) {
			c.owners.remove(this);
		}
		// After release both lists are empty, so isValid returns true.
		fields.clear();
		conditions.clear();
	}
}
