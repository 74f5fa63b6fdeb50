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
 * login panel, which then logs in again by token or by password as the dialog was set up.
 */
public class AccountDialog extends Dialog {

    private final LoginFragment host;
    private final UserTO user;
    private final boolean autoLogin;
    private int mode = 1;

    public AccountDialog(final LoginFragment host, int style, UserTO user, boolean autoLogin) {
        super(host.getActivity(), style);
        this.host = host;
        this.user = user;
        this.autoLogin = autoLogin;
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
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    /** The account logs in again with its saved token (code 3048). */
    public void useTokenLogin() {
        mode = 0;
    }

    /** The account logs in again with its password (code 3052). */
    public void usePasswordLogin() {
        mode = 2;
    }
}
