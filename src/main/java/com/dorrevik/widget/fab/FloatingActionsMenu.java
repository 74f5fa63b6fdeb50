/*
 * A vertical column whose last child is always the main button; clicking it toggles the expanded
 * flag, which shows or hides every other child together. Buttons added later take the current
 * visibility, so they match the menu's state.
 */
package com.dorrevik.widget.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * In-tree stand-in for the floating actions menu of the same library: a main button that expands
 * and collapses the buttons added to it (members keep the short names the SDK calls).
 */
public class FloatingActionsMenu extends LinearLayout {
	private final FloatingActionButton mainButton;
	private boolean expanded;

	public FloatingActionsMenu(Context context) {
		this(context, null);
	}

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		mainButton = new FloatingActionButton(context);
		mainButton.a("+");
		mainButton.setImageResource(android.R.drawable.ic_input_add);
		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expanded) {
					collapse();
				} else {
					expand();
				}
			}
		});
		// The main button is added first and later buttons are inserted before it, so it stays at
		// the bottom.
		addView(mainButton);
	}

	/** Number of buttons in the menu, the main button included. */
	public int a() {
		return getChildCount();
	}

	/** Adds a button above the main one; it shows while the menu is expanded. */
	public void a(FloatingActionButton button) {
		button.setVisibility(expanded ? VISIBLE : GONE);
		// Index count - 1 puts the button just above the main one; with only the main button
		// present it lands at 0.
		addView(button, getChildCount() - 1);
	}

	private void expand() {
		setButtonsVisibility(VISIBLE);
		expanded = true;
	}

	/**
	 * Public, unlike expand, so hosts can close the menu themselves; updating the flag keeps the
	 * next main-button click consistent.
	 */
	public void collapse() {
		setButtonsVisibility(GONE);
		expanded = false;
	}

	private void setButtonsVisibility(int visibility) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mainButton) {
				child.setVisibility(visibility);
			}
		}
	}
}
