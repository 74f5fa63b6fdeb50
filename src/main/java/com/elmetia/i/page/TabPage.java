/*
 * Base page for tabbed screens: a tab strip drives a flipper of child pages. The selection
 * listener either switches to an existing child page of the tab's class, pushing a new one from
 * createPage if none exists, or shows a freshly created page. onViewCreated selects the tab whose
 * id equals selectedTab, and initialize detaches the flipper.
 */
package com.elmetia.i.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ViewFlipper;

import com.elmetia.sdk.R;
import com.elmetia.i.page.TabAdapter.TabItem;
import com.elmetia.page.BasePage;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.KTTabView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Page with a tab strip above a flipper holding one child page per tab. tabItems and pageClasses
 * must be filled before onViewCreated, and createPage supplies the page for a tab.
 */
@TargetApi(5)
public class TabPage extends BasePage {
    /**
     * While true, every selection builds a new page through createPage instead of reusing one by
     * class.
     */
    public boolean selectionLocked;
    public int selectedTab = 0;
    public List<TabItem> tabItems;
    public KTTabView tabView;
    private TabAdapter tabAdapter;
    public FlipperController pageManager;
    public List<Class> pageClasses;

    public TabPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);

        if (intent != null) {
            // "selected_tab" holds a tab id, matched against TabItem.id rather than used as a
            // position.
            selectedTab = intent.getIntExtra("selected_tab", 0);
        }
    }

    @Override
    public void configurePage(PageConfig pageConfig) {
        super.configurePage(pageConfig);

        pageConfig.layoutResId = R.layout.kt_tab;
    }

    @Override
    public void onViewCreated(final Context context, View contentView) {
        super.onViewCreated(context, contentView);
        tabView = (KTTabView) contentView.findViewById(R.id.kt_tab);
        pageManager = new FlipperController(context, (ViewFlipper) contentView
                .findViewById(R.id.kt_subcontroller));
        attachController(pageManager);
        tabView.setAutoFit(true);
        tabAdapter = new TabAdapter(tabItems);
        tabView.setAdapter(tabAdapter);

        tabView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TabItem ti = tabItems.get(position);
                // Reuse is possible only when pageClasses has an entry at this position; otherwise
                // the branch below creates a new page on each selection.
                if (!selectionLocked && pageClasses != null && pageClasses.size() > position) {
                    boolean ret = pageManager.switchTo(TabPage.this.context, pageClasses.get(position), null, null);
                    if (!ret) {
                        BasePage lp = createPage(ti);
                        pageManager.pushPage(TabPage.this.context, lp, null, null);
                    }
                    return;
                }
                BasePage lp = createPage(ti);
                pageManager.showPage(TabPage.this.context, lp, null, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (selectedTab >= 0) {
            // Finds the position of the tab with id selectedTab, falling back to 0. For example,
            // ids [0, 1] with selectedTab 1 select position 1, while selectedTab 5 selects
            // position 0. A negative selectedTab skips setSelection entirely.
            int i = 0;
            boolean found = false;
            Iterator<TabItem> it = tabItems.iterator();
            while (it.hasNext()) {
                TabItem rc = it.next();
                if (rc.id == selectedTab) {
                    found = true;
                    break;
                }
                i++;
            }
            if (!found) {
                i = 0;
            }
            tabView.setSelection(i);
        }
        super.show();
    }

    /**
     * Subclasses return the child page for a tab; this base returns null.
     */
    public BasePage createPage(TabItem ti) {
        return null;
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        detachController(pageManager);
        tabView = null;
        pageClasses = null;
    }

    /**
     * tabId is used as a position in tabItems. The tab view is refreshed only when the flag
     * actually changes.
     */
    public void setNewMsg(int tabId, boolean newMsg) {
        TabItem ti = tabItems.get(tabId);
        boolean changed = ti.hasNewMsg != newMsg;
        if (changed) {
            ti.hasNewMsg = newMsg;
            tabView.refreshTab(tabId);
        }
    }

}
