/*
 * Adapter for the tab strip that inflates a tab button per TabItem and shows its label, an
 * optional icon, a selected marker and a new-message badge. Icons come from a resource id when
 * set, otherwise from a URL resized to the small icon size and loaded through the thumbnail cache.
 */
package com.elmetia.i.page;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.common.AppUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.sdk.R;

import java.util.List;

public class TabAdapter extends BaseAdapter {
    public List<TabItem> tabs;

    /**
     * A tab entry; selected and hasNewMsg only drive the two indicator images in getView.
     */
    public static class TabItem extends ListEntry {
        public boolean hasNewMsg;
        public boolean selected;

        public TabItem(int _id, String _text, int _drawableId) {
            super(_id, _text, _drawableId);
        }
    }

    public TabAdapter(List<TabItem> _tabs) {
        tabs = _tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Object getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflation uses the current SDK context, which must be an Activity for the cast.
            Activity act = (Activity) SdkCore.getCurrentContext();
            LayoutInflater lif = act.getLayoutInflater();
            view = lif.inflate(R.layout.kryptanium_topic_tab_button, null);
        }
        TabItem item = (TabItem) getItem(position);
        // The icon view starts as a ViewStub and is inflated on first need. On a recycled view the
        // stub is already replaced, so the ImageView is found directly.
        if (item.iconResId > 0 || !TextUtils.isEmpty(item.iconUrl)) {
            ImageView ivGameIcon = (ImageView) view.findViewById(R.id.kt_item_icon);
            if (ivGameIcon == null) {
                ViewStub stub = (ViewStub) view.findViewById(R.id.kt_stub);
                ivGameIcon = (ImageView) stub.inflate();
            }
            // A positive resource id wins over a URL when both are set.
            if (item.iconResId > 0) {
                ivGameIcon.setImageResource(item.iconResId);
            } else if (!TextUtils.isEmpty(item.iconUrl)) {
                ImageLoader item_iamge = new ImageLoader(ivGameIcon, ImageCacheManager.getThumbnailCache());
                String iconUrl = AppUtils.buildImageUrl(item.iconUrl, AppConfig.smallIconSize,
                        AppConfig.smallIconSize);
                item_iamge.load(iconUrl, ivGameIcon, true);
            }
        }
        ImageView ivTabSelected = (ImageView) view.findViewById(R.id.kryptanium_topic_imageview);
        ImageView ivTabNewMsg = (ImageView) view.findViewById(R.id.kt_newmsg);
        ivTabSelected.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        ivTabNewMsg.setVisibility(item.hasNewMsg ? View.VISIBLE : View.GONE);
        TextView tvName = (TextView) view.findViewById(R.id.kryptanium_topic_textview);
        tvName.setText(item.text);
        return view;
    }

}
