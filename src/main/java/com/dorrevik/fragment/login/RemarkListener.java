/*
 * Handles the reply that lists account remarks for the login page. A code 2000 reply with a
 * non-empty list stores each remark in LoginFragment.accountRemarkCache, keyed by its mid, and
 * then broadcasts a refresh intent. Any other code, or a null reply, schedules a RemarkRetry on
 * the page's handler after 120000 ms.
 */
package com.dorrevik.fragment.login;

import android.content.Intent;

import com.android.volley.Response;
import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.RemarkListTO;
import com.dorrevik.fragment.LoginFragment;

import java.util.Iterator;
import java.util.List;

final class RemarkListener implements Response.Listener {

    final AccountLoginPage outer;

    RemarkListener(AccountLoginPage outer) {
        this.outer = outer;
    }

    @Override
    public final void onResponse(Object o) {
        final RemarkListTO to = (RemarkListTO) o;
        // A code 2000 reply with an empty or null list changes nothing and is not retried.
        if (to != null && to.getCode() == 2000L) {
            final List<AccountRemarkTO> ls = to == null ? null : to.remarks;
            if (ls != null && ls.size() > 0) {
                AccountRemarkTO item = null;
                Iterator<AccountRemarkTO> iterator = ls.iterator();
                while (iterator.hasNext()) {
                    item = iterator.next();
                    LoginFragment.accountRemarkCache.put(item.getMid(), item);
                }
                outer.host.sendBroadcast(new Intent("com.dorrevik.action.refresh_user_mark"));
                return;
            }
        } else {
            new StringBuilder("getAllUserRemarks:").append(to != null ? to.getMessage() : null);

            /*
             * 查询失败时延后2分钟再次查询
             */
            outer.handler.postDelayed(new RemarkRetry(this), 1000 * 60 * 2);
        }
    }

}
