/*
 * Binds one conversation in the chat list. The peer's avatar and nickname come from
 * ChatManager.userInfos, keyed by conversation id. bindMessageInfo and bindUnreadCount fill in the
 * time, the send-failure icon, the last-message preview and the unread badge from the Conversation
 * model. onEvent action 2 runs the same two methods on an existing row view, which refreshes those
 * parts without reloading the avatar. A tap on the row reaches the listener as action 2 and a long
 * press as action 3.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.chat.ChatManager;
import com.elmetia.chat.Conversation;
import com.elmetia.chat.MessageContent;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.KTEmojiText;

public class ChatListItem extends AbstractItem {

    /**
     * params[0] must be the Conversation to show; any further parameters are ignored, and an empty
     * array throws.
     */
    public ChatListItem(ItemActionListener listener, Object... params) {
        layoutRes = R.layout.kryptanium_adapter_item_chat_list_normal;
        super.setListener(listener);
        model = params[0];
        // The loader wraps the shared thumbnail cache and is created only if none is set yet.
        if (lifecycle == null) {
            ImageCacheManager manager = ImageCacheManager.getInstance();
            com.elmetia.af.image.ImageLoader cache = manager.getThumbnailCache();
            lifecycle = new ImageLoader(this, cache);
        }
    }

    @Override
    public Object createTag(View c) {
        final ChatListViewHolder holder = new ChatListViewHolder();
        holder.avatar = (ImageView) c.findViewById(R.id.kt_item_avatar);
        holder.unreadCount = (TextView) c.findViewById(R.id.kryptanium_chat_list_unread_count);
        holder.nickname = (TextView) c.findViewById(R.id.kryptanium_chat_list_nickname);
        holder.lastMessage = (KTEmojiText) c.findViewById(R.id.kryptanium_chat_list_last_msg);
        holder.lastTime = (TextView) c.findViewById(R.id.kryptanium_chat_list_last_time);
        holder.layout = (RelativeLayout) c.findViewById(R.id.kryptanium_chat_list_layout);
        holder.sendFailed = (ImageView) c.findViewById(R.id.kryptanium_chat_list_msg_send_failed);
        return holder;
    }

    @Override
    public void onBound(Object tag, boolean scrollFast) {
        ChatListViewHolder holder = (ChatListViewHolder) tag;
        if (model != null && holder != null) {
            Conversation conversation = (Conversation) model;
            UserInfo2 userInfo = ChatManager.userInfos.get(conversation.id);
            // Without cached user info, avatar and nickname are not touched, so a reused row keeps
            // whatever it showed before.
            if (userInfo != null) {
                PageUtils.loadAvatar(userInfo.avatarUrl, lifecycle, holder.avatar, scrollFast);
                holder.nickname.setText(userInfo.nickname);
            }
            bindMessageInfo(holder);
            bindUnreadCount(holder);
        }
        holder.layout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(2, model);
            }
        });
        // Returning true consumes the long press, so Android does not also deliver it as a click.
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyListener(3, model);
                return true;
            }
        });
    }

    /**
     * Badge rules: a count of zero or less hides the badge; 1 to 99 shows the number on a 16dp
     * background; above 99, e.g. 150, shows "99+" on a wider 24dp background.
     */
    public void bindUnreadCount(ChatListViewHolder holder) {
        //unread
        Conversation conversation = (Conversation) model;
        if (conversation.unreadCount > 0) {
            ViewGroup.LayoutParams lp = holder.unreadCount.getLayoutParams();
            holder.unreadCount.setVisibility(View.VISIBLE);
            if (conversation.unreadCount > 99) {
                holder.unreadCount.setBackgroundResource(R.drawable.kryptanium_chat_unread_more_bg);
                lp.width = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 24);
                holder.unreadCount.setLayoutParams(lp);
                holder.unreadCount.setText(String.valueOf("99" + '\u002B'));
            } else {
                lp.width = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 16);
                holder.unreadCount.setLayoutParams(lp);
                holder.unreadCount.setBackgroundResource(R.drawable.kryptanium_new_msg);
                holder.unreadCount.setText(String.valueOf(conversation.unreadCount));
            }
        } else {
            holder.unreadCount.setVisibility(View.GONE);
        }
    }

    public void bindMessageInfo(ChatListViewHolder holder) {
        //last time
        Conversation conversation = (Conversation) model;
        // A time of zero or less clears the text instead of formatting it.
        holder.lastTime.setText(conversation.lastTime <= 0L ? null : Tools.formatRelativeTime(SdkCore.getCurrentContext(), conversation.lastTime, true));

        // Status 5 is the only status that shows the send-failed icon.
        holder.sendFailed.setVisibility(conversation.status == 5 ? View.VISIBLE : View.GONE);

        // Preview by conversation type: type 1 shows the stored last message with emoji rendering;
        // type 2 shows the localized image label in brackets; type 10 shows the content text, or
        // its fallback when the text is empty. Any other type, or a null content, leaves the
        // preview as it was.
        switch (conversation.type) {
            case 1:
                holder.lastMessage.setImageText(conversation.lastMessage);
                break;
            case 2:
                holder.lastMessage.setText("[" + SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image) + "]");
                break;
            case 10:
                MessageContent content = (MessageContent) conversation.content;
                if (content != null) {
                    if (!TextUtils.isEmpty(content.text)) {
                        holder.lastMessage.setImageText(content.text);
                    } else {
                        holder.lastMessage.setImageText(content.textFallback);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action 2 expects param to be the row view whose tag is the holder built by createTag; a null
     * view or tag is skipped. Every action is then passed on to the superclass.
     */
    @Override
    public void onEvent(int action, int position, Object param) {
        switch (action) {
            case 2:
                View view = (View) param;
                if (view != null) {
                    ChatListViewHolder holder = (ChatListViewHolder) view.getTag();
                    if (holder != null) {
                       bindMessageInfo(holder);
                       bindUnreadCount(holder);
                    }
                }
                break;
            default:
                break;
        }
        super.onEvent(action, position, param);
    }

    static class ChatListViewHolder {
        ImageView avatar;
        TextView unreadCount;
        TextView nickname;
        KTEmojiText lastMessage;
        TextView lastTime;
        ImageView sendFailed;
        RelativeLayout layout;
    }

}
