/*
 * Search page body listing recent searches and recently viewed items in two sections, each built
 * from the end of its list and capped by a limit. Rows are SearchHotAdapter items whose group type
 * depends on mode. Row actions of group types 1 to 3 call onKeywordPicked, which this class leaves
 * empty for subclasses. Suggestions for typed text come from PageUtils.handleSearchInput.
 */
package com.elmetia.i.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.ListView;

import com.elmetia.sdk.R;
import com.elmetia.adapter.SearchHotAdapter;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.model.SearchRecord;
import com.elmetia.page.BasePage;
import com.elmetia.widget.menu.MenuDialog.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(5)
public class TopicSearchPage extends BasePage implements ItemActionListener {
	public int					mode;// 1 selects the player item types
	public List<SearchRecord>	recentSearches;
	public int					searchLimit;
	public List					recentViewed;
	public int					viewedLimit;

	public TopicSearchPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		
		super.setNavigator(ActivityStarter.getMainNavigator());
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		// Registers the recent-search list view with the base page's list handling.
		pageConfig.listIds = new int[] { R.id.kryptanium_topic_search_listview, };
	}
	
	public void onKeywordPicked(String keyword, Object obj) {
		
	}

	@Override
	public void loadMessages(Context context) {
		super.loadMessages(context);
		showRecentSearches();
		showRecentViewed();
	}

	public void showRecentSearches() {
		View vg = rootView.findViewById(R.id.kt_recent_search_container);
		// A null or empty list hides the whole section.
		if (recentSearches == null || recentSearches.isEmpty()) {
			vg.setVisibility(View.GONE);
			return;
		}
		vg.setVisibility(View.VISIBLE);
		ListView lv = (ListView) rootView.findViewById(R.id.kryptanium_topic_search_listview);
		int size = recentSearches.size();

		ArrayList<AbstractItem> items = new ArrayList<AbstractItem>(size);
		// Recent searches use group type 2, or 3 in mode 1.
		int groupType = 2;
		if (mode == 1) {
			groupType = 3;
		}
		// Walks from the last record backward and stops once the limit is reached. For example, 5
		// records with limit 3 show entries 4, 3 and 2. Because the check follows the add, at
		// least one row appears even with a limit of 0.
		int i = size - 1;
		for (; i >= 0; i--) {
			SearchRecord b = recentSearches.get(i);
			AbstractItem adapter = new SearchHotAdapter(this, b.keyword, groupType);
			items.add(adapter);
			if (items.size() >= searchLimit) {
				break;
			}
		}
		PostListAdapter plAdapter = new PostListAdapter(context, lv, items);
		lv.setAdapter(plAdapter);
		plAdapter.notifyDataSetChanged();
	}

	public void showRecentViewed() {
		View vg = rootView.findViewById(R.id.kt_recent_viewed_container);
		if (recentViewed == null || recentViewed.isEmpty()) {
			vg.setVisibility(View.GONE);
			return;
		}
		vg.setVisibility(View.VISIBLE);
		ListView lv = (ListView) rootView.findViewById(R.id.kt_recent_viewed);

		int size = recentViewed.size();
		ArrayList<AbstractItem> items = new ArrayList<AbstractItem>(size);
		// Recently viewed items use group type 4, or 5 in mode 1; onItemAction does not handle
		// these types here.
		int groupType = 4;
		if (mode == 1) {
			groupType = 5;
		}
		int i = size - 1;
		for (; i >= 0; i--) {
			Object b = recentViewed.get(i);
			AbstractItem adapter = new SearchHotAdapter(this, b, groupType);
			items.add(adapter);
			if (items.size() >= viewedLimit) {
				break;
			}
		}
		PostListAdapter plAdapter = new PostListAdapter(context, lv, items);
		lv.setAdapter(plAdapter);
		plAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemAction(AbstractItem item, int groupType, Object obj) {
		switch (groupType) {
		case 1:
		case 2:
		case 3:
			// For these group types obj's string form is taken as the keyword, with no extra
			// object.
			onKeywordPicked(obj.toString(), null);
			break;
		}
	}
	
	public void showSuggestions(Editable str, View anchor, OnItemSelectedListener listener) {
	    PageUtils.handleSearchInput(str, this, mode, anchor, listener);
	}
	
}
