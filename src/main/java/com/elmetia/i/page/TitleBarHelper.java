/*
 * Builds an Android title bar view for a BasePage from a TitleBarConfig, and later switches that
 * bar between title and search mode. Callers fill the config, often through addButton, then call
 * buildTitleBar once. It inflates a fixed layout, fills view stubs for the logo, back button and
 * search field, sets padding, title and buttons, and changes both the config and the page's
 * PageConfig along the way. setSearchMode then swaps the title for the search field by finding
 * views through their ids, including the button id 516.
 */
package com.elmetia.i.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.KTClearableEditText.OnClearListener;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;

public class TitleBarHelper
{
	/**
	 * Mutable description read by buildTitleBar. The build also writes to it: it sets homeMode and
	 * hasLeftButton and may append a search button, so a config reused for a second build keeps
	 * those changes.
	 */
	public static class TitleBarConfig
	{
		public static class TitleBarButton
		{
			public int iconRes;
			/**
			 * A negative value leaves the icon as it is. Zero or more requires the icon's drawable
			 * to be a LevelListDrawable, because buildTitleBar casts it before calling setLevel.
			 */
			public int level = -1;
			public OnClickListener listener;
			/**
			 * Becomes the id of the inflated button view. The value 516 turns the button into the
			 * search toggle; the short addButton overload passes 0.
			 */
			public int viewId;
			public boolean selected;
		}
		
		public ArrayList<TitleBarButton> buttons;
		public OnClickListener titleClickListener;
		public String title;
		public boolean showLogo;
		public boolean homeMode;
		/**
		 * True by default, so the button container stays GONE even when buttons were added, unless
		 * the caller clears this flag.
		 */
		public boolean hideAddButton = true;
		public boolean hasLeftButton;
		public boolean showBack;
		public TextWatcher searchWatcher;
		public OnEditorActionListener searchActionListener;
		public OnClearListener clearListener;
		public OnClickListener searchClickListener;
		public String searchHint;
		
		/**
		 * Creates the list lazily on first use. Buttons are laid out in the order they are added.
		 */
		public void addButton(int iconRes, OnClickListener listener, int viewId, boolean selected)
		{
			if(this.buttons == null){
				this.buttons = new ArrayList<TitleBarConfig.TitleBarButton>();
			}
			
			TitleBarButton button = new TitleBarButton();
			button.iconRes = iconRes;
			button.listener = listener;
			button.viewId = viewId;
			button.selected = selected;
			this.buttons.add(button);
		}
		
		public void addButton(int iconRes, OnClickListener listener)
		{
			addButton(iconRes, listener, 0, false);
		}
		
		public void addButton(TitleBarButton button)
		{
			if(this.buttons == null){
				this.buttons = new ArrayList<TitleBarConfig.TitleBarButton>();
			}
			
			this.buttons.add(button);
		}
	}
	
