/*
 * Shows the chat conversation list: a header row with the latest inbox message, an optional login
 * prompt and a stranger-conversation entry, and under it one ChatListItem per conversation.
 * onViewCreated wires up the header, installs an empty adapter and, when FeatureFlags.ready is
 * set, calls refreshConversations. If the user is logged in, refreshConversations loads user infos
 * for every conversation partner and builds the real adapter in the callback. onNotification
 * either updates single rows or sets needsRefresh, which afterNotifications uses to rebuild the
 * list once. onItemAction opens a conversation (action 2) or shows a delete menu (action 3).
 */
package com.elmetia.chat.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.adapter.ChatListItem;
import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.ChatManager;
import com.elmetia.chat.ChatMessageEvent;
import com.elmetia.chat.Conversation;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.MessageContent;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.inbox.InboxController;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.model.PushMessage;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.ConfirmDialog;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(8)
public class ChatListPage extends BasePage implements ItemActionListener {

    public ListView listView;
    private View strangerView;
    /**
     * Set by notifications that need a full rebuild; afterNotifications reads it and clears it.
     */
    public boolean             needsRefresh;
    public TextView            inboxTitle;
    public TextView            inboxLastMsg;
    public TextView            inboxLastTime;
    public TextView            inboxNoMessage;
    public TextView            notMsgView;
    /**
     * Header inflated in onViewCreated; the inbox, login and stranger views are all looked up in
     * it, so it must exist before updateInbox or refreshConversations runs.
     */
    private View               headView;
    public RelativeLayout      inboxLayout;
    private View               loginView;

    public ChatListPage (Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    @Override
    public void configurePage(PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_chat_list_layout;
        config.pageId = "chat_conversations";
        config.titleBarConfig =  new  TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.title = context.getString(R.string.kt_chat);
        // The page receives these ids in onNotification; only 1012, 1028, 1035, 1036, 1037, 4000
        // and 3007 have cases here.
        config.eventIds = new  int[] {
            1016,
            1017,
            1012,
            1028,
            1018,
            3007,
            1034,
            1036,
            1035,
            1037,
            4000
        };
    }

    @Override
    public void loadMessages(Context ctx) {
        super.loadMessages(ctx);
        updateInbox(ctx);
    }
    
    /**
     * Only the first entry of AppSettings.newestInboxInfo is shown. A missing entry or an empty
     * title shows the no-messages text instead of the title, content and time views.
     */
    public void updateInbox(Context ctx) {
        PushMessage pm = null;
        if (AppSettings.newestInboxInfo != null && !AppSettings.newestInboxInfo.isEmpty()) {
            pm = AppSettings.newestInboxInfo.get(0);
        }
        if (pm == null || TextUtils.isEmpty(pm.title)) {
            inboxTitle.setVisibility(View.GONE);
            inboxLastMsg.setVisibility(View.GONE);
            inboxLastTime.setVisibility(View.GONE);
            inboxNoMessage.setVisibility(View.VISIBLE);
            inboxNoMessage.setText(ctx.getString(R.string.kt_no_messages));
        } else {
            inboxNoMessage.setVisibility(View.GONE);
            inboxTitle.setVisibility(View.VISIBLE);
            inboxLastMsg.setVisibility(View.VISIBLE);
            inboxLastTime.setVisibility(View.VISIBLE);
            inboxTitle.setText(pm.title);
            inboxLastMsg.setText(pm.content);
            // the time is stored in seconds
            inboxLastTime.setText(pm.createTime <= 0 ? "" : Tools.formatRelativeTime(SdkCore.getCurrentContext(), pm.createTime * 1000, false));
        }
        // The new-message marker follows notification flag 1 on every update, whether or not an
        // inbox message exists.
        contentView.findViewById(R.id.kt_newmsg).setVisibility(NotificationManager.isFlagEnabled(1) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(Context ctx, View contentView) {
        super.onViewCreated(ctx, contentView);
        listView = (ListView) rootView.findViewById(R.id.kryptanium_chat_list_listview);
        headView = LayoutInflater.from(ctx).inflate(R.layout.kryptanium_chat_list_headview, null);
        listView.addHeaderView(headView);
        inboxLayout = (RelativeLayout) headView.findViewById(R.id.kryptanium_chat_inbox_layout);
        inboxTitle = (TextView) headView.findViewById(R.id.kryptanium_chat_inbox_title);
        inboxLastMsg = (TextView) headView.findViewById(R.id.kryptanium_chat_inbox_last_msg);
        inboxLastTime = (TextView) headView.findViewById(R.id.kryptanium_chat_inbox_last_time);
        inboxNoMessage = (TextView) headView.findViewById(R.id.kryptanium_chat_inbox_nomessage);
        notMsgView = (TextView) headView.findViewById(R.id.kryptanium_chat_not_msg);
        // When the features are not ready, the chat-disabled notice is hidden here;
        // refreshConversations sets it later from ChatManager.isChatEnabled.
        if (!FeatureFlags.ready) {
            notMsgView.setVisibility(View.GONE);
        }
        inboxLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Inbox clicks replace this page rather than push on top of it.
                InboxController inbox = new InboxController(ctx, null, null);
                replacePage(ctx, inbox);
            }
        });

        if (FeatureFlags.ready) {
            refreshConversations();
        }
        // This empty adapter stays in place until the user-info callback in refreshConversations
        // delivers 50001 and installs one built from the conversations.
        PostListAdapter adapter = new PostListAdapter(ChatListPage.this.context, listView, null);
        listView.setAdapter(adapter);

        super.show();
    }

