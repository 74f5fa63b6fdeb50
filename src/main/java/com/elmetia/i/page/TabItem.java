/*
 * A single tab indicator inflated from a layout, with an icon, a new-message badge and an optional
 * lifecycle listener. Clicking an unchecked tab asks its TabManager to select it. The manager then
 * calls setChecked on every tab, which updates the view's selected state and resumes or pauses the
 * listener. release detaches the view, cancels the listener and drops the manager link.
 */
package com.elmetia.i.page;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;

public class TabItem {


    public View view;
    public int     iconRes;
    public AbstractLifecycle listener;


    public int tabId;

    /**
     * Written only by setNewMessageVisible, so it mirrors the badge visibility rather than the
     * checked state.
     */
    boolean selected;
    TabManager manager;

    public TabItem(int iconRes, AbstractLifecycle listener) {
        this.iconRes = iconRes;
        this.listener = listener;
        // The view is inflated at construction, using the current context cast to an Activity.
        createView();
    }

    public void dispatchAction(String extra) {
        if (listener != null) {
            // The action reason reaches the listener's start method. TabManager.selectTab uses
            // this when it is called without a page.
            listener.start(extra);
        }
    }
    View createView() {
        if (view == null) {
            LayoutInflater inflater = ((Activity)SdkCore.getCurrentContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.kryptanium_tabindicator, null);
            if (iconRes != 0) {
                ((ImageView)view.findViewById(R.id.kt_icon)).setImageResource(iconRes);
            }

            // A click selects through the manager only when the tab is not already checked and a
            // manager is attached, which addTab sets.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View clickedView) {
                    if (clickedView == view) {
                        if (!isChecked() && manager != null) {
                            manager.selectTab(TabItem.this, null, "navigation");
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * 消息标记
     * @param isVisible 消息标记是否可见，true:可见，false:不可见
     */
    public void setNewMessageVisible(boolean isVisible) {
        selected = isVisible;
        if (view != null) {
            view.findViewById(R.id.kt_newmsg).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
    View getView() {
        return view;
    }

    /**
     * 获得此item的ImageView对象
     * @return
     */
    public ImageView getIconView() {
        if (view != null) {
            return (ImageView) view.findViewById(R.id.kt_icon);
        }
        return null;
    }

    public void release() {
        if (view != null) {
            view.setOnClickListener(null);
            view = null;
        }
        if (listener != null) {
            listener.cancel();
            listener = null;
        }
        manager = null;
    }

    void setChecked(boolean checked) {
        // The previous selected state is read before setSelected changes it. onActivated therefore
        // fires only on an unchecked-to-checked change, or whenever there is no view.
        if (checked && (view == null || !view.isSelected())) {
            onActivated();
        }
        if (view != null) {
            view.setSelected(checked);
        }
        if (listener != null) {
            if (checked) {
                listener.resume();
            } else {
                listener.pause();
            }
        }
    }

    public void onActivated() {

    }

    public boolean isChecked() {
        // Reads the state from the view, so it needs a non-null view. release sets the view to
        // null.
        return view.isSelected();
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
        if (view != null) {
            // The id is also applied to the view, so findTabById and view lookups agree.
            view.setId(this.tabId);
        }
    }

    public int getTabId() {
        return tabId;
    }

}
