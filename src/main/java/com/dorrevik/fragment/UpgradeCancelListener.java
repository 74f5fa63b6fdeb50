/*
 * Handles the negative button of the upgrade dialog. It dismisses the dialog first, then finishes
 * the host activity reached through the parent listener's fragment.
 */
package com.dorrevik.fragment;

import android.content.DialogInterface;

// 强制更新被拒绝：游戏无法继续，退出。
final class UpgradeCancelListener implements DialogInterface.OnClickListener {
    final InitInfoListener parent;

    UpgradeCancelListener(final InitInfoListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        parent.fragment.activity.finish();
    }
}
