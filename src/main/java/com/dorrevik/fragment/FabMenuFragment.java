/*
 * Fills a floating button menu over the inherited web view from a list of menu items passed in the
 * fragment arguments under "_fab_menu". Items are sorted by pos, and each becomes a button with
 * its title and an icon fetched from its URL. A click optionally checks the item's login status
 * with the host SdkActivity, then collapses and hides the menu and opens the item's URL through
 * JsMapping. The menu is made visible only after buttons are built, and it is hidden when the
 * arguments or items are missing.
 */
package com.dorrevik.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.data.to.DrogueMenuTo;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.widget.fab.FloatingActionButton;
import com.dorrevik.widget.fab.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 自定义的fab菜单的WebView界面
 */
public class FabMenuFragment extends CommonWebviewFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent's layout must contain notify_view and fab_menu, since both are looked up by
		// id and used without null checks.
		View view = super.onCreateView(inflater, container, savedInstanceState);

        /** 隐藏这个视图 */
        View notifyView = view.findViewById(ResourceIds.IdRes.notify_view);
        notifyView.setVisibility(View.GONE);

		//添加fab menu
		FloatingActionsMenu floatingMenu = (FloatingActionsMenu)view.findViewById(ResourceIds.IdRes.fab_menu);
		// Starts true and is cleared on missing arguments or an empty list; the visibility step at
		// the end reads it, except after the early return below.
		boolean hasData = true;
		Bundle data = getArguments();
		if(data!=null){
			ArrayList<DrogueMenuTo> fabMenu = data.getParcelableArrayList("_fab_menu");
			if(fabMenu==null||fabMenu.isEmpty()){
				hasData = false;
			} else if(floatingMenu.a()>1) {
				// When the menu's a() result exceeds 1, the view is returned without adding
				// buttons or changing the menu's visibility.
				return view;
			} else {
				// Sorts ascending by pos, so buttons are added in that order; for pos 3 against
				// pos 1 the comparator gives 2, which places pos 1 first.
				Collections.sort(fabMenu, new Comparator<DrogueMenuTo>() {
					@Override
					public int compare(DrogueMenuTo lhs, DrogueMenuTo rhs) {
						return lhs.getPos() - rhs.getPos();
					}
				});
				
				// One Volley loader from the shared helper serves every icon request in the loop.
				com.android.volley.toolbox.ImageLoader imageLoader = ImageLoader.getLoader(context);
						
				for (DrogueMenuTo menuItem : fabMenu) {	
					final FloatingActionButton floatingActionButton = new FloatingActionButton(context);			
					floatingActionButton.a(menuItem.getTitle());
					floatingActionButton.b(1);
					// The bundled icon is set first so a button still has an image when the URL is
					// empty or the download fails, since onErrorResponse does nothing.
					floatingActionButton.a(ResourceIds.DrawableRes.fab_default_icon);
					//获取远程的图标
					if (!TextUtils.isEmpty(menuItem.getIconUrl())) {
						imageLoader.get(menuItem.getIconUrl(), new ImageListener() {
							@Override
							public void onResponse(ImageContainer response, boolean isImmediate) {
								// Volley can answer at once with no bitmap before the real load
								// finishes, so only a non-null bitmap replaces the default icon.
								if (response.getBitmap() != null) {
									floatingActionButton.setImageBitmap(response.getBitmap());
								}
							}
							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
					}
					//设置点击事件
					floatingActionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 如果loginStatus
							if (!TextUtils.isEmpty(menuItem
									.getLoginStatus())){
								// The stored text must match a LoginStatus constant name exactly,
								// or Enum.valueOf throws IllegalArgumentException; the host must
								// also be an SdkActivity for the cast to succeed.
								DrogueMenuTo.LoginStatus loginStatus = Enum
										.valueOf(
												DrogueMenuTo.LoginStatus.class,
												menuItem.getLoginStatus());
								SdkActivity activity = (SdkActivity) getActivity();
								// A failed check leaves the menu open and skips navigation.
								if (!activity.checkLoginStatus(loginStatus)) {
									return;
								}
							}
							
							// 收起、隐藏floatingMenu
							floatingMenu.collapse();
							floatingMenu.setVisibility(View.GONE);
							
							// 展示界面
							JsMapping jsMapping = new JsMapping(webview,
									FabMenuFragment.this);
							jsMapping.toDzxjPage(menuItem.getUrl(),
									menuItem.getNeedLogin(), 0, 0);
						}
					});
										
					floatingMenu.a(floatingActionButton);
				}
			}
			
		} else {
			hasData = false;
		}
		if(hasData){
			floatingMenu.setVisibility(View.VISIBLE);
		} else {
			floatingMenu.setVisibility(View.GONE);
		}
		return view;
	}
	
	/**
	 * Repeats the onCreateView steps on a given view, but sets visibility directly at each exit
	 * instead of through a flag: hidden for no arguments or an empty list, untouched when a()
	 * exceeds 1, and visible after the buttons are added.
	 */
	private void setupFabMenu(View view){
		//添加fab menu
		FloatingActionsMenu floatingMenu = (FloatingActionsMenu)view.findViewById(ResourceIds.IdRes.fab_menu);
		Bundle data = getArguments();
		if(data==null){
			floatingMenu.setVisibility(View.GONE);
		} else {
			ArrayList<DrogueMenuTo> fabMenu = data.getParcelableArrayList("_fab_menu");
			if(fabMenu==null||fabMenu.isEmpty()){
				floatingMenu.setVisibility(View.GONE);
				return;
			} else if(floatingMenu.a()>1) {
				return;
			}
			Collections.sort(fabMenu, new Comparator<DrogueMenuTo>() {
				@Override
				public int compare(DrogueMenuTo lhs, DrogueMenuTo rhs) {
					return lhs.getPos() - rhs.getPos();
				}
			});
			
			com.android.volley.toolbox.ImageLoader imageLoader = ImageLoader.getLoader(context);
					
			for (DrogueMenuTo menuItem : fabMenu) {	
				final FloatingActionButton floatingActionButton = new FloatingActionButton(context);			
				floatingActionButton.a(menuItem.getTitle());
				floatingActionButton.b(1);
				floatingActionButton.a(ResourceIds.DrawableRes.fab_default_icon);
				//获取远程的图标
				if (!TextUtils.isEmpty(menuItem.getIconUrl())) {
					imageLoader.get(menuItem.getIconUrl(), new ImageListener() {
						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {
							if (response.getBitmap() != null) {
								floatingActionButton.setImageBitmap(response.getBitmap());
							}
						}
						@Override
						public void onErrorResponse(VolleyError error) {
	
						}
					});
				}
				//设置点击事件
				floatingActionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 如果loginStatus
						if (!TextUtils.isEmpty(menuItem
								.getLoginStatus())){
							DrogueMenuTo.LoginStatus loginStatus = Enum
									.valueOf(
											DrogueMenuTo.LoginStatus.class,
											menuItem.getLoginStatus());
							SdkActivity activity = (SdkActivity) getActivity();
							if (!activity.checkLoginStatus(loginStatus)) {
								return;
							}
						}
						
						// 收起、隐藏floatingMenu
						floatingMenu.collapse();
						floatingMenu.setVisibility(View.GONE);
						
						// 展示界面
						JsMapping jsMapping = new JsMapping(webview,
								FabMenuFragment.this);
						jsMapping.toDzxjPage(menuItem.getUrl(),
								menuItem.getNeedLogin(), 0, 0);
					}
				});
									
				floatingMenu.a(floatingActionButton);
			}
			floatingMenu.setVisibility(View.VISIBLE);
			
		}
	}

}
