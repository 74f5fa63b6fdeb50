/*
 * Opens the chat conversation list and reopens it when told to. onStart first syncs chat if
 * FeatureFlags.ready is set. It then passes the caller's source as the "pageSource" intent extra
 * to a new ChatListPage and shows that page through the inherited show. onPause clears the emoji
 * cache before the base pause runs. As an Observer, update restarts the controller when a
 * Notification matching id 1002 or 1003 arrives.
 */
package com.elmetia.chat.controller;

import android.content.Intent;

import com.elmetia.chat.KTChat;
import com.elmetia.common.EmojiHelper;
import com.elmetia.context.SdkCore;
import com.elmetia.context.FeatureFlags;
import com.elmetia.notification.Notification;
import com.elmetia.i.page.AbstractLifecycle;
import com.elmetia.widget.FlipperController;

import java.util.Observable;
import java.util.Observer;

public class ChatListController extends AbstractLifecycle implements Observer {

    public ChatListController(FlipperController controller) {
        super(controller);
    }

    @Override
    public void onStart(String source) {
        // The sync runs only when the feature flags are ready; the page is shown either way.
        if (FeatureFlags.ready) {
            KTChat.sync();
        }
        Intent intent = new Intent();
        intent.putExtra("pageSource", source);
        super.show(new ChatListPage(SdkCore.getCurrentContext(), intent, null), null, null);
    }

    @Override
    public void onPause() {
        EmojiHelper.clearCache();
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof Notification) {
            Notification notification = (Notification) data;
            if (notification.matchesId(1002)
                || notification.matchesId(1003)) {
                // Restarts through the inherited start with a null source; other notification ids
                // and non-Notification data are ignored.
                this.start(null);
            }
        }
    }
    
}
