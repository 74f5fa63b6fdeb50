/*
 * Receives root views to display, plus an attach callback that takes a Context.
 */
package com.elmetia.i.page;

import android.content.Context;
import android.view.View;

public interface ContentHost {
	void setContent(View view);
	void onAttach(Context context);
}
