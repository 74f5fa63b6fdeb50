/*
 * Shows a list for one user, where listType selects topics, replies, reply notifications or topics
 * in review. The constructor resolves the user and the type. configurePage picks the page id, the
 * title and the end-of-list texts from the type, and loadData picks the matching request. Every
 * reply goes through createCallback, which fills the list at the offset that was requested. Four
 * notification ids trigger a full reload, and list actions open topic, sub-reply or user pages
 * according to the type of the result.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.ReplyNotification;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.pages.SubReplyPage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.item.Displayable;
import com.elmetia.topic.item.TopicItem;

import java.util.ArrayList;
import java.util.HashMap;

public class UserTopicListController extends BaseListPage implements ItemActionListener {

	public UserInfo2 userMode;
	public boolean isMyProfile;
	// 1 = topics, 2 = replies, 3 = reply notifications, 4 = topics in review
	public int listType;

	public UserTopicListController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		userMode = (UserInfo2) extras.get("mode");
		// This is false whenever there is no intent.
		isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);

		// Falls back to the logged-in user for the user's own profile. Otherwise the intent must
		// carry "page-params" with the user id first, and a user holding only that id is built.
		if (userMode == null) {
			if (isMyProfile) {
				userMode = LoginManager.getLoginUser();
			} else {
				@SuppressWarnings("unchecked")
				String userId = ((ArrayList<String>) intent.getStringArrayListExtra("page-params"))
						.get(0);
				UserInfo2 user = new UserInfo2();
				user.userId = userId;
				userMode = user;
			}
		}

		if (intent != null) {
			// Defaults to 1 when the extra is missing. Without an intent the field stays at 0.
			listType = intent.getIntExtra("type", 1);
		}
	}

	@Override
	public AbstractItem createListItem(JsonParsable item) {
		return new TopicItem(this, (Displayable) item, listType);
	}

	/**
	 * The offset comes from getRefreshOffsetTop and the page size from the base, capped by the
	 * pageLimit of 20 set in configurePage. Types 1 and 4 also send the last update time; types 2
	 * and 3 do not.
	 */
	@Override
	public void loadData() {
		int pageSize = super.getPageSize();
		int offset = super.getRefreshOffsetTop();
		super.showLoading();
		if (1 == listType) {
			String userId = userMode.userId;
			super.addRequestTag(TopicApi.listUserTopics(userId, offset, pageSize, super.getLastUpdateTime(),
					createCallback(offset, pageSize)));
		} else if (4 == listType) {
			String userId = userMode.userId;
			super.addRequestTag(TopicApi.listUserVideos(userId, offset, pageSize, super.getLastUpdateTime(),
					createCallback(offset, pageSize)));
		} else if (2 == listType) {
			String userId = userMode.userId;
			super.addRequestTag(TopicApi.listSentNotifications(userId, offset, pageSize,
					createCallback(offset, pageSize)));
		} else if (3 == listType) {
			String userId = userMode.userId;
			super.addRequestTag(TopicApi.listNotifications(userId, offset, pageSize,
					createCallback(offset, pageSize)));
		}
	}

	/**
	 * Captures offset and pageSize when the request is sent. A reply to a request made at offset
	 * 40 is therefore placed at 40 even if later requests went out in between.
	 */
	public RequestListener createCallback(final int offset, final int pageSize) {
		return new RequestListenerAdapter() {

			@Override
			public void onResult(Request request, boolean success, Object data, Object error) {
				hideLoading();
				Paginator items;

				if (success) {
					items = (Paginator) data;
					if (listType == 1) {
						hideLoading();
						if (success) {
							ArrayList<JsonParsable> list = items.getItems();
							setItems(list, offset);
							show();
						} else {
							AppUtils.showToast(((KTError) error).description);
						}
					} else {
						setItems(items.getItems(), offset);
						show();
					}
				} else {
					PageUtils.showKTError(error);
					hide();
					items = null;
				}
				// Runs on both paths. A failure passes null items with the error flag set, and the
				// pull refresh is ended either way.
				setLoadResult(items, !success, pageSize);
				getPullRefreshView().finishRefresh();
			}
		};
	}

	/**
	 * Stops the pull gesture and reloads from the start. onNotification also uses it to refresh
	 * the list.
	 */
	@Override
	public void scheduleNext() {
		super.stopPull();
		super.reload();
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kt_user_topics;
		pageConfig.pageLimit = 20;
		pageConfig.animationStyle = 1;
		if (1 == listType) {
			pageConfig.pageId = isMyProfile ? "my_topics" : "user_topics";
		} else if (4 == listType) {
			pageConfig.pageId = "my_inreview_topics";
		} else if (2 == listType) {
			pageConfig.pageId = isMyProfile ? "my_replies" : "user_replies";
		} else if (3 == listType) {
			pageConfig.pageId = "my_notifacations";
		}
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.showBack = true;

		int title = 0;
		switch (listType) {
		case 1:
			title = R.string.kt_topics;
			break;
		case 2:
			title = R.string.kt_profile_reply;
			break;
		case 3:
			title = R.string.kt_reply_notify;
			break;
		case 4:
			title = R.string.kt_in_review;
			break;
		}
		pageConfig.titleBarConfig.title = SdkCore.getCurrentContext().getResources().getString(title);
		pageConfig.listIds = new int[] { R.id.kt_list };
		// Each pair holds the "no more" text and the "none yet" text for a type. Replies and reply
		// notifications share the same pair.
		switch (listType) {
		case 1:
			pageConfig.scrollIds = new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
			break;
		case 2:
			pageConfig.scrollIds = new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
			break;
		case 3:
			pageConfig.scrollIds = new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
			break;
		case 4:
			pageConfig.scrollIds = new int[] { R.string.kt_no_more_topic, R.string.kt_not_have_review };
			break;
		}

		// onNotification checks these same four ids; keep both lists in step.
		pageConfig.eventIds = new int[] { 2003, 2025, 2001, 2027 };
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		listView = (ListView) rootView.findViewById(R.id.kt_list);
		// Pull-to-refresh is bound to the list before the first reload.
		super.bindPullRefresh(listView);
		super.reload();
		// Opening the in-review list clears flag 1024, and opening the reply-notification list
		// clears flag 8.
		if (4 == listType) {
			NotificationManager.setFlag(1024, false);
		} else if (3 == listType) {
			NotificationManager.setFlag(8, false);
		}
	}

	/**
	 * For action 1, topic lists open the topic detail, while reply lists expect a
	 * ReplyNotification. Type 0 opens its reply as a sub-reply, after zeroing replyTime and
	 * clearing parentId on that same object. Type 1 opens the sub-reply page by answer id.
	 */
	@Override
	public void onItemAction(AbstractItem item, int actionId, Object result) {
		switch (actionId) {
		case 1:
			if (1 == listType) {
				PageUtils.openTopicDetail(this.context, this, result);
			} else if (3 == listType || 2 == listType) {
				ReplyNotification obj = (ReplyNotification) result;
				if (obj.type == 0) {
					HashMap<String, Object> extras = new HashMap<String, Object>(1);
					if (obj.reply != null) {
						obj.reply.replyTime = 0;
						obj.reply.parentId = null;
						extras.put("mode", obj.reply);
						SubReplyPage subreplyPage = new SubReplyPage(this.context, null, extras);
						super.openPage(this.context, subreplyPage);
					}
				} else if (obj.type == 1) {
					if (obj.answer != null) {
						HashMap<String, Object> extras = new HashMap<String, Object>(1);
						extras.put("replyAnswerId", obj.answer.id);
						SubReplyPage subreply = new SubReplyPage(this.context, null, extras);
						super.openPage(this.context, subreply);
					}
				}
			}
			break;
		case 3:
			PageUtils.openUser(this, ((Displayable) result).getUser());
			break;
		case 2:
			ReplyNotification notifyReply = (ReplyNotification) result;
			Displayable displayable = notifyReply.getDisplayable();
			// The instanceof checks run in order, so a displayable that is both a BaseJsonModel
			// and a TopicInfo takes the first branch.
			if (displayable instanceof BaseJsonModel) {
				HashMap<String, Object> extras = new HashMap<String, Object>(1);
				BaseJsonModel obj = (BaseJsonModel) displayable;
				obj.replyTime = 0;
				obj.parentId = null;
				extras.put("mode", obj);
				SubReplyPage subreplyPage = new SubReplyPage(this.context, null, extras);
				super.openPage(this.context, subreplyPage);
			} else if (displayable instanceof TopicInfo) {
				PageUtils.openTopicDetail(this.context, this, displayable);
			} else if (displayable instanceof Answer) {
				HashMap<String, Object> extras = new HashMap<String, Object>(1);
				// The sub-answer id is used when present; otherwise the notification's answer id
				// is used.
				if (notifyReply.subAnswer != null)
					extras.put("replyAnswerId", notifyReply.subAnswer.id);
				else
					extras.put("replyAnswerId", notifyReply.answer.id);
				SubReplyPage subreplyPage = new SubReplyPage(this.context, null, extras);
				super.openPage(this.context, subreplyPage);
			}
			break;
		case 50:
			ContentBinder.bind((String) result, listView, this, true);
			break;
		}
	}

	/**
	 * Redraws the current rows without loading again. It does nothing when the list or its adapter
	 * is missing.
	 */
	public void refreshAdapter() {
		if (listView != null) {
			PostListAdapter adapter = PostListAdapter.fromView(listView);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter is refreshed after the base class loads messages.
	 */
	@Override
	public void loadMessages(Context context) {
		super.loadMessages(context);
		refreshAdapter();
	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		int nid = notification.notificationId;
		if (nid == 2003 || nid == 2025 || nid == 2001 || nid == 2027) {
			scheduleNext();
		}
	}
}
