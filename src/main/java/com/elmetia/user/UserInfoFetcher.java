/*
 * Fetches one user's profile for a KTAccountManager callback. It reports usage first, then calls
 * UserApi.getUserProfile with null options, and either converts the UserInfo2 answer to a KTUser
 * or passes the KTError through.
 */
package com.elmetia.user;

import android.annotation.TargetApi;
import android.os.Build;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.model.UserInfo2;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.stats.Analytics;
import com.elmetia.user.api.UserApi;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class UserInfoFetcher {

    public static void getUserInfo(final String userId, final KTAccountManager.OnGetUserInfoListener listener) {
        Analytics.reportUsage(SdkCore.getCurrentContext());
        UserApi.getUserProfile(null, userId, new RequestListenerAdapter() {
            @Override
            public void onResult(Request request, boolean success, Object result, Object error) {
                // A null listener still sends the request and reports usage; the answer is simply
                // dropped.
                if (listener != null) {
                    if (success) {
                        UserInfo2 userInfo2 = (UserInfo2) result;
                        KTUser ktUser = userInfo2.toUser();
                        listener.onGetUserInfoResult(success, userId, ktUser, null);
                    } else {
                        listener.onGetUserInfoResult(success, userId, null, (KTError) error);
                    }
                }
            }
        });
    }

}
