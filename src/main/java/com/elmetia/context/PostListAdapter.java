/*
 * Backs an AdapterView with a list of AbstractItem rows; each row builds its own view and is
 * attached to this adapter with its current index. Each add, insert and remove call renumbers the
 * items through updatePositions, so positions follow list order after these calls. The
 * ScrollListener sets the shared scrolling flag, which getView passes to each item's createView
 * while the list moves. When scrolling stops, it rebinds all visible rows and reports a promotion
 * impression.
 */
package com.elmetia.context;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elmetia.adapter.DynamicViewAdapter;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class PostListAdapter extends BaseAdapter {

    public AdapterView<?> listView;

    /**
     * True while the list is flinging or being dragged. getView hands it to createView.
     */
    public boolean scrolling;

    /**
     * Records that a promotion row was visible at the last idle rebind, so its impression is
     * reported once rather than on every idle.
     */
    public boolean needsRefresh = false;

    public List<AbstractItem> items;

    public PostListAdapter(Context context, AdapterView<?> listView, List<AbstractItem> items) {
        this(context, listView, items, false);
    }

    public PostListAdapter(Context context, AdapterView<?> listView, List<AbstractItem> items, boolean forProfile) {
        this.listView = listView;
        // The scroll listener is skipped for profile lists and for views whose
        // kt_tag_list_tounchcontroller_set tag holds Boolean true. A non-Boolean tag makes the
        // cast throw ClassCastException.
        if (!forProfile && listView instanceof AbsListView) {
            AbsListView absv = (AbsListView) this.listView;
            Object result = absv.getTag(R.id.kt_tag_list_tounchcontroller_set);
            boolean isTouch = false;
            if (result != null) {
                isTouch = ((Boolean) result).booleanValue();
            }
            if (!isTouch) {
                absv.setOnScrollListener(new ScrollListener());
            }
        }
        this.items = items;
        refresh();
    }

    /**
     * Renumbers the items, substitutes an empty list for null, reattaches every item to this
     * adapter and clears needsRefresh. The constructor calls it so that passed-in items work
     * without further setup.
     */
    public void refresh() {
        updatePositions();
        if (items == null)
            items = new ArrayList<AbstractItem>();

        attachAll();
        needsRefresh = false;
    }

    public void updatePositions() {
        if (items != null) {
            int pos = 0;
            for (AbstractItem item : items) {
                item.setPosition(pos++);
            }
        }
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Also rewrites the item's position, so a row fetched here reports the index it was drawn at.
     */
    public Object getItem(int position) {
        AbstractItem item = items.get(position);
        item.setPosition(position);
        return item;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = ((AbstractItem) getItem(position)).createView(convertView, scrolling);

        return view;
    }

    public void refreshItemAt(int pos) {
        // Redraws one row in place, and only when it is on screen. The child index adds the header
        // count to the offset from the first visible position: first visible 10, one header and
        // pos 12 give child 1 + 2 = 3. A computed index outside the children is ignored.
        if (listView != null && pos >= 0 && pos < items.size()) {
            int i = listView.getFirstVisiblePosition();
            int j = listView.getLastVisiblePosition();
            if (pos >= i && pos <= j) {
                int offset = 0;
                if (listView instanceof ListView) {
                    offset = ((ListView) listView).getHeaderViewsCount();
                }
                int childIndex = offset + (pos - i);
                if (childIndex >= 0 && childIndex < listView.getChildCount()) {
                    getView(pos, listView.getChildAt(childIndex), listView);
                }
            }
        }
    }

    public void updateVisibleItems() {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int headerViewsCount = 0;
        if (listView instanceof ListView) {
            headerViewsCount = ((ListView) listView).getHeaderViewsCount();
        }
        int count = listView.getChildCount();
        PromoteUnit pu = null;
        boolean isDynamicViewAdapter = false;
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            // Child i maps to item first + i - headers. With first visible 0 and one header, child
            // 0 gives -1 and is skipped, and child 1 gives item 0.
            int position = firstVisiblePosition + i - headerViewsCount;
            if (position >= 0 && position < getCount()) {
                AbstractItem item = ((AbstractItem) getItem(position));
                item.createView(view, false);
                if (item instanceof DynamicViewAdapter) {
                    pu = ((DynamicViewAdapter) item).getData();
                    isDynamicViewAdapter = true;
                }
            }
        }
        // pu ends up as the last promotion row seen. Its impression is reported only when the
        // previous idle pass saw none. needsRefresh then stays true while any promotion row
        // remains visible and resets once none is.
        if (isDynamicViewAdapter) {
            if (!needsRefresh && pu != null) {
                pu.reportImpression();
            }
            needsRefresh = true;
        } else {
            needsRefresh = false;
        }
    }

    public void pauseItems() {
        if (items != null) {
            for (AbstractItem item : items) {
                item.pause();
            }
        }
    }

    /**
     * Destroys each item before emptying the list. The removal methods below drop items without
     * destroying them.
     */
    public void clearItems() {
        if (items != null) {
            for (AbstractItem item : items) {
                item.destroy();
            }
            items.clear();
        }
    }

    /** Replaces every item (the old ones are destroyed) with these. */
    public void setItems(List<AbstractItem> newItems) {
        clearItems();
        addItems(new ArrayList<AbstractItem>(newItems));
    }

    public void addItem(AbstractItem item) {
        item.setAdapter(this);
        if (items == null) {
            items = new ArrayList<AbstractItem>();
        }

        items.add(item);
        updatePositions();
    }

    public void addItemFirst(AbstractItem item) {
        item.setAdapter(this);
        if (items == null) {
            items = new ArrayList<AbstractItem>();
        }

        items.add(0, item);
        updatePositions();
    }

    /**
     * Appends the items in order and attaches each one. A null list only renumbers.
     */
    public void addItems(ArrayList<AbstractItem> items) {

        if (this.items == null) {
            this.items = new ArrayList<AbstractItem>();
        }

        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                AbstractItem item = items.get(i);
                item.setAdapter(this);
                this.items.add(item);
            }
        }
        updatePositions();
    }

    public void insertItems(ArrayList<AbstractItem> occupyItem, int index) {

        if (this.items == null) {
            this.items = new ArrayList<AbstractItem>();
        }

        if (occupyItem != null) {
            int size = occupyItem.size();
            for (int i = 0; i < size; i++) {
                AbstractItem item = occupyItem.get(i);
                item.setAdapter(this);

            }
            // index must lie between 0 and the current size, or addAll throws
            // IndexOutOfBoundsException.
            this.items.addAll(index, occupyItem);
        }
        updatePositions();
    }

    /**
     * Removes the first equal item without destroying it. A missing item only causes a renumber.
     */
    public void removeItem(AbstractItem item) {
        items.remove(item);
        updatePositions();
    }

    public void removeItem(IdentifiableItem model) {
        if (model != null) {
            this.removeById(model.getId());
        }
    }

    public List<AbstractItem> getItemList() {
        return this.items;
    }

    public void removeById(String id) {
        int index = this.indexOfId(id);
        if (index >= 0) {
            this.items.remove(index);
        }
        updatePositions();
    }

    /** The row of the changed topic (same id) takes it as its model. */
    public void updateTopic(IdentifiableItem topic) {
        // Only the model reference is swapped; the visible row is not redrawn here. A topic with
        // no matching id changes nothing.
        AbstractItem item = findById(topic.getId());
        if (item != null) {
            item.model = topic;
        }
    }

    public AbstractItem findById(String id) {
        if (!TextUtils.isEmpty(id)) {
            int position = this.indexOfId(id);
            if (position != -1) {
                return this.items.get(position);
            }
        }
        return null;
    }

    public int indexOfId(String id) {
        // A linear scan for the first item whose model id equals id. An empty or null id, or no
        // match, gives -1.
        if (!TextUtils.isEmpty(id)) {
            int size = this.items.size();
            for (int i = 0; i < size; i++) {
                AbstractItem item = this.items.get(i);
                IdentifiableItem model = item.getModel();
                if (model != null && id.equals(model.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void attachAll() {
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            this.items.get(i).setAdapter(this);
        }
    }

    public int getItemViewType(int position) {
        return ((AbstractItem) getItem(position)).getViewType();
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added, so
     * this unwraps it. An adapter that is not a PostListAdapter makes the cast throw
     * ClassCastException.
     */
    public static PostListAdapter fromView(AdapterView view) {
        PostListAdapter adapter;
        if (view.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (PostListAdapter) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
        } else {
            adapter = (PostListAdapter) view.getAdapter();
        }
        return adapter;
    }

    public static class ScrollListener implements OnScrollListener {

        public ScrollListener() {
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            PostListAdapter adapter = fromView(absListView);
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    adapter.scrolling = false;
                    adapter.updateVisibleItems();
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.scrolling = true;
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
