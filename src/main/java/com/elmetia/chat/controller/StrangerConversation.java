/*
 * Shows the messages that strangers have sent, as a chat list, and handles taps on them. The page
 * listens for two notifications. One delivers a batch of conversations; the other delivers a
 * single new message. Before adding messages to the list, it makes sure the senders' user info is
 * loaded through ChatManager and waits for result code 50001 on the main looper. Each message is
 * wrapped in a StrangerChatAdapter item that shows a timestamp when it is more than five minutes
 * from its neighbour. Taps can preview images, open a chat or profile, show a report/delete menu,
 * or follow a topic link. On initialize and loadMessages, the page marks every stranger id in
 * KTChat.openStates as open or closed.
 */
package com.elmetia.chat.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.ChatManager;
import com.elmetia.chat.ImageContent;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.MessageContent;
import com.elmetia.chat.session.ChatConnection;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PagesManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.adapter.StrangerChatAdapter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.model.DeeplinkItem;
import com.elmetia.model.ImageItem;
import com.elmetia.model.Paginator;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.pages.UserProfileFragment;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 陌生人对话界面
 */
@TargetApi(8)
public class StrangerConversation extends BaseListPage implements ItemActionListener {
    /**
     * Created on the first showItems or addItem call; it stays null until messages arrive.
     */
    public PostListAdapter adapter;
    public ListView strangerListView;
    /**
     * Set to the tapped item's position at the start of every onItemAction call.
     */
    public int selectedIndex;

    public StrangerConversation(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        ChatManager.refresh();
    }

    @Override
    public void loadData() {
        // The current chat is updated only while the adapter exists and holds at most 500 items.
        if (adapter != null && adapter.getCount() <= 500) {
            setLatestAsCurrentChat();
        }
    }

