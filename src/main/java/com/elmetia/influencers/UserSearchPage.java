/*
 * Searches users by keyword and lists the results page by page, with a header that shows the
 * total. The keyword starts from the first "page-params" extra and is then kept in step with the
 * title-bar search box by a text watcher. It is also replaced when a suggestion is picked from the
 * menu, or re-sent on the keyboard's search action. loadData sends the request, with this page as
 * the callback, and onResult fills the list, sets the count and reports the load result to the
 * base class. Every started search also records the keyword in the recent-search list.
 */
package com.elmetia.influencers;

import android.annotation.TargetApi;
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

import com.elmetia.adapter.UserItemAdapter;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.draft.ChatTextWatcher;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.SearchRecord;
import com.elmetia.page.BasePage;
import com.elmetia.usersearch.UserSearchApi;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.PhotoMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 人员查找页
 */
@TargetApi(5)
public class UserSearchPage extends BaseListPage implements OnEditorActionListener, ItemActionListener, MenuDialog.OnItemSelectedListener {
	/** 查找字符串 */
	public String							keyword;
	public TextView							countView;

	/**
	 * Holds the title-bar box's Editable. It stays null until the text watcher has fired once, and
	 * onItemSelected writes through it.
	 */
	public Editable							searchInput;
	/**
	 * A one-shot flag: when set, the next text change updates keyword but skips
	 * PageUtils.handleSearchInput, and the flag is then cleared.
	 */
	public boolean							suppressSearch;

	// 分页相关
	public int								pageLimit;
	/**
	 * Taken from the base class's top refresh offset in loadData, and used again in onResult to
	 * place the returned items.
	 */
	public int								pageOffset;

	public UserSearchPage(Context context, Intent intent, HashMap<String, Object> map) {
		super(context, intent, map);

		// Expects the extra to be present and to hold at least one string, because element 0 is
		// read without a check.
		ArrayList<String> rawKeyword = intent.getStringArrayListExtra("page-params");
		this.keyword = rawKeyword.get(0);
		SearchRecord newSearchItem = new SearchRecord();
		newSearchItem.keyword = keyword;
		// Passes 5 for this entry into AppSettings.recentSearchedUsers; the keyboard search action
		// passes 50 instead.
		AppUtils.addToRecentList(newSearchItem, AppSettings.recentSearchedUsers, 5);
	}

	@Override
	public void configurePage(BasePage.PageConfig c) {
		super.configurePage(c);
		c.layoutResId = R.layout.kt_list;
		c.animationStyle = 1;
		c.pageId = "users_search_result";

		c.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		c.titleBarConfig.showBack = true;
		c.titleBarConfig.searchHint = keyword;
		c.titleBarConfig.hasLeftButton = true;
		c.titleBarConfig.searchWatcher = new ChatTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				searchInput = s;

				// 标题栏搜索框
				String rawKeyword = s.toString();
				// An empty box yields "", and loadData then stops at its empty-keyword check
				// without sending a request. Any other text is trimmed, so "  ann " becomes "ann".
				if (!TextUtils.isEmpty(rawKeyword)) {
					keyword = rawKeyword.trim();
				} else {
					keyword = "";
				}
				if (!suppressSearch) {
					PageUtils.handleSearchInput(s, UserSearchPage.this, 1, getTitleBar(), UserSearchPage.this);
				}
				// Cleared on every change, so the suppression covers only the single edit made in
				// onItemSelected.
				suppressSearch = false;
			}
		};
		c.titleBarConfig.searchActionListener = this;
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		listView = (ListView) rootView.findViewById(R.id.kt_list);

		// 搜索结果总数
		View searchCountHeader = LayoutInflater.from(context).inflate(R.layout.kt_search_count, null);
		countView = (TextView) searchCountHeader.findViewById(R.id.kt_count);
		// The count header is added before the pull-refresh binding and the first reload, so it
		// sits above the first results.
		listView.addHeaderView(searchCountHeader);
		PageUtils.attachScrollFocusClear(listView);

		super.bindPullRefresh(listView);
		super.reload();
	}

	@Override
	public void loadData() {
		// With no keyword, the footer is set to state 0 and no request is made, so the list stays
		// as it is.
		if (TextUtils.isEmpty(keyword)) {
			super.updateFooterState(0);
			return;
		}

		// 查询参数，并发起请求
		pageOffset = super.getRefreshOffsetTop();
		pageLimit = super.getPageSize();
		int pageRange = super.getRefreshOffsetBottom();
		// The request is sent with the bottom refresh offset and the page size; the result comes
		// back through onResult.
		UserSearchApi.searchUsers(this.keyword, pageRange, pageLimit, this);
	}

	@Override
	public void onItemAction(AbstractItem renderer, int action, Object param) {
		switch (action) {
		case 1:
			PageUtils.openUser(this, param);
			break;
		}
	}

	/** 创建列表项适配器 */
	@Override
	public AbstractItem createListItem(JsonParsable pm) {
		return new UserItemAdapter(this, (IdentifiableItem) pm);
	}

	@Override
	public void onResult(Request request, boolean success, Object data, Object cookie) {
		// A reply that arrives after the page is destroyed is dropped before it touches any views.
		if (super.isDestroyed()) {
			return;
		}
		super.hideLoading();
		Paginator paginator = null;
		if (success) {
			paginator = (Paginator) data;
			if (paginator != null) {
				countView.setVisibility(View.VISIBLE);
				countView.setText(SdkCore.getCurrentContext().getString(R.string.kt_players) + " " + paginator.total);
				// 处理空页面的情况
				if (isFirstPage(pageOffset) && paginator.getItems().size() == 0) {
					super.setItems(null, pageOffset);
				} else {
					super.setItems(paginator.getItems(), pageOffset);
				}
			}
			super.show();
		} else {
			countView.setVisibility(View.GONE);
			PageUtils.showKTError(cookie);
			super.setItems(null, pageOffset);
			super.hide();
		}
		// Runs on both paths. On failure the paginator is still null and the error flag is true,
		// and pageLimit is passed along with them.
		super.setLoadResult(paginator, !success, pageLimit);
	}

	@Override
	public void onItemSelected(MenuDialog dialog, MenuItem item) {
		PhotoMenuItem menuItem = (PhotoMenuItem) item;

		if (menuItem.getData() != null) {
			PageUtils.openUser(this, menuItem.getData());
		} else {
			// Set before replace, because that edit fires afterTextChanged again and would
			// otherwise start a second search through handleSearchInput.
			suppressSearch = true;
			String text = (String) item.getTitle();
			// Overwrites the first keyword.length() characters of the box with the chosen title.
			searchInput.replace(0, keyword.length(), text);

			keyword = text;
			if (!TextUtils.isEmpty(keyword)) {
				ViewUtils.hideKeyboard(contentView);
				super.showLoading();
				SearchRecord newSearchItem = new SearchRecord();
				newSearchItem.keyword = keyword;
				AppUtils.addToRecentList(newSearchItem, AppSettings.recentSearchedUsers, 5);

				super.stopPull();
				loadData();
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			if (!TextUtils.isEmpty(keyword)) {
				ViewUtils.hideKeyboard(contentView);
				super.showLoading();
				SearchRecord newSearchItem = new SearchRecord();
				newSearchItem.keyword = keyword;
				// The keyboard search action records the keyword with a limit argument of 50.
				AppUtils.addToRecentList(newSearchItem, AppSettings.recentSearchedUsers, 50);

				super.stopPull();
				loadData();
			}
			break;
		}
		// Returning false leaves the action to the default handling as well.
		return false;
	}
}
