/*
 * Shows a screen of message notification switches and stores each choice as a boolean in shared
 * preferences. onCreateView inflates the layout only once and keeps it in rootView, so initViews
 * runs on the first call only and later calls return the same view. initViews reads the stored
 * list of message types, sets up two fixed switches, then adds one row per type built by
 * createMsgItem. Every switch reads as on when nothing is stored, and every toggle logs an event
 * before it saves.
 */
package com.dorrevik.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.data.to.MsgTypeTo;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;
import com.dorrevik.util.cache.DrawableCache;
import com.dorrevik.widget.CustomSlipButton;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MsgSettingsFragment extends BaseFragment {
    public static final String ALL_MSG_KEY = "dj_KEY_SETTING_ALL_MSG";
    public static final String LOGIN_ANN_MSG_KEY = "dj_KEY_SETTING_LOGIN_ANN_MSG";
    /**
     * Joined with a message type id to make that type's preference key, e.g. id 3 gives
     * "dj_KEY_SETTING_PREFIX_3".
     */
    public static final String MSG_PREFIX_KEY = "dj_KEY_SETTING_PREFIX_";
    
    private View backButton;
    private ViewGroup rootView;
    private TextView titleView;
    private ImageView titleIcon;
    
    private CustomSlipButton allMsgSwitch;
    private CustomSlipButton loginAnnSwitch;
    
    private LinearLayout msgTypeContainer;
    /**
     * Read from stored data in initViews; it is null or empty when no types are stored, and the
     * type rows are then hidden.
     */
    private List<MsgTypeTo> msgTypes;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once and kept in rootView, so the switches keep their state when
        // the fragment view is created again.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(ResourceIds.LayoutIds.msgSetting, container, false);
            // 拦截事件
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {}
            });
            initViews();
        }

        // Detach from any previous parent before returning the cached view.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // Android throws IllegalStateException when a view that still has a parent is added to
        // another parent, so the reused view must be detached first.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }
    
    /**
     * 初始化WIdgets
     */
    private void initViews() {
        ViewGroup titleLayout = (ViewGroup) rootView.findViewById(ResourceIds.IdRes.titleLayout);
        // If no drawable comes back for the stored URL, the title layout keeps the background from
        // its layout file.
        Drawable titleBg = new DrawableCache(context).getDrawable(Util.getFromSharedPreferences("dj_float_title_pic_url", context, null));
        if ( titleBg != null ) {
            titleLayout.setBackgroundDrawable(titleBg);
        }
        // The anonymous TypeToken subclass keeps the generic element type, so Gson can rebuild a
        // List of MsgTypeTo and not a list of maps.
        msgTypes = (List<MsgTypeTo>) Util.getObject(context, "dj_KEY_MSG_TYPES", new TypeToken<List<MsgTypeTo>>(){}.getType());
        titleIcon = (ImageView)rootView.findViewById(ResourceIds.IdRes.titleIcon);
        titleIcon.setVisibility(View.GONE);
        
        titleView = (TextView) rootView.findViewById(ResourceIds.IdRes.titleText);
        allMsgSwitch = (CustomSlipButton)rootView.findViewById(ResourceIds.IdRes.allMsgSwitch);
        loginAnnSwitch = (CustomSlipButton)rootView.findViewById(ResourceIds.IdRes.msgSwitch);
        msgTypeContainer = (LinearLayout)rootView.findViewById(ResourceIds.IdRes.msgTypeContainer);
        backButton = (View) rootView.findViewById(ResourceIds.IdRes.backButton);
        
        titleView.setText("消息设置");
        backButton.setOnClickListener(new View.OnClickListener() { // 返回按钮事件
            @Override
            public void onClick(View v) {
                close();// 取消即关闭窗口
            }
        });
        
        // A key that was never saved counts as true, so these messages are on by default.
        allMsgSwitch.setChecked(Util.getFromSharedPreferences(context, MsgSettingsFragment.ALL_MSG_KEY, true));
        loginAnnSwitch.setChecked(Util.getFromSharedPreferences(context, MsgSettingsFragment.LOGIN_ANN_MSG_KEY, true));
        allMsgSwitch.setOnToggleListener(new CustomSlipButton.ToggleListener(){
            @Override
            public final void onToggle(boolean on) {
                EventTracker.onEvent(context, "J001");
                if ( on ) {
                    Util.sharedPreferencesSave(context, MsgSettingsFragment.ALL_MSG_KEY, true);
                } else {
                    Util.sharedPreferencesSave(context, MsgSettingsFragment.ALL_MSG_KEY, false);
                }
            }
        });
        loginAnnSwitch.setOnToggleListener(new CustomSlipButton.ToggleListener(){
            @Override
            public final void onToggle(boolean on) {
                EventTracker.onEvent(context, "J002");
                if ( on ) {
                    Util.sharedPreferencesSave(context, MsgSettingsFragment.LOGIN_ANN_MSG_KEY, true);
                } else {
                    Util.sharedPreferencesSave(context, MsgSettingsFragment.LOGIN_ANN_MSG_KEY, false);
                }
            }
        });
        
        // A null or empty list hides the whole container, so no empty section is shown.
        if (msgTypes != null && msgTypes.size() != 0) {
            for (int i = 0; i < msgTypes.size(); i++) {
                View view = createMsgItem(msgTypeContainer, msgTypes.get(i).getName(), MSG_PREFIX_KEY + msgTypes.get(i).getId());
                msgTypeContainer.addView(view);
            }
        }else{
            msgTypeContainer.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Builds one row for a message type, where entry is its preference key. The row is inflated
     * with attachToRoot false, so the caller has to add it to the container.
     */
    private View createMsgItem(ViewGroup container, String name, String entry) {
        View view = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.msgSettingItem,container,false);
        View line = view.findViewById(ResourceIds.IdRes.divider);
       
        TextView nameView = (TextView) view.findViewById(ResourceIds.IdRes.msgName);
        // An empty name falls back to the screen title. A name that already ends with the
        // recommended-on suffix is kept as it is. A name that contains one of the three keywords
        // gets the suffix added, e.g. "系统消息" becomes "系统消息（建议开启）".
        if (name.length() != 0) {
            if (name.endsWith("（建议开启）")) {
                nameView.setText(name);
            } else if (name.contains("系统消息") || name.contains("活动消息") || name.contains("VIP")) {
                nameView.setText(name + "（建议开启）");
            } else {
                nameView.setText(name);
            }
        } else {
            nameView.setText("消息设置");
        }
        CustomSlipButton toggle = (CustomSlipButton) view.findViewById(ResourceIds.IdRes.msgSwitch);
        toggle.setChecked(Util.getFromSharedPreferences(context, entry, true));
        toggle.setOnToggleListener(new CustomSlipButton.ToggleListener(){
            @Override
            public final void onToggle(boolean on) {
                // Taking out the prefix reports only the type id, e.g. "dj_KEY_SETTING_PREFIX_3"
                // is logged as "3".
                EventTracker.onEventValue(context, "JM", entry.replace(MSG_PREFIX_KEY, ""));
                if ( on ) {
                    Util.sharedPreferencesSave(context, entry, true);
                } else {
                    Util.sharedPreferencesSave(context, entry, false);
                }
            }
        });
        
        return view;
    }

}
