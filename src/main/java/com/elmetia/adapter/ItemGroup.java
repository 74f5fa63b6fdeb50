/*
 * Lays several items side by side in one horizontal LinearLayout, with an invisible gap of spacing
 * pixels between neighbours. The layout is built only when no view is passed in. Later calls with
 * an existing view return it unchanged. destroy tears down every child and the list along with
 * them.
 */
package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;

import java.util.ArrayList;

public class ItemGroup extends AbstractItem {

    public ArrayList<AbstractItem> children;
    public int spacing;

    public ItemGroup(int spacing) {
        children = new ArrayList<AbstractItem>();
        this.spacing = spacing;
        super.setListener((ItemActionListener) null);
    }

    public void addItem(AbstractItem item) {
        children.add(item);
    }

    /**
     * Each child's view is created without a recycled view. If that view is still attached
     * elsewhere, its old parent is emptied first, because Android refuses to add a view that
     * already has a parent.
     */
    @Override
    public View createViewAndBind(View c, boolean scrollFast, boolean scrollIdle) {
        View result = c;
        if (c == null) {
            result = new LinearLayout(SdkCore.getCurrentContext());
            ((LinearLayout) result).setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < children.size(); ++i) {
                AbstractItem child = children.get(i);
                View childView = child.createView(null, false);
                ViewGroup parent = (ViewGroup) childView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
                // A spacer goes before every child except the first, and only when spacing is
                // positive; three children with spacing 8 give child, 8px gap, child, 8px gap,
                // child.
                if (i > 0 && spacing > 0) {
                    View space = new View(SdkCore.getCurrentContext());
                    space.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(spacing, 1);
                    space.setLayoutParams(layoutParams);
                    ((LinearLayout) result).addView(space);
                }
                ((LinearLayout) result).addView(childView);
            }
        } else {
            if (scrollIdle) {
                int indexIndex = 0;
                for (AbstractItem child : children) {
                    ((ViewGroup) result).getChildAt(indexIndex);
                    indexIndex++;
                }
            }
        }
        return result;
    }

    @Override
    public void destroy() {
        for (AbstractItem item : children) {
            item.destroy();
        }
        children.clear();
        // After this the group cannot be reused: children is null, so addItem or another bind
        // would fail.
        children = null;
        super.destroy();
    }

}
