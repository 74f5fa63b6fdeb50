/*
 * A Runnable that dismisses the given hint dialog only if it is still showing, so running it after
 * the dialog has gone does nothing.
 */
package com.dorrevik.fragment;

import com.dorrevik.dialog.HintDialog;

// 更新页面打开后关闭更新提示。
final class HintDismissTask implements Runnable {
    final UpgradeClickListener parent;
    private final HintDialog hintDialog;

    HintDismissTask(final UpgradeClickListener parent, final HintDialog hintDialog) {
        this.parent = parent;
        this.hintDialog = hintDialog;
    }

    @Override
    public final void run() {
        if (hintDialog.isShowing()) {
            hintDialog.dismiss();
        }
    }
}
