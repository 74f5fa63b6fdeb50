/*
 * Abstract source of queued post tasks and their popup list rows, with show and dismiss callbacks.
 */
package com.elmetia.context;

import android.widget.AbsListView;

import com.elmetia.util.TaskManager;

import java.util.List;

public abstract class PostTaskProvider {

	public abstract TaskManager getQueue(); 
	
	public abstract List<AbstractItem> buildItems(AbsListView container);
	
	/** 通知开始展示 */
	public void onShown() {
	}
	/** 通知结束展示 */
	public abstract void onDismissed();
}
