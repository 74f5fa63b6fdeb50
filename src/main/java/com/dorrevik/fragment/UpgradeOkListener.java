/*
 * Handles the positive button of the upgrade dialog. After logging an event, it opens the upgrade
 * URL from the InitInfoTO in a browser. A null or empty URL shows a toast instead. This listener
 * does not dismiss the dialog.
 */
package com.dorrevik.fragment;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrevik.data.to.InitInfoTO;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;

// 启动浏览器访问更新URL。
final class UpgradeOkListener implements DialogInterface.OnClickListener {
    final InitInfoListener parent;
    private final InitInfoTO result;

    UpgradeOkListener(final InitInfoListener parent, final InitInfoTO result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        EventTracker.onEvent(this.parent.fragment.context, "M006");
        final String url = this.result.getUpgradeUrl();
        if (!TextUtils.isEmpty(url)) {
            Util.openBrowser(this.parent.fragment.activity, url);
        }
        else {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this.parent.fragment.context, ResourceIds.StringRes.upgradeUrlEmpty, 0).show();
        }
    }
}
