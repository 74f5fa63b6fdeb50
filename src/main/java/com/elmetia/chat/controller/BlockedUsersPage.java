/*
 * Shows the chat block list and lets the user unblock someone or open their profile. On view
 * creation it subscribes to notifications 1010 and 1011 and asks KTChat to load the list. For 1010
 * it reads the shared ChatManager.blockListRecord, splits its comma-separated ids and requests
 * user details. That reply reaches handleMessage on the main thread and fills the list with
 * BlockedUserItem rows. Event 1008 triggers a reload, 1009 shows an update-failed toast, and an
 * empty record or 1011 swaps in the empty layout.
 */
package com.elmetia.chat.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elmetia.adapter.BlockedUserItem;
import com.elmetia.chat.ChatManager;
import com.elmetia.chat.ChatMessageEvent;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.model.UserListRecord;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topicview.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BlockedUsersPage extends BasePage implements Handler.Callback, ItemActionListener {

	public ListView blockedUsersList;
	public ImageView blockedLine;
	public LinearLayout emptyLayout;

	public BlockedUsersPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kryptanium_chat_blocked_users_layout;
		pageConfig.pageId = "black_list";
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.title = context.getString(R.string.kt_blocked_list);
		pageConfig.titleBarConfig.showBack = true;
		pageConfig.listIds = new int[]{R.id.kryptanium_chat_blocked_users_listview};
		// Events 1008 and 1009 reach onNotification through the page config, while 1010 and 1011
		// are registered directly in onViewCreated; all four are handled in the same switch.
		pageConfig.eventIds = new int[]{1008, 1009};
	}

	@Override
	public void onViewCreated(Context context, View aroot) {
		super.onViewCreated(context, aroot);
		blockedUsersList = (ListView) aroot.findViewById(R.id.kryptanium_chat_blocked_users_listview);
		PageUtils.attachScrollFocusClear(blockedUsersList);
		emptyLayout = (LinearLayout) aroot.findViewById(R.id.kryptanium_chat_no_blocked_users_layout);
		blockedLine = (ImageView) aroot.findViewById(R.id.kryptanium_chat_blocked_users_line);
		NotificationCenter.addObserver(this, 1010);
		NotificationCenter.addObserver(this, 1011);
		// Loading starts only after the views are looked up and the observers are added, because
		// onNotification writes to these views.
		KTChat.loadBlockList(false);
	}

	/**
	 * Each ChatMessageEvent becomes one BlockedUserItem that reports taps back to this page as its
	 * ItemActionListener; an empty input yields an empty list.
	 */
	public ArrayList<AbstractItem> toBlockedUserItems(List<ChatMessageEvent> users) {
		ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
		for (ChatMessageEvent u : users) {
			items.add(new BlockedUserItem(this, u));
		}
		return items;
	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		switch (notification.notificationId) {
		case 1008:
			KTChat.loadBlockList(false);
			break;
		case 1009:
			AppUtils.showToastById(R.string.kt_update_failed);
			break;
		case 1010:
			UserListRecord entry = ChatManager.blockListRecord;
			// The list is shown only when the record has ids, for example "12,34" splits into the
			// two ids "12" and "34"; a missing record or empty id string falls through to the
			// empty state.
			if(blockedUsersList!=null && entry != null && !TextUtils.isEmpty(entry.uids)) {
				blockedUsersList.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				blockedLine.setVisibility(View.VISIBLE);
				List<String> uids = Arrays.asList(entry.uids.split(","));
				// The loading indicator stays up until handleMessage calls hideLoading; the
				// handler is bound to the main looper so the reply can update views directly.
				super.showLoading();
				super.addRequestTag(ChatManager.loadUserInfos(false, uids, new Handler(Looper.getMainLooper(), this)));
			} else {
				blockedUsersList.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				blockedLine.setVisibility(View.GONE);
				super.show();
			}
			break;
		case 1011:
			blockedUsersList.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			blockedLine.setVisibility(View.GONE);
			super.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemAction(AbstractItem item, final int actionType, final Object data) {
		// With null data neither the dialog nor the profile opens.
		if(data == null) {
			return;
		}
		switch (actionType) {
		// Action 1 only asks for confirmation; the unblock is sent only when the confirm button
		// triggers the listener below.
		case 1:
			final String s = AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_warning_unblock_chatuser), ((ChatMessageEvent) data).getName());
			final String title = SdkCore.getCurrentContext().getString(R.string.kt_unblock);
			DialogHelper.showDialogWithResIds(context, title,
					s, R.string.kt_confirm, R.string.kt_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KTChat.unblockUser((UserInfo2) data);
						}
					}, true);
			break;
		// Action 2 opens a profile built from the event's id alone.
		case 2:
			UserInfo2 aUser = new UserInfo2();
			aUser.id = ((ChatMessageEvent) data).getId();
			PageUtils.openUser(this, aUser);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Loading is hidden before the switch, so it clears on success, on error and on any other
		// message code.
		hideLoading();
		switch (msg.what) {
		// 50001 carries the user list; every load builds a new adapter that replaces the previous
		// one.
		case 50001:
			List<ChatMessageEvent> inBlacklist = (List<ChatMessageEvent>) msg.obj;
			final PostListAdapter adapter = new PostListAdapter(context, blockedUsersList, toBlockedUserItems(inBlacklist));
			blockedUsersList.setAdapter(adapter);
			show();
			break;
		// 50002 carries a KTError that may be null; the toast is skipped then, but the page is
		// still hidden.
		case 50002:
			KTError error = (KTError) msg.obj;
			if (error != null) {
				AppUtils.showToast(error.description);
			}
			hide();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void initialize(Context context) {
		// The view references are cleared before the base class initializes the page again.
		blockedUsersList = null;
		blockedLine = null;
		super.initialize(context);
	}
}
