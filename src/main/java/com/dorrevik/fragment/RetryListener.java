/*
 * Handles a retry tap by asking the parent InitInfoListener's fragment to request the init info
 * again, so each tap sends a new request.
 */
package com.dorrevik.fragment;

import android.view.View;

// 初始化失败：倒计时结束或点击按钮后重新请求。
final class RetryListener implements View.OnClickListener {
    final InitInfoListener parent;

    RetryListener(final InitInfoListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final View v) {
        parent.fragment.requestInitInfo();
    }
}
