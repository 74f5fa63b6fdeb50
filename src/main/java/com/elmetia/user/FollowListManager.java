/*
 * Keeps a process-wide list of followed user ids in step with notifications: follow and unfollow
 * events add or remove one id, a login event replaces the list with the ids returned by
 * UserApi.getFollowIds, and a logout event empties it. registerFollowObserver must run before
 * those events for the list to track them. isFollowing only reads the list, so it answers false
 * until ids have arrived.
 */
package com.elmetia.user;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.context.FeatureFlags;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.user.api.UserApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListManager {

    //关注的用户id列表
    public static List<String> followIds = new ArrayList<String>();

    //监听关注和取消关注
    public static void registerFollowObserver() {
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // With the community flag off every event is dropped, including logout, so the
                // list keeps whatever ids it already held.
                if (!FeatureFlags.communityEnabled) {
                    return;
                }
                if (data != null && data instanceof Notification) {
                    Notification notification = (Notification) data;
                    //取消关注
                    if (notification.matchesId(2029)) {
                        // firstObject is cast to UserInfo2; a null one is ignored, and removal
                        // matches the stored id by equals on userId.
                        UserInfo2 userInfo2 = (UserInfo2) notification.firstObject;
                        if (userInfo2 != null) {
                            if (followIds.contains(userInfo2.userId)) {
                                followIds.remove(userInfo2.userId);
                            }
                        }
                    } else if (notification.matchesId(2028)) {
                        // Adding only when the id is absent keeps the list free of duplicates, so
                        // one remove fully undoes a follow.
                        UserInfo2 userInfo2 = (UserInfo2) notification.firstObject;
                        if (userInfo2 != null) {
                            if (!followIds.contains(userInfo2.userId)) {
                                followIds.add(userInfo2.userId);
                            }
                        }
                    } else if (LoginManager.isLoginEvent(notification)) {
                        //请求得到关注id列表
                        UserApi.getFollowIds(new RequestListenerAdapter() {
                            @Override
                            public void onResult(Request request, boolean success, Object result, Object error) {
                                if (success) {
                                    //Json 返回数据
                                    String arrayResult = result.toString();
                                    try {
                                        JSONObject jsonObject = new JSONObject(arrayResult);
                                        String name = "follow_ids";
                                        JSONArray jsonArray = jsonObject.optJSONArray(name);
                                        // A missing or empty follow_ids array returns before
                                        // clearing, as do a failed request and JSON that does not
                                        // parse, so the ids from before stay in place.
                                        if (jsonArray == null || jsonArray.length() <= 0) {
                                            return;
                                        }
                                        if (followIds != null) {
                                            followIds.clear();
                                        }
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            if (followIds != null) {
                                                // String.valueOf turns each element into text, so
                                                // numeric and string ids in the array both end up as
                                                // strings that isFollowing can compare.
                                                followIds.add(String.valueOf(jsonArray.get(i)));
                                            }
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        });
                    } else if (LoginManager.isLogoutEvent(notification)) {
                        if (followIds != null) {
                            followIds.clear();
                        }
                    }
                }
            }
        };
        // Only notifications posted under these four ids reach the observer, so the login and
        // logout checks apply only to events among them.
        NotificationCenter.addObserver(observer, 2029);
        NotificationCenter.addObserver(observer, 2028);
        NotificationCenter.addObserver(observer, 4000);
        NotificationCenter.addObserver(observer, 4004);
    }


    /**
     * Matching is by equals on the string id, so an id held in another form, for example with
     * spaces, is not found.
     */
    public static boolean isFollowing(String userId) {
        boolean flower = followIds != null && followIds.contains(userId);
        return flower;
    }
}
