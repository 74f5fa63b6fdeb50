/*
 * A subclass with no code of its own, so all behaviour is the parent's.
 */
package com.dorrevik.common;

import android.app.Activity;

/** The log-in panel's name for the SDK's hint dialog (com.dorrevik.dialog.HintDialog). */
public class HintDialog extends com.dorrevik.dialog.HintDialog {

    public HintDialog(Activity activity) {
        super(activity);
    }
}
