/*
 * Lists the collections and opens a detail page when one is tapped. onViewCreated adds a fixed "no
 * more collections" footer and then starts the first request. Each reply ends the pull refresh and
 * either replaces the list or shows the error and hides the page, and a pull refresh runs through
 * scheduleNext into the base reload.
 */
package com.elmetia.topic.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.CollectionAdapter;
import com.elmetia.cache.Request;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.model.CollectionInfo;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.HashMap;

public class CollectionsListController extends BaseListPage implements ItemActionListener {

	public CollectionsListController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// Pages opened from this list go through the main navigator.
		super.setNavigator(ActivityStarter.getMainNavigator());
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kryptanium_collections_layout;
		pageConfig.animationStyle = 1;
		pageConfig.pageId = "collections";

		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.showBack = true;
		pageConfig.titleBarConfig.title = this.context.getString(R.string.kt_more_collections);

		pageConfig.listIds = new int[] { R.id.kryptanium_topic_listview };
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		listView = (ListView) rootView.findViewById(R.id.kryptanium_topic_listview);

		ListView listView = this.listView;
		Activity activity = (Activity) SdkCore.getCurrentContext();
		LayoutInflater lif = activity.getLayoutInflater();
		View footer = lif.inflate(R.layout.kryptanium_adapterview_footer, null);
		footer.setVisibility(View.VISIBLE);
		footer.setOnClickListener(null);

		TextView footerText = (TextView) footer.findViewById(R.id.kryptanium_footerview_text);
		footerText.setVisibility(View.VISIBLE);
		footerText.setText(R.string.kt_no_more_collections);
		listView.addFooterView(footer);

		loadData();
	}

	@Override
	public void loadData() {
		// The whole list comes from one request with no offset or page size, and its tag is
		// registered with the base page.
		super.addRequestTag(TopicApi.listCollections(this));
	}

	@Override
	public AbstractItem createListItem(JsonParsable item) {
		return new CollectionAdapter(this, (CollectionInfo) item);
	}

	@Override
	public void onResult(Request request, boolean success, Object data, Object error) {
		super.getPullRefreshView().finishRefresh();
		if (success) {
			Paginator items = (Paginator) data;
			if (items != null) {
				// The items are set at offset 0, so each reply replaces the list.
				super.setItems(items.getItems(), 0);
			}
			super.show();
		} else {
			PageUtils.showKTError(error);
			super.hide();
		}

	}

	@Override
	public void scheduleNext() {
		super.scheduleNext();
		super.reload();
	}

	/**
	 * Action 4001 passes the tapped collection as "mode", so the detail page uses it without
	 * reading "page-params", and marks the source as "collection_list".
	 */
	@Override
	public void onItemAction(AbstractItem item, int actionId, Object result) {
		HashMap<String, Object> extras = new HashMap<String, Object>();

		switch (actionId) {
		case 4001:
			extras.put("mode", result);
			extras.put("source", "collection_list");
			CollectionsDetailController cdp = new CollectionsDetailController(this.context, null, extras);
			super.openPage(this.context, cdp);
			break;
		}
	}
}
