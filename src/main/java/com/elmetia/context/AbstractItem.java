/*
 * Holds one row of a list adapter and builds or reuses its view. createViewAndBind keeps a
 * recycled view whose tag passes isValidTag; otherwise it inflates layoutRes and stores a tag from
 * createTag, or calls createItemView when no layout is set, then hands the tag to onBound.
 * Subclasses override the empty hooks (createTag, createItemView, onBound, getChildLifecycles,
 * getViewType) to supply views and data. pause and destroy act on the child image loaders and then
 * on the item's own loader, and destroy also drops the adapter and listener.
 */
package com.elmetia.context;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.DeviceUtils;
import com.elmetia.widget.KTGridView;

import java.util.Observer;

public abstract class AbstractItem {

	public PostListAdapter adapter;
	public int position;
	public Object model;
	public ItemActionListener listener;
	public int layoutRes;
	public ImageLoader lifecycle;
	public ImageLoader backupLifecycle;

	public boolean bound;

	/**
	 * Always binds, passing fromResume through to onBound as its second argument.
	 */
	public View createView(View view, boolean fromResume) {
		return createViewAndBind(view, fromResume, true);
	}

	public View createViewAndBind(View view , boolean fromResume , boolean bind){
		Object tag = null;
		// Reuse path: a recycled view keeps its old tag and no inflation happens; a view with no
		// tag takes the create branch even when isValidTag accepts null.
		if (view != null && this.isValidTag(view.getTag()) && view.getTag() != null) {
			tag = view.getTag();
		} else {
			Context context = SdkCore.getCurrentContext();
			// When layoutRes is 0 or negative no tag is created, so onBound below receives null
			// and the view comes from createItemView alone, which returns null unless overridden.
			if (layoutRes > 0) {
				view = LayoutInflater.from(context).inflate(layoutRes, null);
				tag = this.createTag(view);
				view.setTag(tag);
			}else{
				view = createItemView(view);
			}
			
			//在API 17-20上，对KTGridView中的条目进行RTL处理
			if(Build.VERSION.SDK_INT>=17 && Build.VERSION.SDK_INT<21){
				if(DeviceUtils.isRtl(SdkCore.getCurrentContext()) && getAdapter() != null && getAdapter().listView!=null && getAdapter().listView instanceof KTGridView){
					view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); 
					// Rotating 180 degrees about the Y axis mirrors the item horizontally, on top
					// of the RTL layout direction set above.
					view.setRotationY(180);
				}
			} 
			
		}
		if (bind) {
			this.onBound(tag, fromResume);
		}
		// bound is set even when bind is false, so isBound reports that a view was produced, not
		// that onBound ran.
		bound = true;
		return view;
	}

	/**
	 * Returning false makes createViewAndBind ignore a tagged recycled view and build a new one.
	 */
	public boolean isValidTag(Object tag) {
		return true;
	}

	public View createItemView(View view) {
		return null;
	}

	public Object createTag(View view) {
		return null;
	}

	public void onBound(Object tag, boolean isFromCache) {

	}

	/**
	 * Returns null both for a null model and for a model that is not an IdentifiableItem.
	 */
	public IdentifiableItem getModel() {
		if (model != null && model instanceof IdentifiableItem) {
			return (IdentifiableItem) model;
		}
		return null;
	}

	public boolean isBound() {
		return bound;
	}

	public boolean isVisible() {
		// True only when the adapter's list currently has a child view that
		// PageUtils.findViewForItem maps to this item.
		return adapter != null && PageUtils.findViewForItem(adapter.listView, this) != null;
	}

	public void setListener(ItemActionListener listener) {
		this.listener = listener;
	}

	public void notifyListener(int action, Object data) {
		if (listener != null) {
			listener.onItemAction(this, action, data);
		}
	}

	public String getModelId() {
		if (model != null && model instanceof IdentifiableItem) {
			return ((IdentifiableItem) model).getId();
		}
		return null;
	}

	/**
	 * After destroy, adapter is null, so refresh does nothing and isVisible returns false.
	 */
	public void destroy() {
		if (this instanceof Observer) {
			NotificationCenter.removeObserverFromAll((Observer) this);
		}
		ImageLoader[] lifecycles = getChildLifecycles();
		if (lifecycles != null) {
			for (ImageLoader lifecycle : lifecycles) {
				if (lifecycle != null) {
					lifecycle.release();
				}
			}
		}
		listener = null;
		adapter = null;
		if (lifecycle != null) {
			lifecycle.release();
			lifecycle = null;
		}
	}

	public void pause() {
		ImageLoader[] lifecycles = getChildLifecycles();
		if (lifecycles != null) {
			for (ImageLoader lifecycle : lifecycles) {
				if (lifecycle != null) {
					lifecycle.pause();
				}
			}
		}
		if (lifecycle != null) {
			lifecycle.pause();
		}
	}

	/**
	 * Null by default; pause and destroy skip a null array as well as null entries inside it.
	 */
	public ImageLoader[] getChildLifecycles() {
		return null;
	}

	public PostListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(PostListAdapter adapter) {
		this.adapter = adapter;
	}

	public void refresh() {
		// This refreshes the whole adapter, not just this row.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public int getViewType() {
		return 0;
	}

	public void onEvent(int type, int identifier, Object data) {

	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	

	/**
	 * Rebinds in place only when this item's view is on screen and carries a tag; onBound then
	 * receives isFromCache false.
	 */
	public void refreshFromAdapter(AdapterView listView) {
		if(listView!=null){
			View view = PageUtils.findViewForItem(listView, this);
			if(view!=null){
				Object tag = view.getTag();
				if(tag!=null){
					this.onBound(tag, false);
				}
			}
		}
	}
}
