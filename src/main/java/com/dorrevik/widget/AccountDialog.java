/*
 * Builds a plain vertical dialog for a LoginFragment from the UserTO's server message. Its OK
 * handler takes the fragment back to its account page and then acts according to mode.
 */
package com.dorrevik.widget;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.data.to.UserTO;
import com.dorrevik.fragment.LoginFragment;

/**
 * What the server said about the account (codes 3048, 3049, 3052): its message, and a button back to the
 * account page. There the saved session logs in again (3048, with auto-login) or the password is asked
 * for (3052).
 */
public class AccountDialog extends Dialog {

    /**
     * 1 by default, which only returns to the account page; useTokenLogin sets 0 and
     * usePasswordLogin sets 2. mode is read when OK is tapped, so set it before then.
     */
    private int mode = 1;

    public AccountDialog(final LoginFragment host, int style, UserTO user, final boolean autoLogin) {
        // The fragment must be attached at this point, because its activity is the dialog's
        // context.
        super(host.getActivity(), style);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(getContext());
        message.setText(user.getMessage());
        layout.addView(message);
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                host.showRootLayout();
                host.switchPage(host.accountPage);
                // Mode 0 logs in again only when the constructor got autoLogin true; otherwise the
                // page is just shown.
                if (mode == 2) {
                    host.accountPage.setPassword("");
                } else if (mode == 0 && autoLogin) {
                    host.accountPage.autoLogin();
                }
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    /** The account logs in again with its saved session (code 3048). */
    public void useTokenLogin() {
        mode = 0;
    }

    /** The account logs in again with its password (code 3052). */
    public void usePasswordLogin() {
        mode = 2;
    }
}
