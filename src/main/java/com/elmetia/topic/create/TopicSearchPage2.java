/*
 * Search results page for topics, built on TopicListPage2. The starting keyword comes from the
 * first "page-params" entry and is added to the recent-search list. Typing in the title-bar field
 * updates keyword and can show a suggestion menu. Choosing a suggestion, or pressing the
 * keyboard's search action, hides the keyboard, records the keyword and reloads through loadData.
 * createRequest sends no request for an empty keyword, and onLoadFinished fills a header row with
 * the total count.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager.RequestOptions;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.PostListAdapter;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.model.Paginator;
import com.elmetia.model.SearchRecord;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.draft.ChatTextWatcher;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.MenuDialog.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(5)
public class TopicSearchPage2 extends TopicListPage2 implements ItemActionListener {
	public TextView countView;
	public String keyword;
	public boolean searchSuppressed;
	public static int defaultCount = 0;

	public TopicSearchPage2(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		ArrayList<String> keywords = intent.getStringArrayListExtra("page-params");
		// Requires a non-empty "page-params" list in the intent.
		keyword = keywords.get(0);

		SearchRecord searchRecord = new SearchRecord();
		searchRecord.keyword = keyword;
		AppUtils.addToRecentList(searchRecord, AppSettings.recentSearchedTopics, 5);
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_topic_layout;
		config.animationStyle = 0;
		config.pageId = "topic_search_result";

		config.titleBarConfig = new TitleBarConfig();
		config.titleBarConfig.showBack = true;
		config.titleBarConfig.searchHint = keyword;
		config.titleBarConfig.hasLeftButton = true;
		config.titleBarConfig.searchWatcher = new ChatTextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				final String keywordStr = s.toString();
				// Only non-empty text is trimmed, so "  cats " becomes "cats" and "   " becomes
				// "", which later stops createRequest from searching.
				if (!TextUtils.isEmpty(keywordStr)) {
					keyword = keywordStr.trim();
				} else {
					keyword = "";
				}
				// s.replace below fires this watcher again synchronously. The flag makes that
				// nested call skip the suggestion menu, and it is re-armed after the replace.
				if (!searchSuppressed) {
					PageUtils.handleSearchInput(s, TopicSearchPage2.this, 0, getTitleBar(), new OnItemSelectedListener() {
						@Override
						public void onItemSelected(MenuDialog dialog, MenuItem item) {
							searchSuppressed = true;
							String value = (String) item.getTitle();
							s.replace(0, keyword.length(), value);
							keyword = value;

							// Same steps as the keyboard search action: stop any pull-to-refresh,
							// then load with the new keyword.
							if (!TextUtils.isEmpty(keyword)) {
								ViewUtils.hideKeyboard(contentView);
								showLoading();
								SearchRecord searchRecord = new SearchRecord();
								searchRecord.keyword = keyword;
								AppUtils.addToRecentList(searchRecord, AppSettings.recentSearchedTopics, 5);
								stopPull();
								loadData();
							}
						}
					});
				}
				searchSuppressed = false;
			}
		};

		config.titleBarConfig.searchActionListener = new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// Other editor actions are ignored. Returning false in every case lets the
				// editor's default handling run too.
				case EditorInfo.IME_ACTION_SEARCH:
					if (!TextUtils.isEmpty(keyword)) {
						ViewUtils.hideKeyboard(contentView);
						showLoading();
						SearchRecord searchRecord = new SearchRecord();
						searchRecord.keyword = keyword;
						AppUtils.addToRecentList(searchRecord, AppSettings.recentSearchedTopics, 5);
						stopPull();
						loadData();
					}
					break;
				}
				return false;
			}
		};

		// 去掉滚动加载
		config.scrollIds = null;
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		listView = (ListView) view.findViewById(R.id.kryptanium_topic_listview);

		LayoutInflater localLayoutInflater = ((Activity) context).getLayoutInflater();
		View localView = localLayoutInflater.inflate(R.layout.kt_search_count, null);
		countView = (TextView) localView.findViewById(R.id.kt_count);

		// The count row becomes list header 0, so it scrolls with the results.
		listView.addHeaderView(localView);

		PageUtils.attachScrollFocusClear(listView);
		super.bindPullRefresh(listView);
	}

	@Override
	public int createRequest(int cacheMode, int offset, int limit, RequestOptions options, RequestListenerAdapter listener) {
		// 不输入关键词不请求数据
		int requestId = 0;
		// With nothing to search, the refresh spinner is stopped and 0 is returned in place of a
		// request id.
		if (TextUtils.isEmpty(keyword)) {
			getPullRefreshView().finishRefresh();
		} else {
			requestId = TopicApi.searchTopics(cacheMode, keyword, offset, limit, getLastUpdateTime(), listener);
		}
		return requestId;
	}

	@Override
	public void onLoadFinished(Request origin, boolean success, Object data, Object errorInfo) {
		// Read before the result is handled, so the failure branch can tell whether any rows are
		// already shown.
		List<AbstractItem> holders = PostListAdapter.fromView(listView).getItemList();
		super.hideLoading();
		if (success) {
			Paginator paginator = (Paginator) data;
			if (paginator != null) {
				paginator.getItems();
				countView.setVisibility(View.VISIBLE);
				String str = context.getString(R.string.kt_topic_count);
				// Fills the page's count string with paginator.total, the server's total rather
				// than the size of this page.
				String formatedStr = AppUtils.formatString(str, paginator.total);
				countView.setText(formatedStr);
			}
		} else if (holders.size() == 0) {
			countView.setVisibility(View.GONE);
		}
	}
}
