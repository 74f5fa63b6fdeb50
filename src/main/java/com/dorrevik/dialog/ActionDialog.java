/*
 * Builds a floating dialog with no title from the confirm layout and sends its two buttons to a
 * DialogInterface.OnClickListener. Each setter attaches a view click handler that reports this
 * dialog together with BUTTON_POSITIVE or BUTTON_NEGATIVE, which is the same shape a stock alert
 * dialog reports.
 */
package com.dorrevik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.ResourceIds.IdRes;

/** The forced-upgrade question: upgrade now (positive) or leave (negative). */
public class ActionDialog extends Dialog {

    public ActionDialog(Activity activity) {
        super(activity, ResourceIds.StyleRes.dcn_dialog_floating);
        // init runs before the layout and view ids below are read.
        ResourceIds.init(activity);
        // Android accepts a window feature only before setContentView, so this call must come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutIds.dcn_confirm_dialog);
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        bind(IdRes.dcn_dialog_positive, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        bind(IdRes.dcn_dialog_negative, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * The listener must be non-null, because the click handler calls it without a check.
     */
    private void bind(int id, final DialogInterface.OnClickListener listener, final int which) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ActionDialog.this, which);
            }
        });
    }
}
