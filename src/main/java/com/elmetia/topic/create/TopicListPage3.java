/*
 * Community tab container that builds tabs for category topics (tag 0), followed topics (tag 1)
 * and, when video support is available, videos (tag 2), and creates each tab's page on demand in
 * createPage. The category id comes from the intent's first "page-params" entry and is changed
 * through a popup menu opened by tapping the first tab. That choice rewrites the first tab's label
 * and icon and is broadcast as notification 2018, which CategoryTopicListPage listens for. A
 * title-bar button flips the global read mode and posts 2026. For signed-in users, the create time
 * of the first followed topic is compared with the stored "kt_last_follow_topic_createtime" to
 * mark new content on the follow tab, and opening that tab stores the time.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AppConfig;
import com.elmetia.context.AppSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.context.FeatureFlags.VideoSupport;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.TabAdapter.TabItem;
import com.elmetia.i.page.TabPage;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig.TitleBarButton;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.TopicItem;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.user.FollowListManager;
import com.elmetia.util.Persistence;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.ImageMenu;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.PhotoMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TopicListPage3 extends TabPage
{
    /**
     * 0 stands for all topics; a nonzero value is a category id that SdkConfig knew at
     * construction.
     */
    public int categoryId = 0;
    /**
     * True when the intent carried "tabview_position"; createPage uses it once and then clears it.
     */
    public boolean fromTabView;
    /**
     * Set from the followed-topics reply and from FollowListManager, then passed to FollowPage as
     * "isShowRecommend".
     */
    private boolean showRecommend;
    /**
     * Create time of the first followed topic in the last reply; saved to preferences when the
     * follow tab is opened.
     */
    private long lastFollowCreateTime;
    /**
     * Emptied, or created on first use, by setCategoryId each time the category actually changes.
     */
    public Hashtable<String, String> topicCache;

    public TopicListPage3(Context context, Intent intent, HashMap<String, Object> extras)
    {
        super(context, intent, extras);

        if (intent != null) {
            // pageId is null when the intent has no "pageSource" extra; createPage forwards it as
            // the page source.
            pageId = intent.getStringExtra("pageSource");
            fromTabView = intent.hasExtra("tabview_position");
            ArrayList<String> path = intent.getStringArrayListExtra("page-params");
            if (path != null && path.size() > 0) {
                if(!TextUtils.isEmpty(path.get(0)))
                    categoryId = Integer.parseInt(path.get(0));
            }
        }

        if(categoryId != 0 && SdkConfig.getCategory(categoryId) == null)
            categoryId = 0;

        selectionLocked = true;

        // pageClasses and tabItems are filled in the same order, so position 0 is the category
        // list, 1 the follow page and 2, only with video support, the video list.
        pageClasses = new ArrayList<Class>(3);
        pageClasses.add(CategoryTopicListPage.class);
        pageClasses.add(FollowPage.class);


        // Tab tags 0, 1 and 2 are the cases switched on in createPage, so keep the two in step.
        tabItems = new ArrayList<TabItem>(3);
        // The first TabItem argument is the tag that createPage switches on; hasMenu marks this
        // tab as the one that opens the category menu.
        TabItem item = new TabItem(0, context.getString(R.string.kt_all_topics), 0);
        item.hasMenu = true;
        // A category SdkConfig knows shows its remote icon; otherwise the bundled newest-topics
        // icon is used.
        SdkConfig.CategoryItem category = SdkConfig.getCategory(categoryId);
        if(category != null){
            item.iconUrl = category.iconUrl;
        }else{
            item.iconResId = R.drawable.kt_newest;
        }
        tabItems.add(item);

        item = new TabItem(1, context.getString(R.string.kt_follow),0);
        tabItems.add(item);

        // The video tab is appended last and only when video is available, so tag 2 exists only in
        // that case.
        if (VideoSupport.isAvailable()) {
            pageClasses.add(VideoListController.class);
            item = new TabItem(2, context.getString(R.string.kt_video), 0);
            tabItems.add(item);
        }
    }

    public FlipperController getTabNavigator() {
        return pageManager;
    }

    @Override
    public void configurePage(PageConfig config) {
        super.configurePage(config);
        config.useStatusBarInset = true;
        config.quickActionIcon = -1;

        config.titleBarConfig = new TitleBarConfig();
        config.titleBarConfig.title = context.getResources().getString(R.string.kt_community);

        TitleBarButton titleBarButton = new TitleBarButton();
        titleBarButton.iconRes = R.drawable.kt_toogle_displaymode;
        // The drawable level starts at the current read mode, so the icon matches the mode before
        // any click.
        titleBarButton.level = AppSettings.communityReadMode;
        titleBarButton.listener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final ImageView imageView = (ImageView)v.findViewById(R.id.kt_icon);
                final LevelListDrawable levelListDrawable = (LevelListDrawable)imageView.getDrawable();
                // toggle between read modes 1 and 2
                if (AppSettings.communityReadMode == 1) {
                    // Mode 1 becomes 2 and any other value becomes 1, so both 0 and 2 turn into 1;
                    // the new value then sets the icon level and is broadcast as notification
                    // 2026.
                    AppSettings.communityReadMode = 2;
                } else {
                    AppSettings.communityReadMode = 1;
                }
                levelListDrawable.setLevel(AppSettings.communityReadMode);
                NotificationCenter.postNotification(new Notification(2026));
            }

        };
        config.titleBarConfig.addButton(titleBarButton);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // Tapping position 0 opens the category menu; this listener ignores taps on other
        // positions.
        tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        showCategoryMenu(view);
                        break;
                    default:
                        break;
                }
            }
        });

        // The page is shown before the followed-topics request starts, so the tabs do not wait for
        // the network.
        super.show();

        // For a positive id, every matching SdkConfig entry writes its name into the topic text
        // view.
        if (categoryId > 0) {
            ArrayList<SdkConfig.CategoryItem> categories = SdkConfig.categories;
            for (SdkConfig.CategoryItem item : categories) {
                if(item.id == categoryId){
                    TextView textView = (TextView)view.findViewById(R.id.kryptanium_topic_textview);
                    textView.setText(item.name);
                }
            }

        }

        // Only signed-in users ask for followed topics, so for others showRecommend and the
        // new-content mark stay untouched.
        if (LoginManager.isLoggedIn()) {
            TopicApi.listFollowedTopics(0, 1, new RequestListenerAdapter() {

                @Override
                public void onResult(Request request, boolean success, Object resultObject, Object userObject) {
                    // The reply can arrive after the page is destroyed; returning early keeps it
                    // from touching that page.
                    if (isDestroyed())
                        return;
                    hideLoading();
                    if (success) {
                        Paginator items = (Paginator)resultObject;
                        if (items != null) {
                            ArrayList<JsonParsable> notifyItems = items.getItems();
                            // A non-empty list turns recommendations off and an empty one turns
                            // them on; a failed request or a null paginator leaves showRecommend
                            // as it was.
                            if (notifyItems != null && !notifyItems.isEmpty()) {
                                showRecommend = false;
                                Object obj = notifyItems.get(0);
                                // Only the first item is checked, and only when it is a TopicItem.
                                if (obj instanceof TopicItem) {
                                    TopicInfo info = (TopicInfo)((TopicItem)obj).topic;
                                    lastFollowCreateTime = info.createTime;
                                    // This local shadows the field, so the comparison below
                                    // reaches the field through TopicListPage3.this. With 1500
                                    // fetched and 1000 stored, 1500 > 1000 marks tab 1 as new;
                                    // with nothing stored, the default 0 makes any positive time
                                    // count as new.
                                    long lastFollowCreateTime = Persistence.getPreferences(context).getLong("kt_last_follow_topic_createtime", 0L);
                                    if(TopicListPage3.this.lastFollowCreateTime > lastFollowCreateTime){
                                        setNewMsg(1, true);
                                    }
                                }
                            } else {
                                showRecommend = true;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean usesFrameStyle() {
        return true;
    }

    @Override
    public BasePage createPage(TabItem item)
    {
        // The incoming pageId is used as the source only while fromTabView is set; since it is
        // cleared below, every later page gets "navigation".
        String source = pageId;
        if(fromTabView){
            source = pageId;
        }else{
            source = "navigation";
        }

        fromTabView = false;

        int tag = item.id;
        BasePage page = null;

        Intent intent = new Intent();
        intent.putExtra("pageSource", source);

        switch(tag) {
            case 0:
                intent.putExtra("category_id", categoryId);
                page = new CategoryTopicListPage(SdkCore.getCurrentContext(), intent, null);
                break;
            case 1:
                // Opening the follow tab clears its new mark and stores lastFollowCreateTime, so
                // the check in onViewCreated later flags only topics newer than this visit.
                if(LoginManager.isLoggedIn()){
                    setNewMsg(1, false);
                    SharedPreferences.Editor editor = Persistence.getEditor(SdkCore.getCurrentContext());
                    editor.putLong("kt_last_follow_topic_createtime", lastFollowCreateTime);
                    editor.commit();
                    // A non-empty follow list forces recommendations off even if the
                    // followed-topics reply was empty; signed-out users get no "isShowRecommend"
                    // extra.
                    if(FollowListManager.followIds != null && !FollowListManager.followIds.isEmpty()){
                        showRecommend = false;
                    }
                    intent.putExtra("isShowRecommend", showRecommend);
                }

                page = new FollowPage(context, intent, null);
                break;
            case 2:
                page = new VideoListController(context, intent, null);
                break;
            // An unknown tag makes createPage return null.
            default:
                break;
        }
        return page;
    }

    void showCategoryMenu(View anchorView) {
        // The menu lists all topics as id 0 with a drawable resource, then one item per category
        // with its icon URL; bindImage tells them apart by the type of the image path.
        ActionMenuBuilder menuBuilder = new ActionMenuBuilder(this.context);
        ArrayList<SdkConfig.CategoryItem> categories = SdkConfig.categories;
        PhotoMenuItem item = new PhotoMenuItem(this.context);
        item.setItemId(0);
        item.setTitle(R.string.kt_all_topics);
        item.setImagePath(Integer.valueOf(R.drawable.kt_newest));
        menuBuilder.addItem(item);
        int i = 1;
        for (SdkConfig.CategoryItem o : categories) {
            item = new PhotoMenuItem(this.context);
            item.setItemId(o.id);
            item.setTitle(o.name);
            item.setImagePath(o.iconUrl);
            menuBuilder.addItem(item);
            if(o.id == categoryId){
            }
            i++;
        }

        PopupMenuHelper.MenuParams p = new PopupMenuHelper.MenuParams();
        p.menu = menuBuilder;
        p.anchorView = anchorView;
        // The popup bounds are the window frame shrunk by the title bar height at the top and by
        // an eighth of it at the bottom: a window from 0 to 1920 with a 160-pixel bar gives top
        // 160 and bottom 1900.
        p.bounds = new Rect(ScreenInfo.windowFrame);
        p.bounds.top += ScreenInfo.titleBarFrame.height();
        p.bounds.bottom -= ScreenInfo.titleBarFrame.height() / 8;

        p.styleConfig = new MenuDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuDialog menuDialog, MenuItem item) {
                int id = item.getItemId();
                String title = (String)item.getTitle();
                // Looked up before setCategoryId runs; an id SdkConfig lacks yields null and the
                // bundled icon below.
                SdkConfig.CategoryItem categoryItem = SdkConfig.getCategory(id);
                setCategoryId(id, title);
                // The first tab's label and icon are rewritten in place to match the choice.
                TabItem tab = (TabItem)tabView.getAdapter().getItem(0);
                tab.text = title;
                // When getCategory returns null, the tab falls back to the bundled icon. Only one
                // of iconResId and iconUrl is left set, so the tab shows a single icon source.
                if(categoryItem == null){
                    tab.iconResId = R.drawable.kt_newest;
                    tab.iconUrl = null;
                }else{
                    tab.iconResId = -1;
                    tab.iconUrl = categoryItem.iconUrl;
                }
                // The 2018 notification carries the id in firstInt for CategoryTopicListPage; it
                // is posted even when setCategoryId ignored an unchanged id.
                final Notification notification = new Notification(2018);
                notification.firstInt = id;
                NotificationCenter.postNotification(notification);
                // Selecting tab 0 brings the category list forward after the change.
                tabView.selectTab(0);
            }
        };

        ImageMenu imageMenu = new ImageMenu();
        imageMenu.itemSize = this.context.getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
        imageMenu.imageBinder = new ImageMenu.ImageBinder() {
            @Override
            public void bindImage(ImageView view, MenuItem item) {
                PhotoMenuItem photoItem = (PhotoMenuItem) item;
                Object obj = photoItem.getImagePath();
                // Integer paths are drawable resources; String paths are URLs loaded through the
                // thumbnail cache at AppConfig.largeIconSize in both dimensions.
                if (obj instanceof Integer) {
                    view.setImageResource((Integer)obj);
                } else if (obj instanceof String) {
                    ImageLoader loader = new ImageLoader(view, ImageCacheManager.getThumbnailCache());
                    String url = AppUtils.buildImageUrl((String)obj, AppConfig.largeIconSize, AppConfig.largeIconSize);
                    loader.loadImage(url, view, true);
                }
            }
        };
        p.popupConfig = imageMenu;

        super.showPopupMenu(p);
    }

    void setCategoryId(int id, String title) {
        // Nothing changes once the page is destroyed or when the id is the same, so picking the
        // current category again keeps topicCache.
        if (!isDestroyed() && categoryId != id) {
            categoryId = id;
            if(topicCache != null)
                topicCache.clear();
            else
                topicCache = new Hashtable<String, String>();
        }
    }
}
