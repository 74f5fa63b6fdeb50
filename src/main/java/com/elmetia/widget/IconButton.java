/*
 * Wraps a given view as a counter button. Count and icon apply only when the view is a TextView,
 * and other views ignore them. All of the state, active and update methods route to one setState,
 * which drives only the view's selected flag; the context and changed arguments are unused.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A counter button of a row (like, favourite, reply) on the view given: its count as text, and on
 * or off as the view's selected state.
 */
public class IconButton {
	final View view;

	public IconButton(Context context, View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	/** The button's icon (drawn beside its count). */
	public void setIconResource(int res) {
		// A resource of 0 leaves the start side without a drawable.
		if (view instanceof TextView) ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
	}

	public void setIcon(int res) {
		setIconResource(res);
	}

	public void setCount(int count) {
		// Zero and negative counts both show "0": -3 displays as "0".
		if (view instanceof TextView) ((TextView) view).setText(count > 0 ? String.valueOf(count) : "0");
	}

	/** The count of users (likers) shown. */
	public void setUser(int count) {
		setCount(count);
	}

	public void setState(Context context, boolean active, boolean changed) {
		// A null view is skipped.
		if (view != null) view.setSelected(active);
	}

	public void setState(Context context, boolean active) {
		setState(context, active, false);
	}

	public void setActive(Context context, boolean active) {
		setState(context, active, false);
	}

	public void setActive(Context context, boolean active, boolean changed) {
		setState(context, active, changed);
	}

	public void updateState(Context context, boolean active, boolean changed) {
		setState(context, active, changed);
	}
}
