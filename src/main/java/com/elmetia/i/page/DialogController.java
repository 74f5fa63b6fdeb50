/*
 * Contract between a hosting dialog and its content: attach supplies the host for the view, and
 * handleBack receives each back key.
 */
package com.elmetia.i.page;

import android.content.Context;

/** What a ControllerDialog hosts: it puts its view into the dialog and takes the back key. */
public interface DialogController {
	void attach(ContentHost host);

	void handleBack(Context context);
}
