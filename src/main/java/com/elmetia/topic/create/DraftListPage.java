/*
 * Lists the saved drafts that have status 0 and handles each row's actions: showing its content,
 * deleting it after a confirm dialog, resubmitting it, or reopening it in the create or reply
 * page. loadDrafts rebuilds the list and a new adapter from DraftManager every time it runs. It
 * runs when the view is created, from refreshList after a delete or successful resubmit, from
 * loadMessages, and on notifications 5005 or 5004. A delete request parks its item and draft in
 * pendingItem and pendingDraft until onClick handles the dialog's positive button and clears them.
 */
package com.elmetia.topic.create;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.topicview.DialogHelper;
import com.elmetia.notification.Notification;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.draft.Draft;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.item.DraftListItem;
import com.elmetia.common.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DraftListPage extends BasePage implements DialogInterface.OnClickListener, ItemActionListener {
	public ListView listView;
	public View footerView;
	public TextView footerText;
	/**
	 * Filled by action 4 and consumed by onClick; both fields bridge the gap between showing the
	 * delete dialog and the user's answer.
	 */
	AbstractItem pendingItem;
	Object pendingDraft;

	public DraftListPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		NotificationManager.setFlag(512, false);
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kt_draft;
		pageConfig.pageId = "drafts";
		pageConfig.useStatusBarInset = true;
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.showBack = true;
		pageConfig.titleBarConfig.title = SdkCore.getCurrentContext().getResources().getString(R.string.kt_drafts);
		pageConfig.listIds = new int[] { R.id.kt_list };
		// These ids match the ones onNotification checks before calling loadDrafts.
		pageConfig.eventIds = new int[] { 5005, 5004 };
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		listView = (ListView) view.findViewById(R.id.kt_list);
		footerView = ((Activity) this.context).getLayoutInflater().inflate(R.layout.kryptanium_adapterview_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.kryptanium_footerview_text);
		loadDrafts();
		super.show();
	}

	public void loadDrafts() {
		List<Draft> drafts = DraftManager.getDrafts();
		ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
		for (Draft d : drafts) {
			// only drafts with status 0 are listed
			if (d.status == 0) {
				DraftListItem item = new DraftListItem(this, d);
				items.add(item);
			}
		}
		// loadDrafts runs on every refresh, so this check stops a second copy of the same footer
		// from being added.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footerView);
		}
		// items is never null here, so only its size decides: any listed draft shows the "no more"
		// text, and none shows the "no draft yet" text.
		if (items != null && items.size() > 0) {
			footerText.setText(R.string.kt_no_more_drafts);
		} else {
			footerText.setText(R.string.kt_no_draft_yet);
		}
		// A new adapter replaces the old one on each call, so the list always mirrors DraftManager
		// rather than earlier removeItem edits.
		PostListAdapter listAdapter = new PostListAdapter(context, listView, items);
		listView.setAdapter(listAdapter);
	}

	@Override
	public void onItemAction(AbstractItem item, int actionId, Object data) {
		switch (actionId) {
		case 50: {
			ContentBinder.showContent((String) data, listView, this, false);
			break;
		}
		// The dialog's listener is this page, so the delete itself happens in onClick once the
		// user confirms.
		case 4: {
			pendingDraft = data;
			pendingItem = item;
			DialogHelper.showDialogWithResIds(context, null, context.getString(R.string.kt_warning_delete_content), R.string.kt_confirm, R.string.kt_cancel, this, true);
			break;
		}
		case 5: {
			Draft d = (Draft) data;
			// A draft carrying video is refused with a toast when video support is off, and
			// resubmit is never attempted.
			if (d.video != null && !FeatureFlags.VideoSupport.isSupported()) {
				AppUtils.showToastById(R.string.kt_can_not_video);
				break;
			}
			// The row is removed and the list reloaded only when resubmit returns true; on false
			// the draft stays listed.
			if (ContentBinder.resubmit(d)) {
				PostListAdapter adapter = PostListAdapter.fromView(listView);
				adapter.removeItem(item);
				refreshList();
			}
			break;
		}
		case 3: {
			Draft d = (Draft) data;
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The "draft" and "source" entries tell CreateTopicPage which draft to edit.
			params.put("draft", d);
			params.put("source", "draft");
			CreateTopicPage page = new CreateTopicPage(context, null, params);
			super.openPage(context, page);
			break;
		}
		case 6: {
			Draft d = (Draft) data;

			HashMap<String, Object> params = new HashMap<String, Object>();
			// The draft's originalTopic travels as "mode", and the draft itself as "source_draft",
			// for the reply page.
			params.put("mode", d.originalTopic);
			params.put("source_draft", d);
			TopicReplyPage rpage = new TopicReplyPage(context, null, params);
			super.openPage(context, rpage);
			break;
		}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Only the confirm button acts; any other button leaves the pending fields set until the
		// next action 4 overwrites them.
		case DialogInterface.BUTTON_POSITIVE: {
			Draft draft = (Draft) pendingDraft;
			// The draft is deleted from storage before the row is removed, so the loadDrafts
			// inside refreshList cannot list it again.
			DraftManager.removeDraft(context, draft.draftId);
			PostListAdapter adapter = PostListAdapter.fromView(listView);
			adapter.removeItem(pendingItem);
			refreshList();
			pendingDraft = null;
			pendingItem = null;
		}
			break;
		}
	}

	/**
	 * Notifies the current adapter when one exists, then loadDrafts swaps in a freshly built one.
	 */
	public void refreshList() {
		if (listView != null) {
			PostListAdapter adapter = PostListAdapter.fromView(listView);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		loadDrafts();
	}

	@Override
	public void loadMessages(Context context) {
		super.loadMessages(context);
		refreshList();
	}

	@Override
	public void onNotification(Notification event) {
		super.onNotification(event);
		if (event.notificationId == 5005 || event.notificationId == 5004) {
			loadDrafts();
		}
	}
}
