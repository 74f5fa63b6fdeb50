/*
 * Topic search landing page built on a shared search base page. The constructor feeds the base
 * page the recent-search and recent-viewed lists from AppSettings with their limits. When the view
 * is created it loads hot keywords and lists them, hiding that section when none arrive. A picked
 * keyword opens TopicSearchPage2, and item action 4 opens TopicReplyPage for the chosen feed
 * item's topic.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.SearchHotAdapter;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.model.FeedItem;
import com.elmetia.model.HotKeyword;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.TopicInfo;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class TopicSearchPage extends com.elmetia.i.page.TopicSearchPage implements ItemActionListener {
    ListView searchListView;
    PostListAdapter searchAdapter;
    public TextView hotTextView;
    public ListView hotGridView;
    public ArrayList<AbstractItem> topicItems;

    public TopicSearchPage(Context context, Intent intent, HashMap<String, Object> extras)
    {
        super(context, intent, extras);
        // These base-page settings are filled before onViewCreated: the recent lists from
        // AppSettings, viewedLimit 15, searchLimit 5 and mode 0.
        recentSearches = AppSettings.recentSearchedTopics;
        recentViewed = AppSettings.recentViewedTopics;
        viewedLimit = 15;
        searchLimit = 5;
        mode = 0;
    }

    @Override
    public void configurePage(PageConfig config)
    {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_search_layout;
        config.pageId = "topic_search";
    }

    @Override
    public void onViewCreated(Context context, View view)
    {
        super.onViewCreated(context, view);

        hotTextView = (TextView)view.findViewById(R.id.kryptanium_search_hot);
        hotGridView = (ListView)view.findViewById(R.id.kryptanium_search_hot_gridview);
        searchListView = (ListView) contentView.findViewById(R.id.kryptanium_topic_search_listview);
        // The search adapter starts with no items.
        searchAdapter = new PostListAdapter(context, searchListView, null);
        searchListView.setAdapter(searchAdapter);
        // Loading stays visible until the hot-keyword reply arrives; its callback hides it and
        // shows the page.
        showLoading();
        loadHotKeywords();
    }

    @Override
    public void onKeywordPicked(String keyword, Object tag) {
        // The keyword becomes the first "page-params" entry for TopicSearchPage2; tag is not used.
        final Intent intent = new Intent();
        final ArrayList<String> params = new ArrayList<String>();
        params.add(keyword);
        intent.putExtra("page-params", params);
        TopicSearchPage2 topicSearchPage2 = new TopicSearchPage2(SdkCore.getCurrentContext(), intent, null);
        super.openPage(SdkCore.getCurrentContext(), topicSearchPage2);
    }

    public void loadHotKeywords() {
        super.addRequestTag(TopicApi.listHotKeywords(5, new RequestListenerAdapter(){
            @Override
            public void onResult(Request request, boolean success, Object resultObject, Object userObject) {
                // The page is shown whether or not the request succeeds. On failure,
                // showHotKeywords(null) hides the hot section.
                hideLoading();
                show();
                if(success){
                    final Paginator paginator = (Paginator) resultObject;
                    // On success the paginator's items go to showHotKeywords, which casts each one
                    // to HotKeyword.
                    final ArrayList<JsonParsable> topics = paginator.getItems();
                    showHotKeywords(topics);
                }else{
                    showHotKeywords((ArrayList<JsonParsable>)null);
                }
            }
        }));
    }

    @Override
    public void initialize(Context context)
    {
        // Drops the hot list and detaches its adapter before base initialization; hotGridView
        // stays null until onViewCreated finds it again.
        topicItems = null;
        if(hotGridView != null){
            hotGridView.setAdapter(null);
            hotGridView = null;
        }
        super.initialize(context);
    }

    @Override
    public void onItemAction(AbstractItem item, int action, Object data)
    {
        // The base page handles the action first; this class adds handling only for action 4.
        super.onItemAction(item, action, data);
        switch (action)
        {
            case 4:{
                HashMap<String, Object> extras = new HashMap<String, Object>();

                TopicInfo topicInfo = new TopicInfo();
                // data must be a FeedItem whose id parses as a long; anything else throws from the
                // cast or from Long.parseLong.
                topicInfo.topicId = Long.parseLong(((FeedItem)data).id);

                // The reply page gets a TopicInfo that holds only topicId, under the "mode" key,
                // and is pushed without animation.
                extras.put("mode", topicInfo);
                super.pushWithoutAnimation(new TopicReplyPage(context, null, extras));
            }
            break;

            default:
                break;
        }

    }

    public void showHotKeywords(ArrayList<JsonParsable> topics) {
        // Null or empty input hides both the hot label and the hot list; otherwise each
        // HotKeyword's keyword becomes a SearchHotAdapter row with 1 as its third argument, so
        // three keywords give three rows.
        if (topics != null && !topics.isEmpty()) {
            ArrayList<AbstractItem> _items = null;
            int max = 0;
            if (topics != null) {
                max = topics.size();
            }

            if (max > 0) {
                _items = new ArrayList<AbstractItem>();
                for (int i = 0; i < max; i++) {

                    String keyword = ((HotKeyword)topics.get(i)).keyword;
                    SearchHotAdapter topicItem = new SearchHotAdapter(this, keyword, 1);
                    _items.add(topicItem);
                }
            }
            PostListAdapter adapter = new PostListAdapter(context, hotGridView, _items);
            hotGridView.setAdapter(adapter);
        }else{
            hotTextView.setVisibility(View.GONE);
            hotGridView.setVisibility(View.GONE);
        }
    }
}
