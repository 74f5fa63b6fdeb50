/*
 * A MenuItem that stores its values in plain fields and returns itself from setters so calls can
 * chain. Beyond MenuItem, it carries an image reference and free data for the menus' rows. It has
 * no submenus, shortcuts, action provider or expandable action view, and those methods return
 * fixed values.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/** An entry of the SDK's menus: id, title, icon, and an image (path, url or resource) with its data. */
public class PhotoMenuItem implements MenuItem {
	final Context context;
	int id, groupId, order;
	CharSequence title, titleCondensed;
	Drawable icon;
	/**
	 * A file path, a url or a resource id. Its type is not checked here.
	 */
	Object imagePath;
	Object data;
	Intent intent;
	/**
	 * Entries start visible and enabled, so the adapter lists them at once.
	 */
	boolean checkable, checked, visible = true, enabled = true;
	View actionView;
	OnMenuItemClickListener clickListener;

	/**
	 * Leaves id, group and order at 0, which is why setItemId exists.
	 */
	public PhotoMenuItem(Context context) {
		this.context = context;
	}

	/**
	 * Package-private: ActionMenuBuilder.add creates entries through it.
	 */
	PhotoMenuItem(Context context, int groupId, int id, int order, CharSequence title) {
		this(context);
		this.groupId = groupId;
		this.id = id;
		this.order = order;
		this.title = title;
	}

	public void setItemId(int id) {
		this.id = id;
	}

	/** The image shown for the entry: a file path, a url or a drawable resource id. */
	public void setImagePath(Object image) {
		imagePath = image;
	}

	public Object getImagePath() {
		return imagePath;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	@Override public int getItemId() { return id; }
	@Override public int getGroupId() { return groupId; }
	@Override public int getOrder() { return order; }
	@Override public MenuItem setTitle(CharSequence t) { title = t; return this; }
	@Override public MenuItem setTitle(int res) { title = context.getString(res); return this; }
	@Override public CharSequence getTitle() { return title; }
	@Override public MenuItem setTitleCondensed(CharSequence t) { titleCondensed = t; return this; }
	/**
	 * Falls back to the full title when no condensed title is set.
	 */
	@Override public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }
	@Override public MenuItem setIcon(Drawable d) { icon = d; return this; }
	/**
	 * A resource of 0 clears the icon.
	 */
	@Override public MenuItem setIcon(int res) { icon = res == 0 ? null : context.getResources().getDrawable(res); return this; }
	@Override public Drawable getIcon() { return icon; }
	@Override public MenuItem setIntent(Intent i) { intent = i; return this; }
	@Override public Intent getIntent() { return intent; }
	/**
	 * Shortcuts are not stored. The getters always return 0.
	 */
	@Override public MenuItem setShortcut(char n, char a) { return this; }
	@Override public MenuItem setNumericShortcut(char n) { return this; }
	@Override public char getNumericShortcut() { return 0; }
	@Override public MenuItem setAlphabeticShortcut(char a) { return this; }
	@Override public char getAlphabeticShortcut() { return 0; }
	@Override public MenuItem setCheckable(boolean c) { checkable = c; return this; }
	@Override public boolean isCheckable() { return checkable; }
	@Override public MenuItem setChecked(boolean c) { checked = c; return this; }
	@Override public boolean isChecked() { return checked; }
	@Override public MenuItem setVisible(boolean v) { visible = v; return this; }
	@Override public boolean isVisible() { return visible; }
	@Override public MenuItem setEnabled(boolean e) { enabled = e; return this; }
	@Override public boolean isEnabled() { return enabled; }
	/**
	 * Always false and null, in line with ActionMenuBuilder refusing submenus.
	 */
	@Override public boolean hasSubMenu() { return false; }
	@Override public SubMenu getSubMenu() { return null; }
	@Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener l) { clickListener = l; return this; }
	@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
	@Override public void setShowAsAction(int a) { }
	@Override public MenuItem setShowAsActionFlags(int a) { return this; }
	@Override public MenuItem setActionView(View v) { actionView = v; return this; }
	@Override public MenuItem setActionView(int res) { return this; }
	@Override public View getActionView() { return actionView; }
	@Override public MenuItem setActionProvider(ActionProvider p) { return this; }
	@Override public ActionProvider getActionProvider() { return null; }
	/**
	 * The action view can be set and read but never expands. These methods return false.
	 */
	@Override public boolean expandActionView() { return false; }
	@Override public boolean collapseActionView() { return false; }
	@Override public boolean isActionViewExpanded() { return false; }
	@Override public MenuItem setOnActionExpandListener(OnActionExpandListener l) { return this; }
}
