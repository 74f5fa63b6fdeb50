/*
 * Receives the parsed init answer and decides what the init screen does next. On success it either
 * switches to the reserved hosts and repeats the request once, or passes the data to
 * applyInitInfo. The other branches hide the loading dialog and show a notice, an upgrade choice
 * or a failure dialog through fragment.showDialog.
 */
package com.dorrevik.fragment;

import android.text.TextUtils;

import com.android.volley.Response;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.to.InitInfoTO;
import com.dorrevik.data.to.ReservedServerTO;
import com.dorrevik.dialog.ActionDialog;
import com.dorrevik.dialog.MessageDialog;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;

/**
 * Volley listener for the init-info request. It branches on msg code 2000, 5000 or 5004, and
 * treats any other code or a null result as an init failure.
 */
final class InitInfoListener implements Response.Listener {
    final GameFragment fragment;

    /**
     * Static, so it outlives fragment instances: the switch to the reserved hosts happens at most
     * once per process, and this code never clears it.
     */
    private static boolean reservedHostRequested;

    InitInfoListener(final GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(final Object response) {
        // A null response, which the error listener in requestInitInfo sends, stays null after the
        // cast and falls into the failure branch.
        final InitInfoTO result = (InitInfoTO)response;
        if (result != null && result.getMsgCode() == 2000L) {
            final ReservedServerTO reservedServer = result.getReservedServer();
            if (reservedServer != null) {
                // The game-center URL, MD5 and file size are saved whenever a reserved server is
                // present, even when it is not enabled.
                Util.sharedPreferencesSave("dj_key_game_center_url", reservedServer.getGameCenterUrl(), fragment.context);
                Util.sharedPreferencesSave("dj_KEY_GAME_CENTER_MD5", reservedServer.getGameCenterMd5(), fragment.context);
                Util.sharedPreferencesSave("dj_KEY_GAME_CENTER_FILESIZE", reservedServer.getGameCenterFileSize(), fragment.context);
            }
            // The flag prevents a loop: the answer to the repeated request goes to the else branch
            // even when the server still reports the reserved server as enabled.
            if (reservedServer != null && reservedServer.isEnabled() && !reservedHostRequested) {
                // Both reserved hosts are saved before the flag is set and the request is
                // repeated. This response is not applied.
                Util.sharedPreferencesSave("RESERVED_HOST", reservedServer.getHost(), fragment.context);
                Util.sharedPreferencesSave("RESERVED_PAY_HOST", reservedServer.getPayHost(), fragment.context);
                // 启用保留域名后重新请求。
                UrlBuilder.setUseReservedHost(true);
                reservedHostRequested = true;
                // The loading dialog stays up; requestInitInfo replaces it and waits for the
                // second answer.
                fragment.requestInitInfo();
            } else {
                GameFragment.applyInitInfo(fragment, result);
            }
        } else if (result != null && result.getMsgCode() == 5000L) {
            // For 5000, a cancelable notice is shown. An empty or null server message falls back
            // to the default notice text.
            fragment.hideLoading();
            final MessageDialog messageDialog = new MessageDialog(fragment.activity);
            messageDialog.setCancelable(true);
            // The back key closes the notice, but touches outside it do not.
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setTitleText(fragment.context.getString(ResourceIds.StringRes.noticeTitle));
            messageDialog.setMessageText(TextUtils.isEmpty(result.getMsg()) ? fragment.context.getString(ResourceIds.StringRes.noticeMessage) : result.getMsg());
            // The setButton wrapper dismisses the dialog before NoticeOkListener runs.
            messageDialog.setButton(fragment.context.getString(android.R.string.ok), new NoticeOkListener(this));
            fragment.showDialog(messageDialog, fragment.anchor);
        } else if (result != null && result.getMsgCode() == 5004L) {
            fragment.hideLoading();
            // For 5004, the dialog cannot be cancelled or dismissed by touch, so the user must
            // choose the positive or negative action. Unlike the other dialogs, it is shown with a
            // null anchor.
            final ActionDialog actionDialog = new ActionDialog(fragment.activity);
            // Both listeners receive this listener, and the positive one also receives the full
            // answer.
            actionDialog.setPositiveListener(new UpgradeOkListener(this, result));
            actionDialog.setNegativeListener(new UpgradeCancelListener(this));
            actionDialog.setCanceledOnTouchOutside(false);
            actionDialog.setCancelable(false);
            fragment.showDialog(actionDialog, null);
        } else {
            fragment.hideLoading();
            final StringBuilder append = new StringBuilder("result.msg_code = ");
            long msgCode;
            // A null result is reported as code 0.
            if (result != null) {
                msgCode = result.getMsgCode();
            }
            else {
                msgCode = 0L;
            }
            append.append(msgCode);
            final MessageDialog messageDialog = new MessageDialog(fragment.activity);
            messageDialog.setCancelable(true);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setTitleText(fragment.context.getString(ResourceIds.StringRes.initFailedTitle));
            messageDialog.setMessageText(fragment.context.getString(ResourceIds.StringRes.initFailedMessage));
            // Failure dialog whose button counts down from 180 before its listener applies.
            messageDialog.setCountdownButton(fragment.context.getString(ResourceIds.StringRes.initFailedButton), 180, new RetryListener(this));
            // With a 180-second countdown, the retry fires by itself after three minutes unless
            // the user taps first; cancelling with back stops the dialog, and onStop removes the
            // pending tick.
            fragment.showDialog(messageDialog, fragment.anchor);
        }
    }
}
