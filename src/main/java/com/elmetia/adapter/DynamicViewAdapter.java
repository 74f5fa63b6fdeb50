package com.elmetia.adapter;

import android.view.View;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.ads.PromoteUnit;

import java.util.HashMap;

/**
 * Item whose view is created by a promoted unit.
 * 
 */
public class DynamicViewAdapter extends AbstractItem {

	public HashMap 	params;
	public long lastRefreshTime;

	public DynamicViewAdapter(ItemActionListener listener, PromoteUnit data) {
		super.setListener(listener);
		model = data;
	}



	public PromoteUnit getData() {
		return (PromoteUnit) model;
	}



	/**
	 * Save a parameter that is passed on when the view is created.
	 */

	public void putParam(String key, Object value) {
		// Made lazily. Until the first putParam, createView receives null params.
		if (params == null)
			params = new HashMap();

		params.put(key, value);
	}

	@Override
	public boolean isValidTag(Object tag) {
		return false;
	}

	/**
	 * Create the promoted unit's view, or an empty view if it has none.
	 */
	@Override
	public View createItemView(View parent) {
		View view = null;

		PromoteUnit data = (PromoteUnit) model;

		if (data != null) {
			 

			view = data.createView(SdkCore.getCurrentContext(), params);
			if (view != null) {
				view.setVisibility(View.VISIBLE);

				// report impression
				long time = System.currentTimeMillis();
				// Reports at most one impression per 3000 ms per item, however often the view is
				// rebuilt. lastRefreshTime starts at 0, so the first view always reports.
				if (time - lastRefreshTime > 3000) {
					data.reportImpression();
					lastRefreshTime = time;
				}

				return view;
			}
		}

		// A blank view stands in when there is no unit or it builds no view, so callers never get
		// null.
		return new View(SdkCore.getCurrentContext());
	}
}