	/**
	 * Returns null if any argument is null. The context must be an Activity, because it is cast to
	 * get the LayoutInflater.
	 */
	public static View buildTitleBar(final Context context, final BasePage page, final TitleBarConfig config)
	{
		if(context == null
			|| page == null
			|| config == null){
			return null;
		}
		
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		final View titleBar = inflater.inflate(R.layout.kryptanium_simple_titlebar, null);
		
		// Overwrites any caller value with the page's deep-link flag. hasLeftButton is derived
		// only when the caller left it false. This happens before the logo check, so a config with
		// both showLogo and showBack still counts as having a left button, and that suppresses the
		// automatic search button further down.
		config.homeMode = page.mFromDeepLink;
		if(!config.hasLeftButton){
			config.hasLeftButton = config.showBack || config.homeMode;
		}
		
		final ViewStub leftButton = (ViewStub) titleBar.findViewById(R.id.kryptanium_simpletitlebar_left);
		final ViewStub logo = (ViewStub) titleBar.findViewById(R.id.kryptanium_simpletitlebar_logo);
		// The logo takes precedence: when it is shown, no back view is inflated, even in home
		// mode.
		if(config.showLogo){
			logo.setLayoutResource(R.layout.kryptanium_simple_titlebar_logo);
			logo.inflate();
		}
		else{
			// In home mode, the back view hides the page's close button and opens the container
			// with fixed arguments instead of going back.
			if(config.homeMode){
				leftButton.setLayoutResource(R.layout.kryptanium_simple_titlebar_back);
				View leftView = leftButton.inflate();
				leftView.setId(R.id.kryptanium_simpletitlebar_left);
				
				if(page != null){
					page.getPageConfig().hideCloseButton = true;
				}
				leftView.setOnTouchListener(new TouchListener());
				leftView.setOnClickListener(new ThrottledClickListener(){
					@Override
					public void onThrottledClick(View v){
						ActivityStarter.showContainer(1000, "quick_home");
					}
				});
			}
			else if(config.showBack){
				leftButton.setLayoutResource(R.layout.kryptanium_simple_titlebar_back);
				View leftView = leftButton.inflate();
				leftView.setId(R.id.kryptanium_simpletitlebar_left);
				
				leftView.setOnTouchListener(new TouchListener());
				
				leftView.setOnClickListener(new ThrottledClickListener(){
					@Override
					public void onThrottledClick(View v){
						page.loadMessages(context);
					}
				});
				
				if(page != null){
					page.getPageConfig().hideCloseButton = true;
				}
			}
		}
		
		// Reserves 54dp at one edge. In left-to-right layouts the right edge is always padded. In
		// right-to-left layouts the left edge is padded only while the close button is still
		// shown, which is after any back-button branch above.
		if(DeviceUtils.isRtl(context)){
			if(!page.getPageConfig().hideCloseButton){
				titleBar.setPadding(ViewUtils.dpToPx(context, 54.0f), 0, 0, 0);
			}
		}
		else{
			titleBar.setPadding(0, 0, ViewUtils.dpToPx(context, 54.0f), 0);
		}
		
		if(!TextUtils.isEmpty(config.title)){
			TextView titleView = (TextView) titleBar.findViewById(R.id.kryptanium_simpletitlebar_title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(config.title);
		}
		
		if(config.titleClickListener != null){
			View titleClickableView = titleBar.findViewById(R.id.kryptanium_simpletitlebar_title_container);
			titleClickableView.setOnClickListener(config.titleClickListener);
			View indicatorView = titleBar.findViewById(R.id.kryptanium_simpletitlebar_title_indicator);
			indicatorView.setVisibility(View.VISIBLE);
		}
		
		// The search field is inflated if any one of the three search callbacks is set. Input is
		// capped at 128 characters. searchHint is applied with setText, so it is real text and not
		// a hint. The field takes the stub's id so that later lookups by that id find it.
		if(config.searchActionListener != null
			|| config.searchWatcher != null
			|| config.searchClickListener != null)
		{
			ViewStub searchViewStub = (ViewStub) titleBar.findViewById(R.id.kryptanium_simpletitlebar_search);
			searchViewStub.setLayoutResource(R.layout.kryptanium_search);
			
			EditText searchEditText = (EditText)searchViewStub.inflate();
			
			InputFilter[] filter = new InputFilter[1];  
			filter[0] = new InputFilter.LengthFilter(128);  
			searchEditText.setFilters(filter);
			
			searchEditText.setText(config.searchHint);
			searchEditText.setId(R.id.kryptanium_simpletitlebar_search);
			
			searchEditText.addTextChangedListener(config.searchWatcher);
			searchEditText.setOnEditorActionListener(config.searchActionListener);
			searchEditText.setOnClickListener(config.searchClickListener);
		}
		
		// With no left button, a search icon is appended with viewId 0; tapping it replaces the
		// page with a new SearchPage. Because of this, config.buttons is never null below in that
		// case.
		if(!config.hasLeftButton){
			config.addButton(R.drawable.kryptanium_icon_search, new ThrottledClickListener(){
				@Override
				public void onThrottledClick(View v){
					SearchPage searchPage = new SearchPage(context, null, null);
					page.replacePage(context, searchPage);
				}
			});
		}
		
		if(config.buttons != null){
			LinearLayout addButton = (LinearLayout) titleBar.findViewById(R.id.kryptanium_title_addbutton);
			addButton.setVisibility(config.hideAddButton ? View.GONE : View.VISIBLE);
			if(!config.buttons.isEmpty()){
				for(final TitleBarConfig.TitleBarButton buttonConfig : config.buttons){
					LayoutInflater inflater1 = ((Activity)context).getLayoutInflater();
					View buttonView = inflater1.inflate(R.layout.kryptanium_titlebar_button, null);
					
					int iconRes = buttonConfig.iconRes;
					ImageView icon = (ImageView)buttonView.findViewById(R.id.kt_icon);
					icon.setImageResource(iconRes);
					// The selected flag drives both the icon's enabled state and, further down,
					// the button view's selected state.
					icon.setEnabled(buttonConfig.selected);
					if(buttonConfig.level >= 0){
						LevelListDrawable d = (LevelListDrawable)icon.getDrawable();
						d.setLevel(buttonConfig.level);
					}
					
					addButton.addView(buttonView);
					// This listener may be replaced just below when the button is the search
					// toggle.
					if(buttonConfig.listener != null){
						buttonView.setOnClickListener(buttonConfig.listener);
					}
					
					// 516 is the view id of the search button
					if(buttonConfig.viewId == 516){
						// The toggle relies on the search stub having been inflated above. The
						// cast requires that field to be a KTClearableEditText. The field starts
						// hidden; clearing it returns the bar to title mode and then forwards to
						// the caller's clearListener.
						buttonView.setOnClickListener(new ThrottledClickListener(){
							@Override
							public void onThrottledClick(View v){
								setSearchMode(titleBar, true);
							}
						});
						KTClearableEditText clearableEditText = (KTClearableEditText) titleBar.findViewById(R.id.kryptanium_simpletitlebar_search);
						clearableEditText.setVisibility(View.GONE);
						clearableEditText.setOnClearListener(new KTClearableEditText.OnClearListener(){
							@Override
							public void onClear(KTClearableEditText editText){
								setSearchMode(titleBar, false);
								if(config.clearListener != null){
									config.clearListener.onClear(editText);
								}
							}
						});
					}
					
					// The id is assigned here, after the listeners, so setSearchMode can later
					// find the button with findViewById(516).
					buttonView.setId(buttonConfig.viewId);
					buttonView.setSelected(buttonConfig.selected);
				}
			}
		}
		
		return titleBar;
	}
	
	/**
	 * Does nothing if the bar has no search field. Enabling shows the field, hides the 516 button
	 * and the title, then focuses the field and raises the keyboard; disabling reverses the
	 * visibility and hides the keyboard. A missing button or title is skipped.
	 */
	public static void setSearchMode(View titelBar, boolean enable)
	{
		View searchEditText = titelBar.findViewById(R.id.kryptanium_simpletitlebar_search);
		View searchButton = titelBar.findViewById(516);
		View title = titelBar.findViewById(R.id.kryptanium_simpletitlebar_title_container);
		if(searchEditText != null){
			searchEditText.setVisibility(enable ? View.VISIBLE : View.GONE);
			if(searchButton != null){
				searchButton.setVisibility(enable ? View.GONE : View.VISIBLE);
			}
			if(title != null){
				title.setVisibility(enable ? View.GONE : View.VISIBLE);
			}
			if(enable){
				searchEditText.requestFocus();
				ViewUtils.showKeyboard(searchEditText);
			}
			else{
				ViewUtils.hideKeyboard(searchEditText);
			}
		}
	}
}
