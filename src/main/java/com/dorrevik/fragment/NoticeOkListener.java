/*
 * Handles the confirm tap on the notice by closing the fragment held by the parent
 * InitInfoListener; the tapped view is ignored.
 */
package com.dorrevik.fragment;

import android.view.View;

// 公告确认：关闭公告，初始化到此为止。
final class NoticeOkListener implements View.OnClickListener {
    final InitInfoListener parent;

    NoticeOkListener(final InitInfoListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final View v) {
        parent.fragment.close();
    }
}
