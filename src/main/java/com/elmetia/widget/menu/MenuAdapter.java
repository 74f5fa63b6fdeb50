/*
 * Adapts the visible entries of config.menu into rows for a MenuDialog. A position counts visible
 * entries only, so getCount and getItem must see the same visibility. A row is built by the
 * style's view factory if one is set, otherwise from a layout with optional title, icon and check
 * views. A tap on an enabled row calls dialog.onItemSelected.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.sdk.R;

/** The rows of a MenuDialog: one per visible entry; a tap selects it and closes the dialog. */
public class MenuAdapter extends BaseAdapter {
	final Context context;
	final ImageMenu config;
	final MenuDialog dialog;

	public MenuAdapter(Context context, ImageMenu config, MenuDialog dialog) {
		this.context = context;
		this.config = config;
		this.dialog = dialog;
	}

	@Override
	public int getCount() {
		// With no menu there are no rows.
		if (config.menu == null) return 0;
		int count = 0;
		for (int i = 0; i < config.menu.size(); i++) {
			if (config.menu.getItem(i).isVisible()) count++;
		}
		return count;
	}

	@Override
	public MenuItem getItem(int position) {
		// Skips hidden entries. With A visible, B hidden and C visible, position 1 is C.
		int remaining = position;
		for (int i = 0; i < config.menu.size(); i++) {
			MenuItem item = config.menu.getItem(i);
			if (item.isVisible() && remaining-- == 0) return item;
		}
		// Thrown when position is past the visible entries, for example after an entry is hidden
		// without a refresh.
		throw new IndexOutOfBoundsException("position " + position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MenuItem item = getItem(position);
		ImageMenu.Style style = config.itemStyle;
		View v;
		if (style != null && style.viewFactory != null) {
			v = style.viewFactory.getView(item, convertView);
		} else {
			v = convertView != null ? convertView : LayoutInflater.from(context).inflate(
					style != null && style.layoutId != 0 ? style.layoutId : R.layout.kryptanium_menuitem, parent, false);
			TextView title = (TextView) v.findViewById(style != null && style.titleId != 0 ? style.titleId : R.id.kryptanium_menuitem_title);
			// Each view is optional and is looked up by the style's id or the default id. A row
			// without one simply skips it.
			if (title != null) title.setText(item.getTitle());
			ImageView icon = (ImageView) v.findViewById(style != null && style.iconId != 0 ? style.iconId : R.id.kryptanium_menuitem_icon);
			if (icon != null) {
				if (config.imageBinder != null) {
					config.imageBinder.bindImage(icon, item);
				} else {
					icon.setImageDrawable(item.getIcon() != null ? item.getIcon() : config.headerIcon);
				}
				// With a binder the icon stays visible even when empty, since the binder may set
				// its image later.
				icon.setVisibility(icon.getDrawable() != null || config.imageBinder != null ? View.VISIBLE : View.GONE);
				if (config.itemSize > 0) icon.setLayoutParams(new LinearLayout.LayoutParams(config.itemSize, config.itemSize));
			}
			ImageView check = (ImageView) v.findViewById(style != null && style.checkId != 0 ? style.checkId : R.id.kryptanium_menuitem_check);
			if (check != null) {
				boolean checked = item.getItemId() == config.checkedItemId;
				check.setImageDrawable(checked ? config.checkedIcon : null);
				// INVISIBLE keeps the check's space, so titles in checked and unchecked rows line
				// up.
				check.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
			}
			if (style != null && style.itemHeight > 0) {
				// AbsListView params fix the row's height inside the list.
				v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, style.itemHeight));
			}
		}
		v.setEnabled(item.isEnabled());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Enabled is read again at tap time, so an entry disabled after binding does
				// nothing.
				if (item.isEnabled()) dialog.onItemSelected(item, false);
			}
		});
		return v;
	}
}
