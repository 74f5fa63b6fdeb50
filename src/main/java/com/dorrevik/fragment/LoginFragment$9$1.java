/*
 * Runnable that, if the fragment still has an activity, either shows login progress or chooses a
 * deferred start, then posts a follow-up task on the fragment's handler with that activity and
 * user.
 */
package com.dorrevik.fragment;

import android.support.v4.app.FragmentActivity;

import com.dorrevik.data.to.UserTO;

final class LoginFragment$9$1 implements Runnable {
    final LoginFragment$9 parent;
    private final UserTO user;

    LoginFragment$9$1(final LoginFragment$9 parent, final UserTO user) {
        this.parent = parent;
        this.user = user;
    }

    @Override
    public final void run() {
        // A null activity means the fragment is detached, so nothing is shown or posted.
        if (this.parent.fragment.getActivity() != null) {
            final FragmentActivity activity = this.parent.fragment.getActivity();
            final boolean shouldDelayLogin = this.parent.fragment.shouldDelayLogin(this.user);
            int delay = 0;
            boolean shouldShowAccount;
            // The account check runs only when login is not delayed.
            if (!shouldDelayLogin) {
                shouldShowAccount = this.parent.fragment.shouldShowAccount(this.user);
            }
            else {
                shouldShowAccount = false;
            }
            // With neither condition, delay stays 0 and the follow-up runs on the next handler
            // pass.
            if (!shouldDelayLogin && !shouldShowAccount) {
                this.parent.fragment.showLoginProgress();
            } else {
                // 延迟登录或显示账号时推迟30秒执行。
                delay = 30000;
            }
            this.parent.fragment.handler.postDelayed(new LoginFragment$9$1$1(this, activity, this.user), delay);
        }
    }
}
