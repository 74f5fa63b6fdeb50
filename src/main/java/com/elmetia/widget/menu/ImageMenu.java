/*
 * A holder of public settings for a MenuDialog. MenuAdapter reads menu, itemStyle, imageBinder,
 * headerIcon, itemSize, checkedItemId and checkedIcon when it builds each row.
 */
package com.elmetia.widget.menu;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

/** How a MenuDialog shows its menu: its layout and views, the rows' look, the checked entry. */
public class ImageMenu {

	/** Puts an entry's image into its row. */
	public interface ImageBinder {
		/**
		 * Called for every bound row that has an icon view, in place of the entry's own icon.
		 */
		void bindImage(ImageView view, MenuItem item);
	}

	/** The look of one row. */
	public static class Style {
		/** Makes a row's view (convertView is a row to reuse, or null). */
		public interface ViewFactory {
			View getView(MenuItem item, View convertView);
		}

		/**
		 * An id of 0 makes the adapter fall back to the default row layout or view id. An
		 * itemHeight of 0 keeps the layout's height.
		 */
		public int layoutId, titleId, iconId, checkId, itemHeight;
		/**
		 * When set, it builds the whole row, and the adapter adds only the enabled state and the
		 * click.
		 */
		public ViewFactory viewFactory;
	}

	public int layoutId, itemsContainerId, listId, titleId, titleViewId, cancelId;
	public String title, cancelText;
	public Menu menu;
	/**
	 * Compared with each entry's item id. -1 marks no entry unless an entry has that id.
	 */
	public int checkedItemId = -1;
	public Drawable checkedIcon;
	public boolean showTitle = true;
	public boolean focusable = true, outsideTouchable = true;
	public int numColumns = 1;
	public int selection;
	public Rect maxRect, bounds;
	/** Side of an entry's image in px (0: no image). */
	public int itemSize;
	public ImageBinder imageBinder;
	public int minIconSpace;
	/**
	 * The adapter uses it as the icon for entries that have none.
	 */
	public Drawable headerIcon;
	public Style itemStyle = new Style();
}
