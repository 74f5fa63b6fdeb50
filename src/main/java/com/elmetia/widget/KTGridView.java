/*
 * GridView subclass with no behaviour of its own; its three constructors let it be created in code
 * or inflated from XML, with or without a default style.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The community's grid of items (rows mirror it for right-to-left on older systems). */
public class KTGridView extends GridView {
	public KTGridView(Context context) {
		super(context);
	}

	public KTGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KTGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