    /**
     * Builds one ChatListItem per conversation, keeping the manager's order; this page is passed
     * as each item's owner so row actions come back to onItemAction.
     */
    public ArrayList<AbstractItem> buildItems(List<Conversation> conversations) {
        ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
        for (Conversation conversation : conversations) {
            ChatListItem item = new ChatListItem(this, conversation);
            items.add(item);
        }
        return items;
    }

    public void refreshConversations() {
        if (!LoginManager.isLoggedIn()) {
            if (loginView == null) {
                // A ViewStub can be inflated only once, after which it leaves the hierarchy, so
                // the inflated view is kept in loginView and reused.
                ViewStub lvs = (ViewStub) headView.findViewById(R.id.kryptanium_chat_login_layout);
                loginView = lvs.inflate();
            }
            View loginLayout = loginView.findViewById(R.id.kryptanium_chatlist_login);
            // The listeners are set again on every refresh, replacing the ones set before.
            loginLayout.setOnTouchListener(new TouchListener());
            loginLayout.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("pageSource", getPageConfig().pageId);
                    LoginRequest request = new LoginRequest();
                    // The login page is opened with this page's id as its source.
                    request.dismissing = true;
                    PageUtils.startLoginPageWithSettings(ChatListPage.this, request, i);
                }
            });
        } else {
            if (loginView != null) {
                loginView.setVisibility(View.GONE);
            }
            final List<Conversation> conversations = ChatManager.getConversations();
            if (conversations != null && conversations.size() > 0) {
                // Collects each partner id once; for example, conversations with users a, b, a
                // give [a, b].
                ArrayList<String>userIds=new ArrayList<String>( conversations.size());
                for(Conversation conversation:conversations){
                    if(!userIds.contains(conversation.userId)){
                        userIds.add(conversation.userId);
                    }
                }
                // hideLoading runs first in the callback for both success and error, so the
                // loading state always ends when a reply arrives.
                super.showLoading();
                int tag = ChatManager.loadUserInfos(false, userIds, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        hideLoading();
                        switch (msg.what) {
                        case 50001: {
                            // The adapter is rebuilt from the conversation list captured before
                            // the request, and only after the partner infos load.
                            PostListAdapter adapter = new PostListAdapter(ChatListPage.this.context, listView,
                                buildItems(conversations));
                            listView.setAdapter(adapter);
                            ChatListPage.this.show();
                            break;
                        }
                        case 50002: {
                            // On failure the error is shown and the page is hidden instead of
                            // being shown.
                            PageUtils.showKTError(msg.obj);
                            ChatListPage.this.hide();
                            break;
                        }
                        }
                        return false;
                    }
                }));
                
                // The request tag is registered with the page.
                super.addRequestTag(tag);
            }
            // The stranger entry is separate from the list: it is hidden when there is no stranger
            // conversation and inflated lazily from its stub when one exists.
            final Conversation sc = ChatManager.strangerConversation;
            if(sc==null){
                if(strangerView!=null){
                    strangerView.setVisibility(View.GONE);
                }
            }else{
                final int unreadCount= sc.unreadCount;
                
                if(strangerView==null){
                    ViewStub svs=(ViewStub) headView.findViewById(R.id.kryptanium_chat_stranger_layout);
                    strangerView=svs.inflate();
                }
                strangerView.setVisibility(View.VISIBLE);
                KTEmojiText lastMsg = (KTEmojiText) headView.findViewById(R.id.kryptanium_chat_stranger_lastmsg);
                TextView unreadCountView=(TextView)headView.findViewById(R.id.kryptanium_chat_stranger_unread_count);
                
                strangerView.setOnClickListener(new ThrottledClickListener() {
					
					@Override
					public void onThrottledClick(View v) {
						// Opening the stranger page needs a network connection; without one, only
						// a toast is shown.
						if(DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext())){
							StrangerConversation p = new StrangerConversation(SdkCore.getCurrentContext(), null, null);
							replacePage(SdkCore.getCurrentContext(), p);
						}else{
							AppUtils.showToastById(R.string.kt_network_unavailable);
						}
					}
				});
                
                // A count from 1 to 99 is shown as a number on a 16dp badge. For example, 100
                // shows "99+" on a 24dp badge. Zero or less hides the badge.
                if (unreadCount > 0) {
                    unreadCountView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams param = unreadCountView.getLayoutParams();
                    if (unreadCount <= 99) {
                        param.width = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 16);
                        unreadCountView.setLayoutParams(param);
                        unreadCountView.setBackgroundResource(R.drawable.kryptanium_new_msg);
                        unreadCountView.setText(String.valueOf(unreadCount));
                        
                    } else {
                        unreadCountView.setBackgroundResource(R.drawable.kryptanium_chat_unread_more_bg);
                        param.width = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 24);
                        unreadCountView.setLayoutParams(param);
                        unreadCountView.setText("99+");
                    }
                } else {
                    unreadCountView.setVisibility(View.GONE);
                }

                // Type 1 shows the last message with emoji, type 2 shows a bracketed image label,
                // and type 10 shows the content title, then its text, then an empty string. Other
                // types leave the previous text.
                switch (sc.type) {
                case 1:
                    lastMsg.setImageText(sc.lastMessage);
                    break;
                case 2:
                    lastMsg.setText("[" + SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image) + "]");
                    break;
                case 10:
                    MessageContent hc = (MessageContent)sc.content;
                    if (hc != null) {
                        lastMsg.setImageText(!TextUtils.isEmpty(hc.title)  ? hc.title
                            : (TextUtils.isEmpty(hc.text) ? "" : hc.text));
                    }else{
                        // With no content, the method returns here, so the notice visibility below
                        // is not updated on this path.
                        return;
                    }
                    break;
                }
            }
            // The chat-disabled notice is shown only when ChatManager reports chat as disabled.
            notMsgView.setVisibility(ChatManager.isChatEnabled() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onNotification(Notification notification) {
        super.onNotification(notification);
        int id = notification.notificationId;
        // Chat events are handled only once the features are ready, but the inbox update for 3007
        // below runs regardless.
        if (FeatureFlags.ready) {
            switch (id) {
            case 1012: {
                ChatInfo chatInfo = (ChatInfo) notification.firstObject;
                UserInfo2 userInfo = new  UserInfo2();
                userInfo.userId = String.valueOf(chatInfo.senderId);
                if (userInfo != null) {
                    updateMessageItem(userInfo);
                }

                AppUtils.notifyIntegrateTaskComplete("chat");
                break;
            }
            case 1028: {
                // Updates the matching row in place, or marks a rebuild if the row is missing.
                updateMessageItem((ChatMessageEvent) notification.firstObject);
                break;
            }
            case 1035:{
                // Rebuilds are deferred to afterNotifications so that several events lead to a
                // single refresh.
                needsRefresh = true;
                break;
            }
            case 1036:{
                if (LoginManager.isLoggedIn()) {
                    // Sync on 1036 requires a login; on 4000 it runs unconditionally.
                    KTChat.sync();
                }
                break;
            }
            case 1037:{
                needsRefresh = true;
                break;
            }
            case 4000:{
                KTChat.sync();
                break;
            }
            }
        }
        if (id == 3007) {
            updateInbox(context);
        }

    }

    /**
     * Finds the row whose id equals the event id and sends it event 2 with its current view. If no
     * row matches, a full rebuild is flagged instead. An empty id, or no list or adapter, does
     * nothing.
     */
    public void updateMessageItem(ChatMessageEvent event) {
        String userId = event.getId();
        if (!TextUtils.isEmpty(userId) && listView != null) {
            PostListAdapter adapter = PostListAdapter.fromView(listView);
            if (adapter != null) {
                AbstractItem item = adapter.findById(userId);
                if (item != null) {
                    item.onEvent(2, 0, PageUtils.findViewForItem(listView, item));
                } else {
                    needsRefresh = true;
                }
            }
        }
    }

    @Override
    public void onItemAction(AbstractItem item, int actionId, Object data) {
        switch (actionId) {
        case 2: {
            if (DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext())) {
                HashMap<String, Object> d = new HashMap<String, Object>();
                // The data for action 2 is the row's Conversation; the partner's info comes from
                // ChatManager.userInfos, which refreshConversations filled before the rows were
                // built.
                Conversation conv = (Conversation) data;
                d.put("target", ChatManager.userInfos.get(conv.userId));
                d.put("chatType", 1);
                ChatController p = new ChatController(context, null, d);
                pushWithoutAnimation(p);
            } else {
                AppUtils.showToastById(R.string.kt_network_unavailable);
            }
            break;
        }
        case 3: {
            PopupMenuHelper.MenuParams param = new  PopupMenuHelper.MenuParams();
            // The delete entry asks for confirmation first. Confirming deletes the conversation
            // through KTChat and then removes its row from the adapter by userId and redraws.
            param.styleConfig = new  MenuDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuDialog dialog, MenuItem item) {
                    if (item.getItemId() == R.id.kryptanium_menuitem_chatsessions_delete) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(SdkCore.getCurrentContext(), R.layout.kryptanium_dialog);
                        confirmDialog.setTitle(R.string.kt_delete_conversation);
                        confirmDialog.setMessage(R.string.kt_sure_delete_conversation);
                        confirmDialog.setPositiveButton(R.string.kt_confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Conversation cs = (Conversation) data;
                                KTChat.deleteConversation(cs);
                                if (listView!=null) {
                                    PostListAdapter adapter = PostListAdapter.fromView(listView);
                                    adapter.removeById(cs.userId);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        confirmDialog.setNegativeButton(R.string.kt_cancel, null);
                        confirmDialog.show();
                    }
                }
            };
            param.menuResId = R.menu.kryptanium_menu_chatsessions;
            super.onEvent(param);
            PopupMenuHelper.showMenuAtItem(context, listView, item, param);
            break;
        }
        }
    }
    
    @Override
    public void afterNotifications(boolean flag) {
        if (needsRefresh) {
            // The flag is cleared before refreshing, so a refresh that sets it again schedules
            // another rebuild instead of being lost.
            needsRefresh = false;
            refreshConversations();
        }
    }
    
    @Override
    public boolean usesFrameStyle() {
        return true;
    }

}
