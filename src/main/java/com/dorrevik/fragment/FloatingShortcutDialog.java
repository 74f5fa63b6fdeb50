/*
 * Builds a plain dialog whose content is a vertical list of text rows, one for each shortcut name,
 * padded by 12 dip. Each row dismisses the dialog and passes its shortcut to the host's openMenu
 * with type 0, so the host opens that entry's link.
 */
package com.dorrevik.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.data.to.DrogueMenuTo;
import com.dorrevik.util.Util;

import java.util.List;

/** The user's shortcuts in a dialog: a tap opens that shortcut's page through the host. */
final class FloatingShortcutDialog extends Dialog {

    FloatingShortcutDialog(Context context, final BaseFragment.HostListener listener, List<DrogueMenuTo> shortcuts) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dip2px(context, 12);
        // A null list gives an empty dialog rather than an error.
        if (shortcuts != null) {
            // The loop variable is final, so each row's listener keeps its own shortcut.
            for (final DrogueMenuTo shortcut : shortcuts) {
                TextView item = new TextView(context);
                item.setText(shortcut.getName());
                item.setPadding(pad, pad, pad, pad);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // The host listener is null when the activity does not implement
                        // HostListener, and the row then only closes the dialog.
                        if (listener != null) {
                            listener.openMenu(0, shortcut);
                        }
                    }
                });
                list.addView(item);
            }
        }
        setContentView(list);
    }
}
