/*
 * Shows the draft tasks of the ContentBinder queue that are not active and keeps visible rows
 * current while the list is open. buildItems stores the list view and subscribes to notification
 * 2016. update forwards each matching event to the on-screen DraftListItem for the task's draft
 * id. onDismissed drops the view and unsubscribes.
 */
package com.elmetia.draft;

import android.widget.AbsListView;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostTaskProvider;
import com.elmetia.i.page.PageUtils;
import com.elmetia.draft.item.DraftListItem;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.Logger;
import com.elmetia.util.StateTask;
import com.elmetia.util.TaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DraftListAdapter extends PostTaskProvider implements Observer {
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls build a
	 * single adapter.
	 */
	public static DraftListAdapter	instance;
	/**
	 * Set by buildItems and cleared by onDismissed; update ignores events while it is null.
	 */
	public AbsListView		listView;

	public static synchronized DraftListAdapter getInstance() {
		if(instance == null) {
			instance = new DraftListAdapter();
		}
		return instance;
	}

	@Override
	public TaskManager getQueue() {
		return ContentBinder.getInstance();
	}

	@Override
	public List<AbstractItem> buildItems(AbsListView listView) {
		this.listView = listView;

		List<StateTask> draftTasks = getQueue().getAllTasks();
		List<AbstractItem> items = new ArrayList<AbstractItem>();
		for (StateTask task : draftTasks) {
			if (!task.isActive()) {
				DraftListItem item = new DraftListItem(null, (DraftTask) task);
				items.add(item);
			}
		}
		NotificationCenter.addObserver(this, 2016);
		return items;
	}

	@Override
	public void onDismissed() {
		listView = null;
		NotificationCenter.removeObserverFromAll(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null && (data instanceof Notification)) {
			Notification notification = (Notification) data;
			if (notification.matchesId(2016)) {
				if (listView != null) {
					// The notification's firstObject must be a DraftTask or this cast throws.
					DraftTask task = (DraftTask) notification.firstObject;
					if (!task.isActive()) {
						DraftListItem item = (DraftListItem) PageUtils.findVisibleItem(listView, String.valueOf(task.draft.draftId));
						if (item != null) {
							Logger.debug("", "dbg.update:arg1=" + notification.firstInt + ",obj=" + notification.firstObject);
							// Rows scrolled off screen are not found and get no event; firstInt is
							// passed on as the second argument.
							item.onEvent(1, notification.firstInt, PageUtils.findViewForItem(listView, item));

						}
					}
				}
			}
		}
	}

}
