/*
 * Pages a list of AbstractItem views in a ViewPager, using each page's view as its key. The list
 * is copied and reversed when DeviceUtils.isRtl reports true, both in the constructor and in
 * setItems. pageViews caches the view made for each live position, so instantiateItem can hand it
 * back for reuse, and destroyItem drops the cached view.
 */
package com.elmetia.context;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.elmetia.support.v4.view.PagerAdapter;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserPagerAdapter extends PagerAdapter {
    List<AbstractItem> items = new ArrayList<AbstractItem>();
    public SparseArray<View> pageViews = new SparseArray<View>();

    public UserPagerAdapter(Context ctx, ArrayList<AbstractItem> items) {
        this.items.addAll(items);
        if (DeviceUtils.isRtl(ctx)) {
            Collections.reverse(this.items);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        View view = (View) object;
        pageViews.remove(position);
        ((ViewPager)container).removeView(view);
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ViewPager viewPager = (ViewPager) container;
        View view = pageViews.get(position);
        view = items.get(position).createViewAndBind(view, false, true);
        pageViews.put(position, view);
        // Removing the view first keeps a reused view from being added to the pager twice.
        viewPager.removeView(view);
        viewPager.addView(view);
        return view;
    }

    /**
     * Clears the view cache so that no old page view is reused for the new items.
     */
    public void setItems(List items) {
        this.items.clear();
        pageViews.clear();
        this.items.addAll(items);
        if(DeviceUtils.isRtl(SdkCore.getCurrentContext())){
            Collections.reverse(this.items);
        }
    }
}
