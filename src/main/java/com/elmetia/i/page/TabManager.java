/*
 * Keeps an ordered list of tabs and lays their views out in a container with equal weight.
 * Selection is exclusive: selecting one tab checks it and unchecks all the others. The action is
 * dispatched only when no page is supplied.
 */
package com.elmetia.i.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.page.BasePage;

public class TabManager {

    public java.util.ArrayList<TabItem> tabs = new java.util.ArrayList<TabItem>();
    public ViewGroup container;

    public TabManager() {
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public synchronized void addTab(TabItem item) {
        // Null and already-present items are ignored.
        if (item == null || tabs.contains(item)) {
            return;
        }
        item.manager = this;
        tabs.add(item);
        // A view is attached only if the container was set beforehand. Tabs added earlier are
        // never attached later.
        if (container != null) {
            View v = item.getView();
            // Weight 1 on each view splits the container's space evenly among the tabs.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            v.setLayoutParams(lp);
            container.addView(v);

        }
    }

    public synchronized void deselectAll(){
        if(tabs != null && !tabs.isEmpty()){
            for(TabItem item : tabs){
                item.setChecked(false);
            }
        }
    }
    public synchronized void selectTab(TabItem item, BasePage page, String reason) {
        for(TabItem tab : tabs) {
            // Every tab is updated, so exactly one ends up checked when the item belongs to this
            // manager.
            tab.setChecked(item == tab);
        }
        if (page == null) {
            item.dispatchAction(reason);

        }
    }

    public synchronized void selectTabById(int id, BasePage page, String reason) {
        TabItem item = findTabById(id);
        if (item != null) {
            selectTab(item, page, reason);
        }
    }

    /**
     * Each tab is released before the list is emptied. Their views stay in the container.
     */
    public void clearTabs() {
        for(TabItem item : tabs) {
            item.release();
        }
        tabs.clear();
    }

    /**
     * Returns the first tab with a matching id, or null when there is none.
     */
    public TabItem findTabById(int id) {
        if (tabs != null) {
            for(TabItem item : tabs) {
                if (item.getTabId() == id) {
                    return item;
                }
            }
        }
        return null;
    }
}
