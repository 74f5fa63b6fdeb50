/*
 * When run, reloads the remarks through the login page unless the host no longer has an activity.
 */
package com.dorrevik.fragment.login;

final class RemarkRetry implements Runnable {

    final RemarkListener listener;

    RemarkRetry(RemarkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener.outer.host.getActivity() == null) {
            return;
        }
        listener.outer.loadRemarks();
    }

}
