/*
 * A plain list implementation of Menu that keeps entries in the order they are added, whatever
 * their order argument. add creates PhotoMenuItems, and addItem takes any MenuItem. Group
 * operations apply to every entry with the group id. Submenus throw an exception, and the shortcut
 * and action methods do nothing.
 */
package com.elmetia.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Iterator;

/** The entries of one of the SDK's menus, in order (filled by code or by a MenuInflater). */
public class ActionMenuBuilder implements Menu {
	final Context context;
	final ArrayList<MenuItem> items = new ArrayList<MenuItem>();

	public ActionMenuBuilder(Context context) {
		this.context = context;
	}

	public void addItem(MenuItem item) {
		items.add(item);
	}

	/**
	 * Group, id and order default to 0, so such entries share id 0 and findItem returns the first.
	 */
	@Override public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }
	@Override public MenuItem add(int titleRes) { return add(0, 0, 0, context.getString(titleRes)); }
	@Override public MenuItem add(int groupId, int itemId, int order, int titleRes) { return add(groupId, itemId, order, context.getString(titleRes)); }

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		MenuItem item = new PhotoMenuItem(context, groupId, itemId, order, title);
		items.add(item);
		return item;
	}

	/**
	 * Submenus are not supported. Every addSubMenu variant throws UnsupportedOperationException.
	 */
	@Override public SubMenu addSubMenu(CharSequence title) { throw new UnsupportedOperationException("sub menus"); }
	@Override public SubMenu addSubMenu(int titleRes) { throw new UnsupportedOperationException("sub menus"); }
	@Override public SubMenu addSubMenu(int g, int i, int o, CharSequence t) { throw new UnsupportedOperationException("sub menus"); }
	@Override public SubMenu addSubMenu(int g, int i, int o, int t) { throw new UnsupportedOperationException("sub menus"); }
	/**
	 * Adds no entries, and returns 0 as the number added.
	 */
	@Override public int addIntentOptions(int g, int i, int o, ComponentName c, Intent[] s, Intent in, int f, MenuItem[] out) { return 0; }

	@Override
	public void removeItem(int id) {
		// The iterator's remove avoids ConcurrentModificationException. Every entry with the id
		// goes, not just the first.
		for (Iterator<MenuItem> it = items.iterator(); it.hasNext();) if (it.next().getItemId() == id) it.remove();
	}

	@Override
	public void removeGroup(int groupId) {
		for (Iterator<MenuItem> it = items.iterator(); it.hasNext();) if (it.next().getGroupId() == groupId) it.remove();
	}

	@Override public void clear() { items.clear(); }

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		// exclusive is ignored. Only each entry's checkable flag changes.
		for (MenuItem m : items) if (m.getGroupId() == group) m.setCheckable(checkable);
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (MenuItem m : items) if (m.getGroupId() == group) m.setVisible(visible);
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (MenuItem m : items) if (m.getGroupId() == group) m.setEnabled(enabled);
	}

	@Override
	public boolean hasVisibleItems() {
		for (MenuItem m : items) if (m.isVisible()) return true;
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		// Returns the first entry with the id, in insertion order, or null if there is none.
		for (MenuItem m : items) if (m.getItemId() == id) return m;
		return null;
	}

	@Override public int size() { return items.size(); }
	/**
	 * Backed by ArrayList, so an index out of range throws.
	 */
	@Override public MenuItem getItem(int index) { return items.get(index); }
	@Override public void close() { }
	@Override public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }
	@Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }
	@Override public boolean performIdentifierAction(int id, int flags) { return false; }
	@Override public void setQwertyMode(boolean isQwerty) { }
}
