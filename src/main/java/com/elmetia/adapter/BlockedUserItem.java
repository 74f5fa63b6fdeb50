/*
 * Binds one row of a blocked-users list, showing the display name from its ChatMessageEvent model.
 * Taps reach the listener as action 1 on the unblock button and action 2 on the rest of the row.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.ChatMessageEvent;
import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.sdk.R;

public class BlockedUserItem extends AbstractItem {

    public BlockedUserItem(ItemActionListener listener, ChatMessageEvent detail) {
        layoutRes = R.layout.kryptanium_adapter_item_chat_blocked_users;
        super.setListener(listener);
        this.model = detail;
    }

    @Override
    public Object createTag(View c) {
        final BlockedUserViewHolder holder = new BlockedUserViewHolder();
        holder.title = (TextView) c.findViewById(R.id.kt_item_title);
        holder.unblock = (TextView) c.findViewById(R.id.kryptanium_chat_blocked_user_unblock);
        holder.root = c;
        return holder;
    }

    @Override
    public void onBound(Object tag, boolean scrollFast) {
        final BlockedUserViewHolder holder = (BlockedUserViewHolder) tag;
        // The title is set only when both model and holder exist; the listeners below are attached
        // either way.
        if (model != null && tag != null) {
            holder.title.setText(((ChatMessageEvent) model).getDisplayName());
        }
        // New listeners on every bind, so a reused row always reports the model it currently
        // shows.
        holder.unblock.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(1, model);
            }
        });
        holder.root.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(2, model);
            }
        });
    }

    static class BlockedUserViewHolder {
        View root;
        TextView title;
        TextView unblock;
    }

}
