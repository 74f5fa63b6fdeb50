/*
 * Shows an ImageMenu as a popup over an inflated layout with an optional title, an optional cancel
 * button and a ListView or GridView of items. create inflates menu.layoutId and returns null for a
 * null menu. The constructor fills the title and cancel text, fixes the list height from the item
 * count, installs a MenuAdapter and dismisses on the menu, search or back key. onItemSelected
 * dismisses the popup and, unless it is a cancel, passes the item to the listener.
 */
package com.elmetia.widget.menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.sdk.R;
import com.elmetia.widget.TouchListener;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MenuDialog extends PopupWindow {
	public interface OnItemSelectedListener{
		void onItemSelected(MenuDialog dialog, MenuItem selItem);
	}
	
	public MenuDialog(Context context, View menuView, ImageMenu menu, int width, int height, OnItemSelectedListener listener){
		super(menuView, width, height, menu.focusable);
		this.listener = listener;
		super.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
		super.setOutsideTouchable(menu.outsideTouchable);

		int titleId = menu.titleId;
		// An id of 0 in the menu means unset, so the built-in layout id is used; the cancel and
		// list ids below follow the same rule.
		if(titleId==0){
			titleId = R.id.kryptanium_menu_dialog_title;
		}
		
		if(menu.title!=null && titleId!=0){
			((TextView) menuView.findViewById(titleId)).setText(menu.title);
		}
		
		int cancelId = menu.cancelId;
		if(cancelId==0){
			cancelId = R.id.kryptanium_menu_dialog_cancel;
		}
		
		if(menu.cancelText!=null && cancelId!=0){
			TextView cancel = (TextView) menuView.findViewById(cancelId);
			cancel.setText(menu.cancelText);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Passing isCancel true dismisses the popup without calling the listener.
					onItemSelected(null,true);
				}
			});
			cancel.setOnTouchListener(new TouchListener());
		}
		MenuAdapter itemMenuAdapter = new MenuAdapter(context, menu, this);
		int listViewId = menu.listId;
		if(listViewId==0){
			listViewId = R.id.kryptanium_menu_dialog_item_list;
		}
		AbsListView listView = (AbsListView)menuView.findViewById(listViewId);
		
		// With no items the list keeps the height its layout gives it.
		if(menu.menu.size()!=0){
			//Fix the height of listView
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			if(params==null){
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			Resources resource = context.getResources();
			int resizeHeight = menu.itemStyle.itemHeight;
			if(resizeHeight==0){
				resizeHeight = resource.getDimensionPixelSize(R.dimen.kryptanium_dialog_listview_item_height);
			}
			// A grid puts numColumns items on each row.
			int columns = listView instanceof GridView ? menu.numColumns : 1;
			// Ceiling division gives the row count: 7 items in 3 columns make (7+3-1)/3 = 3 rows,
			// while a ListView uses one column, so rows equal items.
			int count = (menu.menu.size() + columns - 1) / columns;
			if(menu.title!=null){
				// A title adds one item-height row to the estimate.
				count = count + 1;
			}
			// Rows times item height plus top and bottom padding, e.g. 4 rows of 48px with 8px
			// padding give 192+16 = 208px, then clamped to maxRect's height when one is set.
			params.height = resizeHeight * count + resource.getDimensionPixelSize(R.dimen.kt_menu_padding) * 2;
			if(menu.maxRect!=null){
				params.height = Math.min(params.height, menu.maxRect.height());
			}
			
			listView.setLayoutParams(params);
		}
		if(listView instanceof ListView){
			((ListView) listView).setAdapter(itemMenuAdapter);
		}else if(listView instanceof GridView){
			((GridView) listView).setAdapter(itemMenuAdapter);
		}
		listView.setFocusable(true);
		
		if(listView instanceof GridView){
			((GridView) listView).setNumColumns(menu.numColumns);
		}
		listView.setSelection(menu.selection);

		menuView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keycode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keycode) {
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
					case KeyEvent.KEYCODE_BACK:
						dismiss();
						break;
					default:break;
					}
				}
				// Returning false leaves the key unconsumed, so other handlers still see it after
				// the dismiss.
				return false;
			}
		});
	}
	
	/**
	 * Swaps in an adapter for a new menu on the existing content view; the list height set in the
	 * constructor is not recalculated.
	 */
	public void updateAdapter(Context context, ImageMenu menu){
		MenuAdapter itemMenuAdapter = new MenuAdapter(context, menu, this);
		View menuView = super.getContentView();
		int listViewId = menu.listId;
		if(listViewId==0){
			listViewId = R.id.kryptanium_menu_dialog_item_list;
		}
		AbsListView listView = (AbsListView)menuView.findViewById(listViewId);
		if(listView instanceof ListView){
			((ListView) listView).setAdapter(itemMenuAdapter);
		}else if(listView instanceof GridView){
			((GridView) listView).setAdapter(itemMenuAdapter);
		}
	}
		
	public static MenuDialog create(Context context, ImageMenu menu, int width, int height, OnItemSelectedListener listener){
		MenuDialog dialog = null;
		if(menu!=null){
			View menuView = LayoutInflater.from(context).inflate(menu.layoutId, null);
			dialog = new MenuDialog(context, menuView, menu, width, height, listener);
		}
		return dialog;
	}
	
	void onItemSelected(MenuItem item, boolean isCancel){
		// Clearing the dismiss listener first keeps any listener a caller set from firing for a
		// selection or cancel.
		setOnDismissListener(null);
		dismiss();
		if(listener!=null && isCancel==false){
			listener.onItemSelected(this, item);
		}
	}
	
	public OnItemSelectedListener listener;
}
