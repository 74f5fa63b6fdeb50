/*
 * Cancelling the dialog this listener is attached to brings the login host back to its root layout
 * through showRootLayout.
 */
package com.dorrevik.fragment.login;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

    final AccountLoginPage outer;

    CancelListener(AccountLoginPage outer) {
        this.outer = outer;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        outer.host.showRootLayout();
    }

}
