/*
 * Runs a one-to-one chat page. The constructor resolves the peer, marks it active and read, and
 * starts the history fetch and the peer profile request; history and send results then come back
 * as notifications in onNotification. buildChatItems and refreshList turn fetched history into
 * list items. Text, image and topic-card sends go through fillMessage, KTChat.storeMessage and
 * addItem, so the bubble shows at once, and later notifications find it by localId. A flipper
 * panel under the input holds the image picker and emoji input, and initialize undoes the keyboard
 * listener that addInputListeners adds.
 */
package com.elmetia.chat.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elmetia.adapter.ChatMeItemAdapter;
import com.elmetia.adapter.ChatOtherItemAdapter;
import com.elmetia.adapter.ThumbnailSizer;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.cache.Request;
import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.ChatManager;
import com.elmetia.chat.ChatMessageEvent;
import com.elmetia.chat.ImageContent;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.MessageContent;
import com.elmetia.chat.session.ChatConnection;
import com.elmetia.common.AppUtils;
import com.elmetia.common.EmojiHelper;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.PagesManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.EmojiInputPanel;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ItemListAdapter;
import com.elmetia.i.page.ListEntry;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.i.page.TabAdapter.TabItem;
import com.elmetia.draft.ChatTextWatcher;
import com.elmetia.login.LoginManager;
import com.elmetia.model.DeeplinkItem;
import com.elmetia.model.EmojiEntry;
import com.elmetia.model.ImageItem;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topicview.DialogHelper;
import com.elmetia.user.api.UserApi;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.KTTabView;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ChatController extends BasePage implements AdapterView.OnItemSelectedListener, ItemActionListener {

	/**
	 * Only value 1 gets any handling in the constructor, initViews and the sender/target
	 * assignment; other values leave chatTarget null.
	 */
	public int						chatType;
	/**
	 * The peer of the conversation; code here casts it to UserInfo2 wherever user fields are
	 * needed.
	 */
	public ChatMessageEvent			chatTarget;
	public ListView					listView;
	public View						sendButton;
	public EditText					inputEditText;
	/**
	 * Stays null until the first history batch or the first sent or received item; most methods
	 * check for null before using it.
	 */
	public PostListAdapter			adapter;
	public UserInfo2			currentUser;
	/**
	 * Set by the avatar callbacks in loadAvatars; the loading indicator hides only once both flags
	 * are true.
	 */
	public boolean					ownAvatarLoaded;
	public boolean					peerAvatarLoaded;
	public View						chatPanel;
	public KTTabView			toolbar;
	public List<TabItem>		toolbarItems;
	public FlipperController		panelFlipper;
	
	public TextView					emptyText;
	
	/**
	 * Set from the profile result in onResult: true only for userType 1 lacking either a phone or
	 * an email.
	 */
	public boolean					chatEnabled;
	
	/**
	 * Read from the "pageFrom" extra; 200 makes onViewCreated focus the input and open the
	 * keyboard.
	 */
	public int						pageFrom;
	
	/**
	 * Used as an image path when notification 3013 arrives.
	 */
	public String					pendingText;

	/**
	 * Time of the last accepted send, used by onViewClick to reject taps less than 1000 ms apart.
	 */
	public long						lastSendTime;
	
	/**
	 * When true, initialize posts notification 1028 carrying chatTarget; set by received, sent,
	 * failed and deleted messages.
	 */
	public boolean					needsRefresh;

	public ChatController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// The params map must hold "chatType" as an Integer; a missing entry fails on unboxing.
		chatType = (Integer) params.get("chatType");
		String chatUserId = null;
		switch (chatType) {
		case 1:
			chatTarget = (ChatMessageEvent) params.get("target");
			// Without a target in params, a stub user holding only the id from the first
			// "page-params" entry is used; onResult later replaces it with the full profile.
			if (chatTarget == null && intent != null) {
				ArrayList<String> passParams = intent.getStringArrayListExtra("page-params");
				chatUserId = passParams.get(0);
				UserInfo2 u = new UserInfo2();
				u.userId = chatUserId;
				chatTarget = u;
			}
			if (chatTarget != null) {
				needsRefresh = true;
				if (currentUser == null) {
					currentUser = new UserInfo2();
				}
				currentUser = LoginManager.getLoginUser();
			}
			// The adapter is still null at this point, so the fetch starts with no anchor message.
			loadHistory(false);
			if (chatTarget != null) {
				UserInfo2 ai = (UserInfo2) chatTarget;
				String id = chatTarget.getId();
				if (!TextUtils.isEmpty(id)) {
					ChatManager.setActiveChat(id);
					KTChat.markRead(id);
					// The profile request is tagged on the base page, and its result arrives in
					// onResult.
					super.addRequestTag(UserApi.getUserProfile(null, ai.userId, this));
				}
			}
			break;
		}
		if (intent != null) {
			// Defaults to 0, so no keyboard is opened unless the caller passes 200.
			pageFrom = intent.getIntExtra("pageFrom", 0);
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_chat_layout;
		config.noBottomMargin = true;
		config.pageId = "chat";
		config.clickIds = new int[] { R.id.kt_send };
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		// chatTarget must be non-null here; the title adds the blocked-user pattern when the peer
		// is blocked.
		boolean isBlocked = ChatManager.isBlocked(chatTarget.getId());
		String title = !isBlocked ? chatTarget.getName() : AppUtils.formatString(
				SdkCore.getCurrentContext().getString(R.string.kt_pattern_blocked_user),
				chatTarget.getName());
		config.titleBarConfig.title = title;
		config.titleBarConfig.showBack = true;
		// The "more" button builds a popup menu each time so it reflects the current block state.
		config.titleBarConfig.addButton(R.drawable.kryptanium_more, new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				ViewUtils.hideKeyboard(rootView);
				Activity ctx = (Activity) SdkCore.getCurrentContext();
				MenuInflater menuInflater = ctx.getMenuInflater();
				Menu menu = new ActionMenuBuilder(ctx);
				menuInflater.inflate(R.menu.kryptanium_menu_chatusers, menu);
				boolean isBlocked = ChatManager.isBlocked(chatTarget.getId());
				// Only the action that matches the current state stays: block for an unblocked
				// peer, unblock for a blocked one.
				if (isBlocked) {
					menu.removeItem(R.id.kryptanium_menuitem_chatuser_block_chat);
				} else {
					menu.removeItem(R.id.kryptanium_menuitem_chatuser_unblock_chat);
				}
				PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
				params.anchorView = view;
				params.styleConfig = new MenuDialog.OnItemSelectedListener() {

					@Override
					public void onItemSelected(MenuDialog dialog, MenuItem item) {
						final int id = item.getItemId();
						if (id == R.id.kryptanium_menuitem_chatuser_block_chat) {
							String tipText = AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_warning_block_chatuser), 
									chatTarget.getName());
							// Blocking asks for confirmation first; KTChat.blockUser runs only
							// from the confirm button.
							DialogHelper.showDialogWithResIds(context,
									SdkCore.getCurrentContext().getString(R.string.kt_block_chat), tipText,
									R.string.kt_confirm, R.string.kt_cancel,
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											KTChat.blockUser((UserInfo2) chatTarget);
										}

									}, true);
						} else if (id == R.id.kryptanium_menuitem_chatuser_unblock_chat) {
							String tipText = AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_warning_unblock_chatuser),
									chatTarget.getName());
							DialogHelper.showDialogWithResIds(context,
									SdkCore.getCurrentContext().getString(R.string.kt_unblock), tipText,
									R.string.kt_confirm, R.string.kt_cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											KTChat.unblockUser((UserInfo2) chatTarget);
										}
									}, true);
						}
					}
				};
				params.menu = menu;
				// If a popup is already showing, no second one is stacked on top of it.
				if (PopupMenuHelper.currentPopup != null && PopupMenuHelper.currentPopup.isShowing()) {
					return;
				}
				showPopupMenu(params);
			}
		});
		// Notification ids this page receives; each is handled in onNotification.
		config.eventIds = new int[] { 1012, 1013, 1014, 1015, 1006, 1007, 1020, 1021, 1004, 1008, 1009, 1029, 1030,
				1034 };
	}
	
	/**
	 * The oldest loaded message (item 0) is passed as the paging anchor so the fetch continues
	 * before it; clear resets its lastFetchTime to 0. Every call in this class passes false.
	 */
	private void loadHistory(boolean clear) {
		ChatInfo ci = null;
		if (adapter != null && adapter.getCount() > 0) {
			ci = (ChatInfo) ((AbstractItem) adapter.getItem(0)).model;
			if (clear) {
				ci.lastFetchTime = 0;
			}
		}
		if (chatTarget != null) {
			KTChat.fetchMessages(chatTarget.getId(), ci);
		}
	}
	
	@Override
	public void loadMessages(Context context) {
		// Closes the picker/emoji panel before the base page loads.
		if (chatPanel.getVisibility() == View.VISIBLE) {
			setPanelVisible(false);
		}
		super.loadMessages(context);
	}
	
	/**
	 * Shows loading and requests both avatars at small icon size; an empty avatar URL is passed as
	 * null. Each callback sets its own flag and hides loading only if the other flag is already
	 * set, so loading ends after whichever bitmap arrives second. currentUser must be non-null.
	 */
	public void loadAvatars() {
		if (chatTarget == null)
			return;
		super.showLoading();
		String ownAvatarUrl = TextUtils.isEmpty(currentUser.getAvatarUrl()) ? null : AppUtils.buildImageUrl(
				currentUser.getAvatarUrl(), AppConfig.smallIconSize, AppConfig.smallIconSize);
		String peerAvatarUrl = TextUtils.isEmpty(chatTarget.getAvatarUrl()) ? null : AppUtils.buildImageUrl(
				chatTarget.getAvatarUrl(), AppConfig.smallIconSize, AppConfig.smallIconSize);
		AvatarLoader.loadBitmap(context, ownAvatarUrl, new BitmapCallback() {
			@Override
			public void onBitmapLoaded(String url, Bitmap bitmap) {
				ownAvatarLoaded = true;
				if (peerAvatarLoaded) {
					hideLoading();
				}
			}
		}, false);
		AvatarLoader.loadBitmap(context, peerAvatarUrl, new BitmapCallback() {
			@Override
			public void onBitmapLoaded(String url, Bitmap bitmap) {
				peerAvatarLoaded = true;
				if (ownAvatarLoaded) {
					hideLoading();
				}
			}
		}, false);
		super.show();
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// An interval of 0 lets pull-to-refresh fetch older history again right away.
		super.getPullRefreshView().setMinRefreshInterval(0);
		// initViews must run first because addInputListeners uses inputEditText and sendButton.
		initViews(view);
		addInputListeners();
		chatPanel = view.findViewById(R.id.kt_chat_panel);
		toolbar = (KTTabView) view.findViewById(R.id.kt_tab);
		// Tab item id 0 is the image picker and id 1 the emoji input, matching the cases in
		// onItemSelected.
		toolbarItems = new ArrayList<TabItem>(2);
		toolbarItems.add(new TabItem(0, null, R.drawable.kryptanium_chat_addimgbtn_background));
		toolbarItems.add(new TabItem(1, null, R.drawable.kryptanium_chat_expression_icon));
		toolbar.setAdapter(new ItemListAdapter(new ArrayList<ListEntry>(toolbarItems), R.layout.kt_chat_toolbar_action));
		panelFlipper = new FlipperController(context, (ViewFlipper) chatPanel);
		super.setNavigator(panelFlipper);
		toolbar.setOnItemSelectedListener(this);
		toolbar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
				case 1: {
					// Because of the short-circuit, the emoji page is tried only when switching to
					// the picker fails. When either page is already in the flipper, the tap
					// toggles the panel open or closed.
					boolean isSelected = panelFlipper.switchTo(context, ChatMediaPicker.class, null, null)
							|| panelFlipper.switchTo(context, EmojiInputPanel.class, null, null);
					if (isSelected) {
						if (chatPanel.getVisibility() == View.VISIBLE) {
							setPanelVisible(false);
						} else {
							setPanelVisible(true);
						}
					}
					break;
				}
				default:
					break;
				}
			}
		});
		emptyText = (TextView) view.findViewById(R.id.kryptanium_chat_no_message);
		// Runs after emptyText is found, since loading ends through callbacks that may touch the
		// page.
		loadAvatars();
		
		// Coming from source 200, the input takes focus and the soft keyboard opens at once.
		if (pageFrom == 200) {
			inputEditText.setFocusable(true);
			inputEditText.setFocusableInTouchMode(true);
			inputEditText.requestFocus();
			ViewUtils.showKeyboard(inputEditText);
		}
	}

	/**
	 * Always hides the keyboard. The panel, its divider and the toolbar change only when the
	 * visibility actually changes.
	 */
	public void setPanelVisible(boolean visible) {
		ViewUtils.hideKeyboard(inputEditText);
		int vis = visible ? View.VISIBLE : View.GONE;
		if (vis != chatPanel.getVisibility()) {
			chatPanel.setVisibility(vis);
			rootView.findViewById(R.id.kt_chat_panel_divider).setVisibility(vis);
			if (toolbarItems != null) {
				// Looks for the toolbar item with id 2 and keeps its selected flag and tab view in
				// step with the panel; if no such item exists, only the panel and divider change.
				int propIndex = 0;
				TabItem targetProp = null;
				Iterator<TabItem> it = toolbarItems.iterator();
				while (it.hasNext()) {
					TabItem p = it.next();
					if (p.id == 2) {
						targetProp = p;
						break;
					}
					propIndex++;
				}
				if (targetProp != null) {
					targetProp.selected = visible;
					toolbar.getTabView(propIndex).setVisibility(vis);
				}
			}
		}
	}
	
	public void addInputListeners() {
		inputEditText.addTextChangedListener(new ChatTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The send button shows only when the trimmed text is non-empty, so whitespace
				// alone cannot be sent by tap.
				if (inputEditText.getText().toString().trim().length() == 0) {
					sendButton.setVisibility(View.GONE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
				}
				// Caps input at 200 chars: pasting 250 chars leaves the first 200. The delete
				// calls this listener again, but the second pass finds 200 chars and stops.
				if (s.toString().length() > 200) {
					s.delete(200, s.toString().length());
				}
			}
		});
		((Activity) context).getWindow().findViewById(android.R.id.content).getViewTreeObserver()
				.addOnGlobalLayoutListener(keyboardListener);
	}

	// Stacks short lists from the bottom while the soft keyboard is shown, and undoes it once it hides.
	public ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		public void onGlobalLayout() {
			// A visible frame whose bottom equals the screen height is treated as having no
			// keyboard.
			int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			Rect rect = new Rect();
			((Activity) context).getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rect);
			if (rect.bottom == screenHeight) {
				// Once the keyboard hides, top stacking returns and the list jumps to the last
				// item.
				if (listView.isStackFromBottom()) {
					listView.setStackFromBottom(false);
					if (adapter != null && adapter.getCount() > 0) {
						listView.setSelection(adapter.getCount() - 1);
					}
				}
			} else {
				// With the keyboard up, bottom stacking is used only when there is no adapter or 5
				// or fewer items; longer lists keep their layout.
				if (rect.height() > 0) {
					if (adapter != null) {
						if (adapter != null && adapter.getCount() > 5) {

						} else {
							listView.setStackFromBottom(true);
						}
					} else {
						listView.setStackFromBottom(true);
					}
				}
			}
		}
	};

	public void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.kryptanium_chat_listview);
		sendButton = view.findViewById(R.id.kt_send);
		sendButton.setOnTouchListener(new TouchListener());
		inputEditText = (EditText) view.findViewById(R.id.kryptanium_chat_messagetext);
		View normalLayout = view.findViewById(R.id.kryptanium_chat_normal_layout);
		// The normal input row shows only for chatType 1.
		normalLayout.setVisibility(chatType == 1 ? View.VISIBLE : View.GONE);
	}

	public AbstractItem wrapMessage(ChatInfo m) {
		// Time is shown when the list is empty or the gap to the last item exceeds 300,000 ms. For
		// example, a last item at 1,000,000 and a new one at 1,300,001 gives a gap of 300,001,
		// which shows the time.
		final long mins5 = 5 * 60 * 1000;
		boolean isFirst = this.adapter == null || this.adapter.getCount() == 0;
		// A message with time 0 or less, added to a non-empty list, never shows a time.
		if (!isFirst && m.time > 0) {
			ChatInfo last = (ChatInfo) ((AbstractItem) this.adapter.getItem(adapter.getCount() - 1)).getModel();
			if (last != null) {
				if (m.time - last.time > mins5) {
					isFirst = true;
				} else {
					isFirst = false;
				}
			}
		}
		ThumbnailSizer item = null;
		// Own messages get currentUser as sender and the peer as target, and render as "me"
		// bubbles; all others render as peer bubbles.
		if (KTChat.isSelfMessage(m)) {
			m.sender = currentUser;
			m.target = chatTarget;
			item = new ChatMeItemAdapter(this, m, isFirst);
		} else {
			switch (chatType) {
			case 1:
				m.sender = chatTarget;
				m.target = currentUser;
				break;
			}
			item = new ChatOtherItemAdapter(this, m, isFirst);
		}
		return item;
	}

	public void insertEmoji(EmojiEntry emoji) {
		ViewUtils.hideKeyboard(inputEditText);
		// The cursor position is where emoji are inserted and where "delete" acts as a backspace.
		int index = inputEditText.getSelectionStart();
		String code = emoji.code;
		if ("delete".equals(code)) {
			String content = inputEditText.getText().toString();
			// At index 0 nothing is deleted. Otherwise one char is deleted when the char before
			// the cursor matches; when it does not but the two chars before the cursor match as a
			// pair, both go.
			if (index > 0) {
				String tempStr = content.substring(index - 1, index);
				String nextTmpStr = null;
				if (index >= 2) {
					nextTmpStr = content.substring(index - 2, index);
				}
				// Emoji made of a surrogate pair take two chars and are deleted as one
				Pattern pattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				if (pattern.matcher(tempStr).find()) {
					inputEditText.getText().delete(index - 1, index);
				} else {
					if (nextTmpStr != null && pattern.matcher(nextTmpStr).matches()) {
						inputEditText.getText().delete(index - 2, index);
					} else {
						inputEditText.getText().delete(index - 1, index);
					}
				}
			}
		} else if ("dummy".equals(code) || TextUtils.isEmpty(code)) {
			return;
		} else {
			// The emoji code is turned into its rendered form and inserted at the cursor.
			CharSequence cs = EmojiHelper.replaceEmojis(context, code);
			inputEditText.getText().insert(index, cs);
		}
	}

	/**
	 * Expects the list oldest first. Item 0 always shows a time, and each later item shows one
	 * when it is more than 5 minutes after the previous item in the same list.
	 */
	public ArrayList<AbstractItem> buildChatItems(ArrayList<ChatInfo> list) {
		int count = list == null ? 0 : list.size();
		ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
		final long mins5 = 5 * 60 * 1000;
		for (int i = 0; i < count; i++) {
			ChatInfo m = list.get(i);
			boolean showTime = false;
			if (i == 0)
				showTime = true;
			if (showTime == false) {
				ChatInfo last = list.get(i - 1);
				if (m.time - last.time > mins5)
					showTime = true;
				else
					showTime = false;
			}
			if (KTChat.isSelfMessage(m)) {
				m.sender = currentUser;
				m.target = chatTarget;
				items.add(new ChatMeItemAdapter(this, m, showTime));
			} else {
				switch (chatType) {
				case 1:
					m.target = currentUser;
					m.sender = chatTarget;
					break;
				}
				items.add(new ChatOtherItemAdapter(this, m, showTime));
			}
		}
		// New history is prepended, so the current top item is no longer first. Its flag is
		// recomputed against the newest fetched message: top at 1,200,000 and batch end at
		// 1,000,000 gives 200,000, which is not above 300,000, so the flag is cleared.
		if (adapter != null && adapter.getCount() > 0) {
			ThumbnailSizer last = (ThumbnailSizer) adapter.getItem(0);
			ChatInfo ci = (ChatInfo) last.getModel();
			last.flagged = ci.time - list.get(list.size() - 1).time > mins5;
		}
		return items;
	}

	public void refreshList(ArrayList<AbstractItem> list, boolean isHistory) {
		if (listView != null) {
			// The list counts as "at bottom" when the last visible row is the last item.
			boolean scrollToBottom = listView.getLastVisiblePosition() == (adapter == null ? 0 : adapter.getCount() - 1);
			if (scrollToBottom) {
				listView.setSelection(adapter.getCount() - 1);
				listView.smoothScrollToPosition(adapter.getCount() - 1);
			}
			if (adapter == null) {
				adapter = new PostListAdapter(context, listView, list);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setSelection(adapter.getCount() - 1);
			} else {
				// History batches are inserted at position 0 above existing items; any other call
				// replaces all items.
				if (isHistory) {
					adapter.insertItems(list, 0);
				} else {
					adapter.setItems(list);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * add chat item to list
	 * @param item chat item
	 * @param forceScroll scroll to the new item even when the list is not at the bottom
	 */
	public void addItem(AbstractItem item, boolean forceScroll) {
		if (listView != null) {
			// New items anchor the list to the bottom so they appear next to the input.
			listView.setStackFromBottom(true);
			// Scrolls when the caller forces it or when the user was already viewing the last
			// item, so reading older messages isn't interrupted by incoming ones.
			boolean scrollToBottom = forceScroll || listView.getLastVisiblePosition() == (adapter == null ? 0 : adapter.getCount() - 1);
			if (adapter == null) {
				ArrayList<AbstractItem> list = new ArrayList<AbstractItem>();
				list.add(item);
				adapter = new PostListAdapter(context, listView, list);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				adapter.addItem(item);
				adapter.notifyDataSetChanged();
			}
			if (scrollToBottom) {
				listView.setSelection(adapter.getCount() - 1);
				listView.smoothScrollToPosition(adapter.getCount() - 1);
			}
		}
		updateEmptyView();
	}

	@Override
	public void onViewClick(View view) {
		if (view.getId() == R.id.kt_send) {
			// Taps less than 1000 ms after the last accepted send only show a toast. At 600 ms
			// intervals, the first tap sends, the second is refused and the third (at 1200 ms)
			// sends.
			if (System.currentTimeMillis() - lastSendTime > 1000) {
				sendInputText();
				lastSendTime = System.currentTimeMillis();
			} else {
				AppUtils.showToastById(R.string.kt_post_quickly);
			}
		}
	}
	
	public void showMessageMenu(Object data, final AbstractItem item) {
		final ChatInfo m = (ChatInfo) data;
		Activity ctx = (Activity) SdkCore.getCurrentContext();
		MenuInflater menuInflater = ctx.getMenuInflater();
		Menu menu = new ActionMenuBuilder(ctx);
		menuInflater.inflate(R.menu.kryptanium_menu_chatitems, menu);
		// Copy is offered only for type 1 messages, the type sendInputText uses; report is not
		// offered for own messages.
		if (m.type != 1) {
			menu.removeItem(R.id.kryptanium_menuitem_chatitems_copy);
		}
		if (KTChat.isSelfMessage(m)) {
			menu.removeItem(R.id.kryptanium_menuitem_chatitems_report);
		}
		PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
		params.menu = menu;
		View anchor = PageUtils.findViewForItem(listView, item);
		params.anchorView = anchor;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		// The offsets move the menu to the horizontal center of the bubble and up by half its
		// height.
		params.offsetX = anchor.getWidth() / 2;
		params.offsetY = -anchor.getHeight() / 2;
		params.styleConfig = new MenuDialog.OnItemSelectedListener() {

			@Override
			public void onItemSelected(MenuDialog dialog, MenuItem menuItem) {
				final int id = menuItem.getItemId();
				if (id == R.id.kryptanium_menuitem_chatitems_copy) {
					if (m.text.length() > 0) {
						ClipboardManager clipboard = (ClipboardManager) SdkCore.getCurrentContext().getSystemService(
								Context.CLIPBOARD_SERVICE);
						clipboard.setText(m.text);
					}
				} else if (id == R.id.kryptanium_menuitem_chatitems_delete) {
					// The message is deleted in KTChat and also removed from the adapter so the
					// row disappears at once.
					KTChat.deleteMessage(m, false);
					if (listView != null) {
						adapter.removeItem(item);
						adapter.notifyDataSetChanged();
					}
				} else if (id == R.id.kryptanium_menuitem_chatitems_report) {
					// A reportState of 1 means the message was already reported, so only a toast
					// is shown.
					if (m.reportState == 1) {
						AppUtils.showToastById(R.string.kt_have_reported);
					} else {
						UserInfo2 sender = (UserInfo2) chatTarget;
						ChatConnection.reportMessage(m, sender.userId, ChatController.this);
					}
				}
			}
		};
		showPopupMenu(params);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// With no items, the empty-conversation text shows on return.
		if (adapter == null || adapter.getCount() == 0) {
			emptyText.setVisibility(View.VISIBLE);
		}
		if (chatTarget != null && KTChat.chatOpenFlags != null) {
			// The open flag for this peer is set false here; initialize sets it true.
			KTChat.chatOpenFlags.put(chatTarget.getId(), false);
		}
	}
	
	/**
	 * Sends a type 2 message: the image file at the given path, which KTChat uploads first.
	 * fillMessage puts the path into imageUrl; the image content carries it until the upload gives
	 * the url, which the image preview reads.
	 */
	public void sendImageFile(String path) {
		// The typed text is stored as the image message's text, and the input is then cleared.
		String str = inputEditText.getText().toString();
		ChatInfo m = new ChatInfo();
		// fillMessage throws NumberFormatException for non-numeric ids; then storing is skipped,
		// but the message is still refreshed and shown.
		try {
			fillMessage(path, str, m, 2);
			ImageContent image = new ImageContent();
			image.path = path;
			m.content = image;
			m.localPath = path;
			m.persisted = false;
			m.temporary = false;
			KTChat.storeMessage(chatTarget.getId(), m);
		} catch (NumberFormatException e) {
			
		}
		KTChat.refreshMessage(m);
		addItem(wrapMessage(m), true);
		inputEditText.setText("");
	}
	
	public void sendInputText() {
		// Trims, keeps at most 200 chars, then removes tabs, CRs and newlines, so "hi\nthere" is
		// sent as "hithere".
		String str = inputEditText.getText().toString().trim();
		if (str != null && str.length() > 200)
			str = str.substring(0, 200);
		ChatInfo m = new ChatInfo();
		try {
			if (str != null) {
				Pattern p = Pattern.compile("\t|\r|\n");
				Matcher m2 = p.matcher(str);
				str = m2.replaceAll("");
			}
			m.text = str;
			// Any exception from fillMessage or storeMessage is swallowed; the bubble is still
			// added and the input cleared.
			fillMessage(null, str, m, 1);
			m.persisted = false;
			m.temporary = false;
			KTChat.storeMessage(chatTarget.getId(), m);
		} catch (Exception e) {
		}
		KTChat.refreshMessage(m);
		addItem(wrapMessage(m), true);
		inputEditText.setText("");
	}

	public void sendTopicCard(ChatInfo ci) {
		// The card's text comes from the untrimmed input, cut to 200 chars, and is sent as type
		// 10.
		String str = inputEditText.getText().toString();
		if (str != null && str.length() > 200)
			str = str.substring(0, 200);
		try {
			fillMessage(null, str, ci, 10);
			ci.persisted = false;
			ci.temporary = false;
			KTChat.storeMessage(chatTarget.getId(), ci);
		} catch (Exception e) {
		}
		KTChat.refreshMessage(ci);
		addItem(wrapMessage(ci), true);
		inputEditText.setText("");
	}

	/**
	 * Stamps a new outgoing message with the peer, the current user, the type, the current time
	 * and fixed status, direction, unread and flag values; resend in onItemAction uses the same
	 * status.
	 */
	public void fillMessage(String imageUrl, String str, ChatInfo m, int messageType) {
		m.text = str;
		m.target = chatTarget;
		m.sender = currentUser;
		m.type = messageType;
		m.status = 3;
		m.time = System.currentTimeMillis();
		m.direction = 1;
		m.unreadCount = 0;
		// Throws NumberFormatException when the peer id is not numeric, so callers wrap it in try.
		m.targetId = Integer.valueOf(chatTarget.getId());
		m.flags = 0;
		// senderId stays unset when the logged-in user has no id.
		if (!TextUtils.isEmpty(currentUser.userId)) {
			m.senderId = Integer.valueOf(currentUser.userId);
		}
		// imageUrl is filled only for type 2; the other types leave it untouched.
		if (messageType == 2) {
			m.imageUrl = imageUrl;
		}
	}
	
	@Override
	public void onNotification(Notification event) {
		super.onNotification(event);
		switch (event.notificationId) {
		case 1006:
		case 1008: {
			// The title is rebuilt so it picks up a change in block state.
			hideLoading();
			PageConfig config = getPageConfig();
			boolean isBlocked = ChatManager.isBlocked(chatTarget.getId());
			String title = !isBlocked ? chatTarget.getName() : AppUtils.formatString(
					SdkCore.getCurrentContext().getString(R.string.kt_pattern_blocked_user),
					chatTarget.getName());
			config.titleBarConfig.title = title;
			super.refreshTitleBar();
			break;
		}
		case 1007:
		case 1009: {
			super.hideLoading();
			AppUtils.showToastById(R.string.kt_update_failed);
			break;
		}
		case 1012:
		case 1034: {
			needsRefresh = true;
			ChatInfo m = (ChatInfo) event.firstObject;
			// A message is added only when its sender is this peer, so messages from other
			// conversations are ignored. Its status is set to 2 after the bubble is added.
			if (m.direction == 1) {
				int chatId = Integer.valueOf(chatTarget.getId());
				if (m.senderId == chatId) {
					m.sender = chatTarget;
					m.target = currentUser;
					addItem(wrapMessage((ChatInfo) event.firstObject), false);
					m.status = 2;
					needsRefresh = true;
					
				}
				AppUtils.notifyIntegrateTaskComplete("chat");
			}
			updateEmptyView();
			break;
		}
		case 1014: {
			Logger.debug("KTChatController", "KTChatController." + "sendMessageSuccess");
			AppUtils.notifyIntegrateTaskComplete("chat");
			updateEmptyView();
			needsRefresh = true;
			ChatInfo m = (ChatInfo) event.firstObject;
			int localId = m.localId;
			if (adapter != null) {
				// The sent message is matched to its bubble by localId, the key the pending item
				// was created with.
				AbstractItem item = adapter.findById(String.valueOf(localId));
				if (item != null) {
					item.onEvent(0, 0, event.firstObject);
					int itemIndex = adapter.indexOfId(String.valueOf(localId));
					// For an item at index 2 or more, its time is compared with the previous item,
					// and event 4 is sent to show the time when the gap exceeds 5 minutes.
					if (itemIndex > 1) {
						itemIndex--;
						ChatInfo last = (ChatInfo) ((AbstractItem) adapter.getItem(itemIndex)).getModel();
						if (last != null) {
							final long mins5 = 5 * 60 * 1000;
							final boolean showTime = m.time - last.time > mins5;
							if (showTime) {
								item.onEvent(4, event.firstInt, event.firstObject);
							}
						}
					}
					Logger.debug("KTChatController", "KTChatController.refreshItem");
					// Event 202 passes the row view so the item redraws its current state.
					item.onEvent(202, 0, PageUtils.findViewForItem(listView, item));
				}
			}
			break;
		}
		case 1015: {
			needsRefresh = true;
			ChatInfo m = (ChatInfo) event.firstObject;
			int localId = m.localId;
			// A failed send marks its bubble through events 1 and 202. Error 401 and 400 each map
			// to a toast; other codes show none.
			AbstractItem item = adapter.findById(String.valueOf(localId));
			if (item != null) {
				item.onEvent(1, event.firstInt, event.firstObject);
				item.onEvent(202, event.firstInt, PageUtils.findViewForItem(listView, item));
			}
			updateEmptyView();
			int errorCode = event.secondInt;
			if (errorCode == 401) {
				AppUtils.showToastById(R.string.kt_cannot_message_unless);
			} else if (errorCode == 400) {
				AppUtils.showToastById(R.string.kt_blocked_account);
			}
			break;
		}
		case 1020: {
			super.getPullRefreshView().finishRefresh();
			ArrayList<ChatInfo> list = (ArrayList<ChatInfo>) event.firstObject;
			if (list != null && !list.isEmpty()) {
				// Own messages get the logged-in user as sender and skip the status check; a peer
				// message with status 1 sets needsRefresh.
				for (ChatInfo c : list) {
					if (KTChat.isSelfMessage(c)) {
						c.sender = LoginManager.getLoginUser();
						continue;
					} else {
						switch (chatType) {
						case 1:
							c.sender = chatTarget;
							break;
						}
					}
					if (c.status == 1) {
						needsRefresh = true;
					}
				}
				// The batch is turned into items and prepended as history above what is already
				// loaded.
				ArrayList<AbstractItem> items = buildChatItems(list);
				refreshList(items, true);
				updateEmptyView();
			}
			break;
		}
		case 1021: {
			super.getPullRefreshView().finishRefresh();
			updateEmptyView();
			break;
		}
		case 1029: {
			sendTopicCard((ChatInfo) event.firstObject);
			break;
		}
		case 1030: {
			// Each picked image that has a path is sent as its own message, in list order.
			ArrayList<ImageItem> iis = (ArrayList<ImageItem>) event.firstObject;
			if (iis != null) {
				Iterator<ImageItem> it = iis.iterator();
				while (it.hasNext()) {
					ImageItem ii = it.next();
					if (ii.path != null) {
						sendImageFile(ii.path);
					}
				}
			}
			break;
		}
		case 3013: {
			sendImageFile(pendingText);
			break;
		}
		}
	}
	
	/**
	 * Shows the empty text when there is no adapter or no items, and hides it otherwise.
	 */
	private void updateEmptyView() {
		if (emptyText != null)
			emptyText.setVisibility(adapter != null && adapter.getCount() > 0 ? View.GONE : View.VISIBLE); 
	}

	@Override
	public void onItemAction(AbstractItem sender, int actionId, Object data) {
		switch (actionId) {
		case 7:
			final ChatInfo m = (ChatInfo) data;
			PopupMenuHelper.MenuParams p = new PopupMenuHelper.MenuParams();
			// A failed-send menu anchored to the retry icon in the bubble.
			p.menuResId = R.menu.kryptanium_menu_chatitems_sent_failed;
			View anchor = PageUtils.findViewForItem(listView, sender);
			p.anchorView = anchor.findViewById(R.id.kryptanium_chat_me_msg_again);
			p.gravity = Gravity.RIGHT | Gravity.TOP;
			p.styleConfig = new MenuDialog.OnItemSelectedListener() {

				@Override
				public void onItemSelected(MenuDialog dialog, MenuItem item) {
					final int id = item.getItemId();
					if (id == R.id.kryptanium_menuitem_chatitems_failed_delete) {
						KTChat.deleteMessage(m, false);
						adapter.removeItem(sender);
						needsRefresh = true;
					} else if (id == R.id.kryptanium_menuitem_chatitems_failed_send_repeat) {
						adapter.removeById(String.valueOf(m.localId));
						if (m.type != 3) {
							m.extra = null;
						}
						m.time = System.currentTimeMillis();
						m.status = 3;
						m.temporary = false;
						KTChat.storeMessage(chatTarget.getId(), m);
						KTChat.refreshMessage(m);
						addItem(wrapMessage(m), true);
					}
					if (listView != null) {
						adapter.notifyDataSetChanged();
					}
				}
			};
			super.showPopupMenu(p);
			break;
		case 3:
		case 101: {
			showMessageMenu(data, sender);
			break;
		}
		case 1000:
			insertEmoji((EmojiEntry) data);
			break;
		case 103:
			// Opens the sender's profile only when the sender has a non-empty id.
			String userId = ((ChatInfo) data).sender.getId();
			if (!TextUtils.isEmpty(userId)) {
				PageUtils.openUserById(this, userId);
			}
			break;
		case 2:
		case 100: {
			final ChatInfo ci = (ChatInfo) data;
			if (ci != null) {
				int position = 0;
				final int oldLocalId = ci.localId;
				// Gathers every type 2 message in list order so the preview can page through all
				// chat images.
				List<ChatInfo> chatImageList = new ArrayList<ChatInfo>();
				if (adapter != null) {
					List<AbstractItem> itemList = adapter.getItemList();
					for (int i = 0; i < itemList.size(); i++) {
						ChatInfo model = (ChatInfo)itemList.get(i).model;
						if (model != null && model.type == 2) {
							chatImageList.add(model);
						}
					}
				}
				Intent intent = new Intent();
				HashMap<String, Object> localParams = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", true);
				List<ImageItem> imageList = new ArrayList<ImageItem>();
				Iterator<ChatInfo> it = chatImageList.iterator();
				while (it.hasNext()) {
					ChatInfo item = it.next();
					ImageItem ii = new ImageItem();
					if (item.content != null) {
						// The uploaded url from the content is used when content exists; otherwise
						// the imageUrl from fillMessage is used.
						ii.url = ((ImageContent) item.content).url;
					} else {
						ii.url = item.imageUrl;
					}
					imageList.add(ii);
					int tempLocalId = item.localId;
					// The preview starts at the tapped image, found by localId. With items [text,
					// image A, text, image B] and B tapped, the list is [A, B] and the position is
					// 1; if no match is found it stays 0.
					if (oldLocalId == tempLocalId) {
						position = chatImageList.indexOf(item);
					}
				}
				intent.putExtra("image_postion", position);
				localParams.put("image_urls", imageList);
				PageUtils.showImagePreview(intent, localParams, this);
			}
			break;
		}
		case 9:
		case 105: {
			// Turns the message content's url, title and description into a deeplink handled by
			// PagesManager.
			ChatInfo imsg = (ChatInfo) data;
			if (imsg != null && imsg.content != null) {
				MessageContent content = (MessageContent) imsg.content;
				DeeplinkItem deeplink = new DeeplinkItem();
				deeplink.url = content.url;
				deeplink.title = content.title;
				deeplink.description = content.description;
				PagesManager.handleAction(deeplink);
			}
			break;
		}
		case 106: {
			PageUtils.openUserById(this, chatTarget.getId());
			break;
		}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Message 5 carries an image file path, which is sent like a picked image.
		case 5:
			sendImageFile((String) msg.obj);
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void scheduleNext() {
		Logger.verbose("KTChatController", "ChatController refresh...");
		super.scheduleNext();
		ViewUtils.hideKeyboard(rootView);
		// Without network, pull-to-refresh just stops.
		if (!DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext())) {
			super.getPullRefreshView().finishRefresh();
		} else {
			// History keeps loading only while 200 or fewer items are loaded, so with 201 items a
			// pull just finishes. A null adapter also just finishes.
			if (adapter != null && adapter.getCount() <= 200) {
				loadHistory(false);
			} else {
				super.getPullRefreshView().finishRefresh();
			}
		}
	}
	
	@Override
	public void onResult(Request request, boolean success, Object result, Object resultInfo) {
		if (success) {
			UserInfo2 userProfile = (UserInfo2) result;
			// For example, userType 1 with a phone but no email gives true, and userType 1 with
			// both gives false.
			chatEnabled = userProfile != null && userProfile.userType == 1
					&& (!userProfile.hasPhone || !userProfile.hasEmail);
			// An empty nickname marks the stub built from "page-params", so it is replaced by the
			// full profile and the title is rebuilt.
			if (TextUtils.isEmpty(((UserInfo2) chatTarget).nickname)) {
				chatTarget = userProfile;
				PageConfig config = getPageConfig();
				boolean isBlocked = ChatManager.isBlocked(chatTarget.getId());
				String title = !isBlocked ? chatTarget.getName() : AppUtils.formatString(
						SdkCore.getCurrentContext().getString(R.string.kt_pattern_blocked_user),
						chatTarget.getName());
				config.titleBarConfig.title = title;
				super.refreshTitleBar();
			}
		}
	}

	@Override
	public void initialize(Context context) {
		if (this.chatTarget != null) {
			ChatManager.setActiveChat(chatTarget.getId());
		}
		KTChat.onChatClosed();
		// Sets the open flag for this peer to true, the opposite of onResume.
		if (chatTarget != null && KTChat.chatOpenFlags != null) {
			KTChat.chatOpenFlags.put(chatTarget.getId(), true);
		}
		if (needsRefresh) {
			// Notification 1028 carries chatTarget and is posted only when needsRefresh was set
			// while the page was open.
			Notification event = new Notification(1028);
			event.firstObject = chatTarget;
			NotificationCenter.postNotification(event);
		}
		((Activity) this.context).getWindow().findViewById(android.R.id.content).getViewTreeObserver()
				.removeGlobalOnLayoutListener(keyboardListener);
		// The keyboard listener is removed before the base page finishes its own work.
		super.initialize(context);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selecting a tab always opens the panel first; id 2 closes it again.
		setPanelVisible(true);
		TabItem propItem = toolbarItems.get(position);
		Context context = SdkCore.getCurrentContext();
		switch (propItem.id) {
		case 0:
			// An existing picker page is reused; a new one is created only when switching finds
			// none.
			if (!panelFlipper.switchTo(context, ChatMediaPicker.class, null, null)) {
				ChatMediaPicker imgPicker = new ChatMediaPicker(context, null, null);
				panelFlipper.showPage(context, imgPicker, null, null);
			}
			break;
		case 1:
			if (!panelFlipper.switchTo(this.context, EmojiInputPanel.class, null, null)) {
				// The emoji panel writes into inputEditText and is created with the fixed
				// arguments 2 and 8.
				EmojiInputPanel faceInput = new EmojiInputPanel(context, inputEditText, 2, 8);
				panelFlipper.showPage(context, faceInput, null, null);
			}
			break;
		case 2:

			ViewUtils.hideKeyboard(inputEditText);
			setPanelVisible(false);
			break;

		default:
			break;
		}
	}

}
