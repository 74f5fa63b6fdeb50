/*
 * Search screen with two tabs, topics and players, whose search field lives in the title bar. Text
 * typed there is trimmed into keyword and drives a suggestion popup from the current tab page.
 * Choosing a suggestion or pressing the search or enter key calls submitSearch. submitSearch
 * passes keyword, plus the chosen object if any, to the current tab page's onKeywordPicked.
 * suppressWatcher lets the suggestion handler rewrite the field without reopening suggestions.
 */
package com.elmetia.i.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.elmetia.sdk.R;
import com.elmetia.i.page.TabAdapter.TabItem;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.model.UserInfo2;
import com.elmetia.page.BasePage;
import com.elmetia.draft.ChatTextWatcher;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.MenuDialog.OnItemSelectedListener;
import com.elmetia.widget.menu.PhotoMenuItem;
import com.elmetia.influencers.UsersSearchPage;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class SearchPage extends TabPage {

	public String keyword;
    
    /**
     * Set just before the field is rewritten from a suggestion. It is cleared at the end of every
     * afterTextChanged call, so it skips only one pass.
     */
    public boolean suppressWatcher;
    
    public SearchPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        
        // Order here must match the tab ids below and the cases in createPage. Position 0 and id 0
        // are topics; position 1 and id 1 are players.
        pageClasses = new ArrayList<Class>(2);
        pageClasses.add(com.elmetia.topic.create.TopicSearchPage.class);
        pageClasses.add(UsersSearchPage.class);

        tabItems = new ArrayList<TabAdapter.TabItem>(2);
        TabItem item = new TabItem(0, context.getString(R.string.kt_topics), 0);
        tabItems.add(item);
        item = new TabItem(1, context.getString(R.string.kt_players), 0);
        tabItems.add(item);
    }
    
    @Override
    public void onViewCreated(Context context, View contentView) {
    	super.onViewCreated(context, contentView);
    	
    	// The search field is found on the title bar created from titleBarConfig, and it takes
    	// focus as soon as the view exists.
    	EditText etKeyword = (EditText) getTitleBar().findViewById(R.id.kryptanium_simpletitlebar_search);
    	etKeyword.requestFocus();
    }

    @Override
    public BasePage createPage(TabItem item) {
        BasePage page = null;
        // Each child page gets the page source of this search page through its intent. An unknown
        // tab id returns null.
        Intent intent = new Intent();
		intent.putExtra("pageSource", super.getPageSource());
        switch (item.id) {
        case 0:
            page = new com.elmetia.topic.create.TopicSearchPage(context, intent, null);
            break;
        case 1:
            page = new UsersSearchPage(context, intent, null);
            break;
        default:
            break;
        }
        return page;
    }
    
    @Override
    public void configurePage(PageConfig pageConfig) {
    	super.configurePage(pageConfig);
    	
        pageConfig.titleBarConfig = new TitleBarConfig();
        pageConfig.titleBarConfig.showBack = true;
        pageConfig.titleBarConfig.hasLeftButton = true;
        
        pageConfig.titleBarConfig.searchWatcher = new ChatTextWatcher() {
        	
            @Override
            public void afterTextChanged(final Editable s) {
                // keyword is updated on every change, even a suppressed one, so submitSearch
                // always sees the trimmed current text.
                String kw = s.toString();
                keyword = kw.trim();
                if (!suppressWatcher) {
                    if (pageManager != null && pageManager.getCurrentPage() != null) {
                        // The current tab page is cast to this package's TopicSearchPage to open
                        // suggestions anchored on the title bar.
                        TopicSearchPage cp = (TopicSearchPage) pageManager.getCurrentPage();
                        cp.showSuggestions(s, getTitleBar(), new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(MenuDialog menuDialog, MenuItem item) {
                                Object obj = ((PhotoMenuItem) item).getData();
                                suppressWatcher = true;
                                // The menu title is the default replacement text. When the item
                                // carries a UserInfo2, the user's nickname is used instead.
                                String t = (String) item.getTitle();
                                if (obj != null && obj instanceof UserInfo2) {
                                    UserInfo2 user = (UserInfo2) obj;
                                    t = user.nickname;
                                }
                                // Replaces the first keyword.length() characters. The edit
                                // re-enters afterTextChanged, which sees suppressWatcher, skips
                                // suggestions and clears the flag.
                                s.replace(0, keyword.length(), t);
                                keyword = t;
                                submitSearch(obj);
                            }
                        });
                    }
                }
                suppressWatcher = false;
            }
        };
        
        pageConfig.titleBarConfig.searchActionListener = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                case EditorInfo.IME_NULL:// software keyboard "ENTER"
                case EditorInfo.IME_ACTION_SEARCH:// search button hit
                    // Blank input is ignored. Returning false in every case leaves the key event
                    // to the default editor handling.
                    if (TextUtils.isEmpty(v.getText().toString().trim())) {
                        return false;
                    }
                    submitSearch(null);
                    break;
                }
                return false;
            }
        };
    }
    
    public void submitSearch(Object obj) {
    	if (pageManager != null && pageManager.getCurrentPage() != null) {
    		// Closes any open suggestion popup before the current page acts on the keyword. obj is
    		// null for a typed search.
    		PopupMenuHelper.dismissPopup();
    		TopicSearchPage cp = (TopicSearchPage) pageManager.getCurrentPage();
    		cp.onKeywordPicked(keyword, obj);
    	}
    }
}