    @Override
    public void configurePage(PageConfig pageConfig) {
        super.configurePage(pageConfig);
        pageConfig.layoutResId = R.layout.kryptanium_chat_stranger_conversation_layout;
        pageConfig.animationStyle = 1;
        pageConfig.pageId = "chat_stranger_messages";
        pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        pageConfig.titleBarConfig.showBack = true;
        pageConfig.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_say_hello);
        // Event 1031 is subscribed but handled only by the superclass; onNotification handles 1032
        // (conversation batch) and 1034 (single message) itself.
        pageConfig.eventIds = new int[]{1032, 1031, 1034};
    }

    @Override
    public void onViewCreated(Context context, View view) {
        // The list view must be found before pull-to-refresh is bound and before any
        // showItems/addItem call, because both do nothing while it is null.
        strangerListView = (ListView) rootView.findViewById(R.id.kryptanium_chat_stranger_listview);
        super.bindPullRefresh(strangerListView);
        setLatestAsCurrentChat();
        super.onViewCreated(context, view);
    }

    /**
     * Sets the current chat to the model of the adapter's last item. If there is no adapter yet or
     * it is empty, the current chat is cleared to null.
     */
    private void setLatestAsCurrentChat() {
        ChatInfo current = null;
        if (adapter != null && adapter.getCount() > 0) {
            current = (ChatInfo) ((AbstractItem) adapter.getItem(adapter.getCount() - 1)).model;
        }
        KTChat.setCurrentChat(current);
    }

    /**
     * Sender ids are collected without duplicates, so three messages from two senders trigger a
     * lookup for just two users.
     */
    private void loadStrangerList(final ArrayList<ChatInfo> conversations, final boolean append) {
        final ArrayList<String> userIds = new ArrayList<String>();
        for (ChatInfo chatInfo : conversations) {
            String uid = String.valueOf(chatInfo.senderId);
            if (!userIds.contains(uid)) {
                userIds.add(uid);
            }
        }
        ChatManager.loadUserInfos(false, userIds, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 50001: {
                        final Paginator paginator = new Paginator("strangerlist", StrangerConversation.class);
                        // Fewer than 20 conversations sets ended to 1, and 20 or more sets it to
                        // 10. For example, 19 conversations give 1.
                        configureList(paginator, conversations.size() < 20 ? 1 : 10);
                        showItems(buildItems(conversations), false);
                        StrangerConversation.this.show();
                        // The page size passed here is 20, matching the total set in
                        // configureList.
                        StrangerConversation.this.setLoadResult(paginator, append, 20);
                    }
                    break;
                }
                return false;
            }
        }));
    }

    /**
     * Fills the paginator with a fixed total of 20 and one default UserInfo2 as its only item,
     * then stores the given ended value.
     */
    private void configureList(Paginator paginator, int ended) {
        paginator.total = 20;
        ArrayList<JsonParsable> items;
        items = new ArrayList<JsonParsable>();
        items.add(new UserInfo2());
        paginator.items = items;
        paginator.ended = ended;
    }

    @Override
    public void onNotification(Notification notification) {
        super.onNotification(notification);
        switch (notification.notificationId) {
            case 1032: {
                final ArrayList<ChatInfo> conversations = (ArrayList<ChatInfo>) notification.firstObject;
                if (conversations != null && !conversations.isEmpty()) {
                    loadStrangerList(conversations, false);
                }
            }
            break;
            case 1034: {
                final ChatInfo info = (ChatInfo) notification.firstObject;
                if (null != info) {
                    // The status is set to 2 before the item is built, whichever path adds it.
                    info.status = 2;
                    final String uid = String.valueOf(info.senderId);
                    // A cached sender is added immediately. Otherwise the sender's info is loaded
                    // first, and the item is added only when result 50001 arrives.
                    if (ChatManager.isCached(uid)) {
                        // With smoothScroll true, the message goes to the top of the list (index
                        // 0), and the list scrolls there.
                        addItem(createItem(info), true);
                    } else {
                        ArrayList<String> uids = new ArrayList<String>();
                        uids.add(uid);
                        ChatManager.loadUserInfos(false, uids, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                switch (message.what) {
                                    case 50001:
                                        addItem(createItem(info), true);
                                        break;
                                }
                                return false;
                            }
                        }));
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Compares the new message with the item at index 0, which addItem fills when smoothScroll is
     * true. A timestamp shows when the list is empty, or when the new message is more than 300000
     * ms (five minutes) later. For example, 1,400,000 against 1,000,000 gives 400,000 and shows
     * the time. A message with time 0 or less on a non-empty list never shows it.
     */
    public AbstractItem createItem(final ChatInfo info) {
        boolean showTime = adapter == null || adapter.getCount() == 0;
        if (!showTime && info.time > 0) {
            ChatInfo prevChatInfo = (ChatInfo) ((AbstractItem) adapter.getItem(0)).getModel();
            if (null != prevChatInfo) {
                showTime = (info.time - prevChatInfo.time) > 300000L;
            }
        }
        StrangerChatAdapter item = new StrangerChatAdapter(this, info, showTime);
        return item;
    }

    /**
     * The first call creates and attaches the adapter. Later calls insert at index 0 when appended
     * is true and add at the end otherwise.
     */
    public void showItems(ArrayList<AbstractItem> items, boolean appended) {
        if (strangerListView != null) {
            int position = strangerListView.getLastVisiblePosition();
            int bottom = adapter == null ? 0 : adapter.getCount() - 1;
            if (position == bottom) {
            }
            if (adapter == null) {
                adapter = new PostListAdapter(this.context, strangerListView, items);
                strangerListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                if (appended) {
                    adapter.insertItems(items, 0);
                } else {
                    adapter.addItems(items);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void addItem(final AbstractItem item, final boolean smoothScroll) {
        if (strangerListView != null) {
            // The list is stacked from the bottom so that rows fill upward from the list's lower
            // edge.
            strangerListView.setStackFromBottom(true);
            if (adapter == null) {
                ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
                items.add(item);
                adapter = new PostListAdapter(this.context, strangerListView, items);
                strangerListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else if (!smoothScroll) {
                adapter.addItem(item);
                adapter.notifyDataSetChanged();
            } else {
                adapter.addItemFirst(item);
                adapter.notifyDataSetChanged();
                strangerListView.setSelection(0);
            }
        }
    }

    public ArrayList<AbstractItem> buildItems(List<ChatInfo> list) {
        int size = list == null ? 0 : list.size();
        ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
        boolean showTime;
        for (int index = 0; index < size; index++) {
            ChatInfo info = list.get(index);
            // The gap is taken as the previous time minus the current one, so timestamps appear
            // only when the list runs from newer to older. For example, times 1,000,000 then
            // 600,000 differ by 400,000, so the second item shows its time.
            showTime = index == 0;
            if (!showTime) {
                showTime = (list.get(index - 1).time - info.time > 300000L);
            }
            StrangerChatAdapter item = new StrangerChatAdapter(this, info, showTime);
            items.add(item);
        }

        // When items already exist, the first new item's flagged value is set from the same
        // five-minute test against the adapter's last item.
        if (adapter != null && adapter.getCount() > 0) {
            ChatInfo top = (ChatInfo) ((StrangerChatAdapter) adapter.getItem(adapter.getCount() - 1)).getModel();
            if (list != null && !list.isEmpty()) {
                ((StrangerChatAdapter) items.get(0)).flagged = (top.time - list.get(0).time) > 300000L;
            }
        }
        return items;
    }

    @Override
    public void onItemAction(final AbstractItem item, int action, Object obj) {
        selectedIndex = item.getPosition();
        switch (action) {
            case 500: {
                ChatInfo showChatInfo = (ChatInfo) obj;
                if (showChatInfo != null) {
                    String msgID = showChatInfo.msgId;
                    // Stays 0 when the tapped message id matches none of the image messages.
                    int positon = 0;
                    List<ChatInfo> aList = new ArrayList<ChatInfo>();
                    if (adapter != null) {
                        List<AbstractItem> adapterList = adapter.getItemList();
                        for (int i = 0; i < adapterList.size(); i++) {
                            ChatInfo messagesInfo = (ChatInfo) ((StrangerChatAdapter) adapterList.get(i)).model;
                            // Only messages of type 2 are gathered for the preview, in adapter
                            // order. If the tapped image is the third one found, the position
                            // becomes 2.
                            if (messagesInfo != null && messagesInfo.type == 2) {
                                aList.add(messagesInfo);
                            }
                        }
                    }
                    Intent intent = new Intent();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", true);
                    List<ImageItem> items = new ArrayList<ImageItem>();
                    for (ChatInfo chatItem : aList) {
                        ImageItem imageItem = new ImageItem();
                        // An image URL is taken from the ImageContent when content is set, and
                        // from imageUrl otherwise.
                        if (chatItem.content != null) {
                            imageItem.url = ((ImageContent) chatItem.content).url;
                        } else {
                            imageItem.url = chatItem.imageUrl;
                        }

                        items.add(imageItem);
                        if (TextUtils.equals(msgID, chatItem.msgId)) {
                            positon = aList.indexOf(chatItem);
                        }
                    }
                    intent.putExtra("image_postion", positon);
                    data.put("image_urls", items);
                    PageUtils.showImagePreview(intent, data, this);
                }
            }
            break;
            case 505:
                Intent intent = new Intent();
                intent.putExtra("pageFrom", 201);
                HashMap<String, Object> data = new HashMap<String, Object>();
                UserInfo2 targetUser = (UserInfo2) obj;
                // The chat page is pushed only when the action object is a UserInfo2, using chat
                // type 1 and page source 201.
                if (obj instanceof UserInfo2) {
                    data.put("target", targetUser);
                    data.put("chatType", 1);
                    super.pushWithoutAnimation(new ChatController(context, intent, data));
                }
                break;
            case 506: {
                Context context = SdkCore.getCurrentContext();
                UserInfo2 user = (UserInfo2) obj;
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The profile page receives the user under the "mode" key.
                params.put("mode", user);
                Intent profile = new Intent();
                super.openPage(context, new UserProfileFragment(context, profile, params));
                break;
            }
            case 508: {
                final ChatInfo info = (ChatInfo) obj;
                final Activity activity = (Activity) SdkCore.getCurrentContext();
                MenuInflater inflater = activity.getMenuInflater();
                ActionMenuBuilder menuBuilder = new ActionMenuBuilder(activity);
                inflater.inflate(R.menu.kryptanium_menu_chatitems, menuBuilder);
                // The copy entry is removed from the shared chat item menu, leaving the report and
                // delete entries used below.
                menuBuilder.removeItem(R.id.kryptanium_menuitem_chatitems_copy);//strangers have no copy
                PopupMenuHelper.MenuParams menuParams = new PopupMenuHelper.MenuParams();
                menuParams.menu = menuBuilder;
                final View anchorView = PageUtils.findViewForItem(strangerListView, item);
                menuParams.anchorView = anchorView;
                menuParams.gravity = 1;
                // The menu is anchored half the view's width to the right and half its height
                // above the item's view.
                menuParams.offsetX = anchorView.getWidth() / 2;
                menuParams.offsetY = -anchorView.getHeight() / 2;
                menuParams.styleConfig = new MenuDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MenuDialog dialog, MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.kryptanium_menuitem_chatitems_report) {
                            String uid = String.valueOf(info.senderId);
                            ChatConnection.reportMessage(info, uid, StrangerConversation.this);
                        } else if (menuItem.getItemId() == R.id.kryptanium_menuitem_chatitems_delete) {
                            // The message is deleted through KTChat first, then its row is removed
                            // from the adapter, and the list is refreshed only while the list view
                            // exists.
                            KTChat.deleteMessage(info, false);
                            adapter.removeItem(item);
                            if (strangerListView != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                };
                super.showPopupMenu(menuParams);
                break;
            }
            case 509: {
                ChatInfo targetChatInfo = (ChatInfo) obj;
                MessageContent messageContent;
                // The topic link is built only when the message has content, which is read as a
                // MessageContent carrying the target id, title and subtitle.
                if (targetChatInfo != null && targetChatInfo.content != null) {
                    DeeplinkItem deeplinkItem = new DeeplinkItem();
                    messageContent = (MessageContent) targetChatInfo.content;
                    deeplinkItem.topicId = messageContent.targetId;
                    deeplinkItem.title = messageContent.title;
                    deeplinkItem.description = messageContent.subtitle;
                    PagesManager.handleAction(deeplinkItem);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Refresh list data
     */
    @Override
    public void scheduleNext() {
        // After the superclass's scheduling step, the list is always reloaded.
        super.scheduleNext();
        super.reload();
    }

    @Override
    public void loadMessages(Context context) {
        super.loadMessages(context);
        // Leaving the page marks every stranger as not open.
        setOpenStates(false);
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Opening the page marks every stranger as open before refreshing ChatManager.
        setOpenStates(true);
        ChatManager.refresh();
    }

    /**
     * Writes the flag for the first stranger id, then for each later id that differs from the one
     * written just before it, so repeated ids in a row are skipped. Nothing happens when
     * KTChat.openStates is null or the list is empty. If the first id is null, no later id is
     * written, because the comparison needs a non-null previous id.
     */
    private void setOpenStates(boolean open) {
        if (ChatManager.strangers != null && ChatManager.strangers.size() > 0) {
            String uid = ChatManager.strangers.get(0).id;
            String nextUid;
            if (KTChat.openStates != null) {
                KTChat.openStates.put(uid, open);
                for (int i = 1; i < ChatManager.strangers.size(); i++) {
                    nextUid = ChatManager.strangers.get(i).id;
                    if (uid != null && !uid.equals(nextUid)) {
                        KTChat.openStates.put(nextUid, open);
                        uid = nextUid;
                    }
                }
            }
        }
    }
}
