/*
 * Handles the tap on the upgrade button. After logging an event, it checks in turn that storage is
 * mounted, that there is free space and that the network is up. It then starts SdkActivity at
 * position 11 with the UpgradeTO, and posts a HintDismissTask on the image view to act on the hint
 * dialog. All fields are set once in the constructor, so one listener instance serves one upgrade
 * offer.
 */
package com.dorrevik.fragment;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.dorrevik.activity.SdkActivity;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.to.UpgradeTO;
import com.dorrevik.dialog.HintDialog;
import com.dorrevik.download.FileChecker;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.StorageDirs;
import com.dorrevik.util.Util;

// 用户点击更新按钮。
final class UpgradeClickListener implements View.OnClickListener {
    final GameFragment fragment;
    private final UpgradeTO upgrade;
    private final NetworkImageView imageView;
    private final HintDialog hintDialog;

    UpgradeClickListener(final GameFragment fragment, final UpgradeTO upgrade, final NetworkImageView imageView, final HintDialog hintDialog) {
        this.fragment = fragment;
        this.upgrade = upgrade;
        this.imageView = imageView;
        this.hintDialog = hintDialog;
    }

    @Override
    public final void onClick(final View v) {
        // The event is logged before any check, so it counts every tap, including taps that end in
        // a toast.
        EventTracker.onEvent(fragment.context, "F003");
        // The checks run in order: storage mounted, enough free space for the upgrade file size,
        // then network. The first failure shows a toast and aborts. Low space reuses the
        // sdcard-unavailable message.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // Duration 0 is Toast.LENGTH_SHORT; the same value is used for the other two toasts.
            Toast.makeText(fragment.context, ResourceIds.StringRes.sdcardUnavailable, 0).show();
            return;
        }
        // Free space is measured in the download directory, the folder UpgradeFragment also
        // downloads into, against the file size reported by the UpgradeTO.
        if (!FileChecker.hasEnoughSpace(StorageDirs.getDownloadDir().getAbsolutePath(), upgrade.getFileSize())) {
            Toast.makeText(fragment.context, ResourceIds.StringRes.sdcardUnavailable, 0).show();
            return;
        }
        if (!Util.checkNet(fragment.context)) {
            Toast.makeText(fragment.context, ResourceIds.StringRes.networkUnavailable, 0).show();
            return;
        }
        // The extras carry screen position 11, which UpgradeFragment's doc names as the upgrade
        // screen, plus the cancelable flag and the UpgradeTO itself.
        final Intent intent = new Intent(fragment.activity, SdkActivity.class);
        intent.putExtra("KEY_POSITION", 11);
        // A forced upgrade opens the upgrade screen as non-cancelable.
        intent.putExtra("KEY_CANCELABLE", !upgrade.isForced());
        intent.putExtra("KEY_DATA", upgrade);
        intent.putExtra("KEY_DATA", upgrade);
        fragment.activity.startActivity(intent);
        // The hint dialog is handled by a runnable posted 500 ms after the activity is started,
        // using the image view's handler.
        imageView.postDelayed(new HintDismissTask(this, hintDialog), 500L);
    }
}
