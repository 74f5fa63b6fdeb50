/*
 * Builds a landing screen of up to seven sections (featured, categories, recommended, collections,
 * rising topics, top influencers, highest-growth players), and an XML resource decides which of
 * them exist and in what order. onViewCreated inflates the enabled section layouts and requests
 * the main page data. onResult copies that data into the list fields and calls showSections, which
 * shows or hides each section and posts one handler message per section, 10 ms apart;
 * handleMessage routes each message code to its render method. The end of showSections starts a
 * second request for growth players, which are rendered through message 7. Notifications reload
 * data, and a follow notification removes followed players from the gallery row.
 */
package com.elmetia.hot;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.user.FollowListManager;
import com.elmetia.pagination.ForumHomeData;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.topic.create.TopicReplyPage;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.i.page.PageUtils;
import com.elmetia.context.PagesManager;
import com.elmetia.context.UserPagerAdapter;
import com.elmetia.context.PostListAdapter;
import com.elmetia.open.KTError;
import com.elmetia.adapter.CategoryAdapter;
import com.elmetia.adapter.RecommendedTopicItem;
import com.elmetia.adapter.RisingTopicItem;
import com.elmetia.adapter.FeaturedTopicItem;
import com.elmetia.adapter.CollectionAdapter;
import com.elmetia.adapter.ItemGroup;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.CollectionInfo;
import com.elmetia.model.Paginator;
import com.elmetia.model.JsonParsable;
import com.elmetia.cache.Request;
import com.elmetia.errors.RequestManager;
import com.elmetia.widget.HorizontalListAdapter;
import com.elmetia.widget.KTHorizontalListView;
import com.elmetia.widget.KTListViewInScrollView;
import com.elmetia.widget.TouchListener;
import com.elmetia.context.SdkCore;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.page.BasePage;
import com.elmetia.topic.create.CollectionsListController;
import com.elmetia.topic.create.CollectionsDetailController;
import com.elmetia.topic.create.RecommendTopicPage;
import com.elmetia.influencers.InfluencersPage;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.image.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Hot!
 */
@TargetApi(5)
public class HotPage extends BasePage implements ItemActionListener {
    /** The hot page request id. */
    public int hotPageRequestId;
    /** The influencers request id. */
    public int influencersRequestId;

    /** The container of the gallery. */
    public LinearLayout growthPlayersRow;
    /** section config meta data. */
    public ArrayList<LandingItem> landingItems;
    /** The featured topics. */
    public ArrayList<TopicInfo> featuredTopics;
    /** The categories. */
    public ArrayList<SdkConfig.CategoryItem> categories;
    /** The recommended topics. */
    public ArrayList<TopicInfo> recommendedTopics;
    /** The collections. */
    public ArrayList<CollectionInfo> collections;
    /** The rising topics. */
    public ArrayList<TopicInfo> risingTopics;
    /** The top influencers. */
    public ArrayList<JsonParsable> topInfluencers;
    /** The highest growth players. */
    public ArrayList<JsonParsable> highestGrowthPlayers;

    /**
     * Set from the server's collection flag in onResult; showCollections shows the "more" row only
     * when it is true.
     */
    public boolean hasMoreCollections;

    /**
     * Every list starts empty. initialize later resets all of them to null before the base class
     * runs.
     */
    public HotPage(Context ctx, Intent intent, HashMap<String, Object> extra) {
        super(ctx, intent, extra);
        featuredTopics = new ArrayList<TopicInfo>();
        categories = new ArrayList<SdkConfig.CategoryItem>();
        recommendedTopics = new ArrayList<TopicInfo>();
        collections = new ArrayList<CollectionInfo>();
        risingTopics = new ArrayList<TopicInfo>();
        topInfluencers = new ArrayList<JsonParsable>();
        highestGrowthPlayers = new ArrayList<JsonParsable>();
        hasMoreCollections = false;
    }

    /**
     * The title bar shows a logo when feature 6 is enabled and the "what's hot" string otherwise.
     * eventIds lists the notifications this page takes; onNotification acts on 2000–2003 and 4002.
     * clickIds are the three "more" rows that onViewClick handles.
     */
    @Override
    public void configurePage(PageConfig page) {
        super.configurePage(page);
        page.layoutResId = R.layout.kryptanium_hot_layout;
        page.pageId = "home";
        page.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        if (SdkConfig.isFeatureEnabled(6)) {
            page.titleBarConfig.showLogo = true;
        } else {
            page.titleBarConfig.title = context.getString(R.string.kt_whats_hot);
        }
        page.eventIds = new int[]{2001, 2003, 2000, 2002, 3007, 4002};
        page.clickIds = new int[] {
                R.id.kryptanium_hot_recommended_topic_more_layout,
                R.id.kryptanium_hot_collections_more_layout,
                R.id.kryptanium_hot_top_influencers_more_layout};

    }

    /**
     * Prunes players the user now follows from the gallery, then subscribes to 2028, the
     * notification onNotification treats as a new follow; onPause removes this observer again, so
     * the two must stay paired.
     */
    @Override
    public void loadMessages(Context context) {
        super.loadMessages(context);
        removeFollowedGrowthPlayers();
        NotificationCenter.addObserver(this, 2028);
    }

    public void removeFollowedGrowthPlayers() {
        // growthPlayersRow is only assigned in showGallery, so nothing is removed until the gallery has been
        // shown at least once.
        if (highestGrowthPlayers == null || growthPlayersRow == null) return;

        // Followed players are only collected during the scan and removed afterwards. Removing
        // inside the index loop would shift later indices and break the rule that child i of
        // growthPlayersRow belongs to highestGrowthPlayers entry i. Example: players [A, B, C]
        // with B followed gives {child 1 → B}, and after removal both the list and the row hold
        // two entries.
        Map<View, JsonParsable> map = Collections.synchronizedMap(new HashMap<View, JsonParsable>());
        for (int i = 0; i < highestGrowthPlayers.size(); ++i) {
            boolean exist = false;
            for (String id : FollowListManager.followIds) {
                // Each entry is cast to UserInfo2, so the list must only contain UserInfo2
                // objects.
                if (((UserInfo2)highestGrowthPlayers.get(i)).userId.equals(id)) {
                    exist = true;
                    break;
                }
            }
            if (exist) map.put(growthPlayersRow.getChildAt(i), highestGrowthPlayers.get(i));
        }

        Set<Map.Entry<View, JsonParsable>> iterator = map.entrySet();
        for (Map.Entry<View, JsonParsable> entry : iterator) {
            highestGrowthPlayers.remove(entry.getValue());
            growthPlayersRow.removeView(entry.getKey());
        }

        // No highest growth players left after removing the followed ones: reload them.
        if (highestGrowthPlayers.size() == 0) {
            // Starts a fresh recommended-users request; its reply refills the list through the
            // influencersRequestId branch of onResult.
            loadInfluencers();
        }
    }

    /**
     * Stops 2028 notifications while paused, matching the observer added in loadMessages.
     */
    @Override
    public void onPause(Context context) {
        super.onPause(context);
        NotificationCenter.removeObserver(this, 2028);
    }

    @Override
    public void initialize(Context context) {
        // All section lists are dropped here before the base initialization.
        featuredTopics = null;
        categories = null;
        recommendedTopics = null;
        collections = null;
        risingTopics = null;
        topInfluencers = null;
        highestGrowthPlayers = null;
        hasMoreCollections = false;
        super.initialize(context);
    }

    /**
     * Inflates the enabled sections and starts loading the hot data.
     */
    @Override
    public void onViewCreated(Context context, View rootView) {
        // Section layouts are inflated into rootView's page container before the base setup and
        // the data request. The handler messages from showSections later expect these views to
        // exist.
        inflateSections();

        super.onViewCreated(context, rootView);
        super.showLoading();
        // refreshCache is false here, so a cached reply within the short expiry may be used.
        // Refreshes and notifications pass true instead.
        loadHotData(false);
        if ("show".equals(pageId)) {
            AppUtils.notifyIntegrateTaskComplete("community_open");
        }
    }

    /**
     * Sections are appended to the page container in the order the config lists them, so the XML
     * order is the on-screen order. Disabled items and unknown keys inflate nothing, and a key
     * listed twice would inflate its layout twice.
     */
    public void inflateSections() {
        // The parent of all layouts to be inflated
        LinearLayout page = (LinearLayout) ((ViewGroup) rootView)
                .findViewById(R.id.kryptanium_hot_page_layout);

        // Kept in a field because isSectionEnabled reads it for every section each time data
        // arrives.
        landingItems = loadLandingConfig();
        LayoutInflater inflater = LayoutInflater.from(SdkCore.getCurrentContext());

        for (LandingItem item : landingItems) {
            if (item.key.equals("featuredTopic") && item.enabled) {
                // Inflate layout on demand
                inflater.inflate(R.layout.kryptanium_hot_featured_topic_layout, page);

            } else if (item.key.equals("categories") && item.enabled) {
                inflater.inflate(R.layout.kryptanium_hot_categories_layout, page);

            } else if (item.key.equals("recommendedTopic") && item.enabled) {
                inflater.inflate(R.layout.kryptanium_hot_recommended_topic_layout, page);

            } else if (item.key.equals("collections") && item.enabled) {
                inflater.inflate(R.layout.kryptanium_hot_collections_layout, page);

            } else if (item.key.equals("risingTopic") && item.enabled) {
                inflater.inflate(R.layout.kryptanium_hot_rising_topic_layout, page);

            } else if (item.key.equals("topInfluencers") && item.enabled) {
                inflater.inflate(R.layout.kryptanium_hot_top_influencers_layout, page);

            } else if (item.key.equals("highestGrowthPlayer") && item.enabled) {
                inflater.inflate(R.layout.kryptanium_hot_highest_growth_players_layout, page);

            }
        }

    }

    /**
     * Returns the enabled flag of the first item with a matching key, and false when the key is
     * absent. landingItems must already be set by inflateSections.
     */
    public boolean isSectionEnabled(String key) {
        for (LandingItem item : landingItems)
            if (item.key.equals(key))
                return item.enabled;
        return false;
    }

    /**
     * Walks the pull-parser events to the end of the document and builds one LandingItem per
     * <item> start tag. The parser advances with next() at the bottom of the loop.
     */
    public ArrayList<LandingItem> loadLandingConfig() {
        ArrayList<LandingItem> list = new ArrayList<LandingItem>();
        Resources res = SdkCore.getCurrentContext().getResources();
        XmlResourceParser parser = res.getXml(R.xml.kt_landing_page_config);
        try {
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG
                        && parser.getName().equals("item")) {
                    LandingItem li = new LandingItem();
                    // The key is read by attribute name, but the enabled flag below is read by
                    // position.
                    li.key = parser.getAttributeValue(null, "key");
                    // The attribute at index 1 is parsed as an integer, and any value above zero
                    // enables the section. Example: "1" gives true, "0" or "-1" gives false. A
                    // non-numeric value throws NumberFormatException, which is not caught here.
                    li.enabled = Integer.parseInt(parser.getAttributeValue(1)) > 0;
                    list.add(li);
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            // On a parser or I/O error, the items read so far are still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * The returned request id is stored so onResult can tell this reply from the influencers
     * reply, and it is registered with the page through addRequestTag. fromServer maps straight to
     * refreshCache.
     */
    public void loadHotData(boolean fromServer) {
        RequestManager.RequestOptions options = RequestManager.RequestOptions.obtain();
        options.refreshCache = fromServer;
        options.cacheMillis = AppConfig.shortCacheExpiry;
        options.addFlag(2);
        hotPageRequestId = MessageApi.getMainPageFeature(options, this);
        super.addRequestTag(hotPageRequestId);
    }

    public void loadInfluencers() {
        // Each call overwrites influencersRequestId, so only the reply to the latest call matches
        // in onResult.
        influencersRequestId = TopicApi.listRecommendedUsers(null, this);
        super.addRequestTag(influencersRequestId);
    }

    /**
     * Both requests are routed here by comparing req.tag with the stored ids. Replies that arrive
     * after the page is destroyed are dropped before any view is touched.
     */
    @Override
    public void onResult(Request req, boolean success, Object result, Object error) {
        if (isDestroyed()) {
            return;
        }
        hideLoading();
        if (req.tag == hotPageRequestId) {
            if (success) {
                ForumHomeData homeData = (ForumHomeData) result;
                if (homeData!=null) {
                    // Counts the featured topics copied. The check after each add stops the loop
                    // once ten are in, so 15 featured topics from the server become 10.
                    int i=0;
                    if (featuredTopics!=null) {
                        featuredTopics.clear();
                    }
                    for (TopicInfo topic : homeData.featuredTopics) {
                        featuredTopics.add(topic);
                        i++;
                        if (i>9) {
                            break;
                        }
                    }


                    if (risingTopics!=null) {
                        risingTopics.clear();
                    }
                    // Unlike featured topics, rising topics and the lists below are copied without
                    // a cap.
                    risingTopics.addAll(homeData.popularTopics);

                    if (categories !=null) categories.clear();
                    categories.addAll(homeData.topicCategories);

                    if (recommendedTopics !=null) recommendedTopics.clear();
                    recommendedTopics.addAll(homeData.highlightTopics);

                    if (collections !=null) collections.clear();
                    // Read before the collections are copied. showCollections uses it to decide
                    // whether the "more" row shows.
                    hasMoreCollections = homeData.collectionMore;
                    collections.addAll(homeData.collections);

                    if (topInfluencers!=null) topInfluencers.clear();
                    topInfluencers.addAll(homeData.influenceTops);

                    // A null reply body leaves the lists unchanged and renders nothing.
                    showSections();

                }

            } else {
                // On failure, the error object is cast to KTError, its description is shown as a
                // toast, and the page content is hidden.
                KTError ke = (KTError) error;
                AppUtils.showToast(ke.description);
                super.hide();
            }

        } else if (req.tag == influencersRequestId) {
            if (success) {
                Paginator pg = (Paginator) result;
                if (highestGrowthPlayers != null) {
                    highestGrowthPlayers.clear();
                }

                if (pg != null) {
                    // The gallery renders only when a paginator came back. super.show runs on any
                    // successful reply, even when pg is null.
                    highestGrowthPlayers.addAll(pg.getItems());
                    showHighestGrowthSection();
                }
                super.show();
            } else {
                super.hide();
            }
        }
    }

    /**
     * Each section is shown only when its config key is enabled and its list is non-null and
     * non-empty; otherwise its layout is set to GONE. The early return on a null rootView also
     * skips the loadInfluencers call at the end.
     */
    public void showSections() {
        super.show();
        // This local copy shadows the field for the rest of the method.
        View rootView = this.rootView;
        if (rootView==null) {
            return;
        }
        // Sections are filled one after another, 10 ms apart.
        int delay = 0;
        if (isSectionEnabled("featuredTopic") && featuredTopics !=null
                && featuredTopics.size() > 0) {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_featured_topic_layout)) != null) {
                v.setVisibility(View.VISIBLE);
            }

            Message m = getHandler().obtainMessage(1,
                    featuredTopics);
            // The first section renders at once. Each later message waits the current delay. With
            // every section filled, the delays are categories 10 ms, recommended 20, collections
            // 30, rising 40, influencers 50; if featured is empty, categories goes at 0.
            m.sendToTarget();
            delay += 10;

        } else {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_featured_topic_layout)) != null) {
                v.setVisibility(View.GONE);
            }
        }

        if (isSectionEnabled("categories")
                && categories !=null && categories.size() > 0) {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_categories_layout)) != null) {
                v.setVisibility(View.VISIBLE);
            }

            Message m = getHandler().obtainMessage(3,
                    categories);
            getHandler().sendMessageDelayed(m, delay);
            delay += 10;
        } else {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_categories_layout)) != null) {
                v.setVisibility(View.GONE);
            }
        }

        if (isSectionEnabled("recommendedTopic")
                && recommendedTopics !=null && recommendedTopics.size() > 0) {

            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_recommended_topic_layout)) != null) {
                v.setVisibility(View.VISIBLE);
            }

            Message m = getHandler().obtainMessage(4,
                    recommendedTopics);
            getHandler().sendMessageDelayed(m, delay);
            delay += 10;
        } else {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_recommended_topic_layout)) != null) {
                v.setVisibility(View.GONE);
            }
        }

        if (isSectionEnabled("collections")
                && collections !=null && collections.size() > 0) {

            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_collections_layout)) != null) {
                v.setVisibility(View.VISIBLE);
            }

            Message m = getHandler().obtainMessage(5, collections);
            getHandler().sendMessageDelayed(m, delay);
            delay += 10;
        } else {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_collections_layout)) != null) {
                v.setVisibility(View.GONE);
            }
        }

        if (isSectionEnabled("risingTopic")
                && risingTopics !=null && risingTopics.size() > 0) {

            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_rising_topic_layout)) != null) {
                v.setVisibility(View.VISIBLE);
            }

            Message m = getHandler().obtainMessage(2,
                    risingTopics);
            getHandler().sendMessageDelayed(m, delay);
            delay += 10;
        } else {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_rising_topic_layout)) != null) {
                v.setVisibility(View.GONE);
            }
        }

        if (isSectionEnabled("topInfluencers")
                && topInfluencers !=null && topInfluencers.size() > 0) {

            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_top_influencers_layout)) != null) {
                    v.setVisibility(View.VISIBLE);
            }

            Message m = getHandler().obtainMessage(6,
                    topInfluencers);
            getHandler().sendMessageDelayed(m, delay);
            delay += 10;
        } else {
            View v;
            if ((v=rootView.findViewById(R.id.kryptanium_hot_top_influencers_layout)) != null) {
                v.setVisibility(View.GONE);
            }
        }

        // The highest-growth section is not rendered here. It waits for this request, and onResult
        // then calls showHighestGrowthSection.
        loadInfluencers();
    }

    /**
     * Same visibility rule as the other sections. Message 7 is sent without delay and ends in
     * showGallery.
     */
    public void showHighestGrowthSection() {
        View v = rootView;
        if (v==null) {
            return;
        }
        if (isSectionEnabled("highestGrowthPlayer")
                && highestGrowthPlayers !=null && highestGrowthPlayers.size() > 0) {
            View s;
            if ((s=v.findViewById(R.id.kryptanium_hot_highest_growth_players_layout)) != null) {
                s.setVisibility(View.VISIBLE);
            }
            Message m = getHandler().obtainMessage(7,
                    highestGrowthPlayers);
            m.sendToTarget();
        } else {
            View s;
            if ((s=v.findViewById(R.id.kryptanium_hot_highest_growth_players_layout)) != null) {
                s.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the items of the pager, creating its adapter if needed.
     * @param lv the pager
     * @param newPagers new adapter pagers
     */
    static void setPagerAdapter(ViewPager lv, ArrayList newPagers) {
        // An existing adapter is cast to UserPagerAdapter and given the new items; otherwise a new
        // one is created. A pager carrying another adapter type would fail the cast.
        if (lv==null) {
            return;
        }
        UserPagerAdapter adapter = (UserPagerAdapter)lv.getAdapter();
        if (adapter!=null) {
            adapter.setItems(newPagers);
            adapter.notifyDataSetChanged();
        } else {
            lv.setAdapter(new UserPagerAdapter(SdkCore.getCurrentContext(), newPagers));
        }
    }

    static void setListAdapter(AdapterView lv, ArrayList newItems) {
        if (lv==null) {
            return;
        }
        // Reuses the adapter found on the view after clearing its old items, or attaches a new
        // PostListAdapter on first use.
        PostListAdapter adapter = PostListAdapter.fromView(lv);
        if (adapter!=null) {
            adapter.clearItems();
            adapter.setItems(newItems);
            adapter.notifyDataSetChanged();
        } else {
            lv.setAdapter(new PostListAdapter(SdkCore.getCurrentContext(), lv, newItems));
        }
    }

    /**
     * Show featured topics.
     * 
     * @param topics the featured topics
     */
    public void showFeaturedTopics(final ArrayList<TopicInfo> topics) {
        // One FeaturedTopicItem per topic. A null list gives an empty pager.
        final ArrayList<FeaturedTopicItem> items = new ArrayList<FeaturedTopicItem>();
        items.clear();
        int size = 0;
        if (topics !=null) {
            size = topics.size();
        }
        for (int i = 0; i < size; i++) {
            items.add(new FeaturedTopicItem(topics.get(i), this));
        }
        final ViewPager vp = (ViewPager)rootView.findViewById(R.id.kryptanium_hot_featured_topic_vp);
        if (vp!=null) {
                ViewGroup.LayoutParams lp = vp.getLayoutParams();
                // The pager is two fifths as tall as the screen is wide; a 1080-pixel width gives
                // 432.
                lp.height = ScreenInfo.bounds.width() * 2 / 5;
                vp.setLayoutParams(lp);
                setPagerAdapter(vp, items);

            int pageCount = vp.getAdapter().getCount();
            if (pageCount > 0) {
                // The starting page cycles with getPageViewCount. Example: 5 views and 3 pages
                // give (5 − 1) % 3 = 1, the second page. The check above keeps an empty adapter
                // from dividing by zero.
                vp.setCurrentItem((getPageViewCount() - 1) % pageCount);
            }
        }
    }

    /**
     * The parameter shadows the categories field, and the click listener below reads this
     * parameter.
     */
    public void showCategories(final ArrayList<SdkConfig.CategoryItem> categories) {


        ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();

        int size = 0;
        if (categories != null) {
            size = categories.size();
        }
        for (int i = 0; i < size; i++) {
            items.add(new CategoryAdapter(categories.get(i), this));
        }


        KTHorizontalListView hlv = (KTHorizontalListView) rootView
                .findViewById(R.id.kryptanium_hot_categories_lv);

        // A new adapter is built on every call. Item positions match list indexes one to one,
        // which the click handler relies on.
        hlv.setAdapter(new HorizontalListAdapter(items));

        hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position indexes the same list the adapter was built from. The category id is
                // passed as a string to the "topics" page, tagged with the "hot_category" source.
                SdkConfig.CategoryItem item = categories.get(position);

                ArrayList<String> data = new ArrayList<String>();

                data.add(String.valueOf(item.id));
                PagesManager.openPage("topics", data, "hot_category");

            }
        });
    }

    public void showRecommendedTopics(ArrayList<TopicInfo> topics) {
        ArrayList<RecommendedTopicItem> items = new ArrayList<RecommendedTopicItem>();
        ArrayList<ItemGroup> groupItems = new ArrayList<ItemGroup>();

        items.clear();
        int size = 0;
        if (topics !=null) size = topics.size();
        for (int i = 0; i < size; i++) {
            items.add(new RecommendedTopicItem(topics.get(i), this));
        }

        // Topics are paired two per pager page. An odd count leaves the last group with one item;
        // 5 topics give 3 groups.
        for (int i = 0; i < items.size(); i += 2) {
            ItemGroup itemGroup = new ItemGroup(
                    context.getResources().getDimensionPixelSize(R.dimen.kt_content_padding));
            if (i < items.size()) {
                itemGroup.addItem(items.get(i));
            }
            if (i + 1 < items.size()) {
                itemGroup.addItem(items.get(i + 1));
            }
            groupItems.add(itemGroup);
        }

        final ViewPager vp = (ViewPager)rootView.findViewById(R.id.kryptanium_hot_recommended_topic_vp);

        if (vp!=null) {

                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
                Resources res = context.getResources();
                lp = vp.getLayoutParams();
                // Screen width minus three side paddings, halved, gives one column's width. That
                // is scaled by the short/long image integers, with multiplication before integer
                // division, and 30 dp is added for the text below. Example: width 1080 and padding
                // 30 give a 495-pixel column before scaling.
                lp.height = ((ScreenInfo.bounds.width() - res
                        .getDimensionPixelSize(R.dimen.kryptanium_layout_paddingLeft) * 3) / 2)
                        * res.getInteger(R.integer.kt_hot_image_short)
                        / res.getInteger(R.integer.kt_hot_image_long)
                        + ViewUtils.dpToPx(SdkCore.getCurrentContext(), 30);
                vp.setLayoutParams(lp);
                setPagerAdapter(vp, groupItems);


            int pageCount = vp.getAdapter().getCount();
            if (pageCount > 0) {
                vp.setCurrentItem((getPageViewCount() - 1) % pageCount);
            }
            View v = rootView.findViewById(R.id.kryptanium_hot_recommended_topic_more_layout);
            // Only the touch listener is set here; clicks on this row reach onViewClick through
            // the page's clickIds.
            v.setOnTouchListener(new TouchListener());
        }
    }

    /**
     * At most the first two collections are listed, whatever the server returns.
     */
    public void showCollections(ArrayList<CollectionInfo> collectionInfos) {

        ArrayList<CollectionAdapter> items = new ArrayList<CollectionAdapter>();

        int size = 0;
        if (collectionInfos !=null) size = collectionInfos.size();
        if (size > 2) {
            size = 2;

        }
        for (int i = 0; i < size; i++) {
            items.add(new CollectionAdapter(this, collectionInfos.get(i)));
        }

        KTListViewInScrollView lv
                = (KTListViewInScrollView)rootView.findViewById(R.id.kryptanium_topic_listview);
        // The list is made non-focusable, so it does not take focus inside its scroll container.
        lv.setFocusable(false);

        View moreLayout = rootView.findViewById(R.id.kryptanium_hot_collections_more_layout);

        // The "more" row follows the flag captured in onResult, not the number of collections
        // shown here.
        if (hasMoreCollections) {
            moreLayout.setVisibility(View.VISIBLE);
            moreLayout.setOnTouchListener(new TouchListener());
        } else {
            moreLayout.setVisibility(View.GONE);
        }
        setListAdapter(lv, items);
    }

    /**
     * Rising topics use the same two-per-page grouping and pager height formula as
     * showRecommendedTopics.
     */
    public void showRisingTopics(ArrayList<TopicInfo> topics) {
        ArrayList<RisingTopicItem> items = new ArrayList<RisingTopicItem>();
        ArrayList<ItemGroup> groupItems = new ArrayList<ItemGroup>();
        items.clear();
        int size = 0;
        if (topics !=null) size = topics.size();
        for (int i = 0; i < size; i++) {
            items.add(new RisingTopicItem(topics.get(i), this));
        }

        // Example: 3 rising topics give groups [0, 1] and [2].
        for (int i = 0; i < items.size(); i += 2) {
            ItemGroup itemGroup = new ItemGroup(
                    context.getResources().getDimensionPixelSize(R.dimen.kt_content_padding));
            if (i < items.size()) {
                itemGroup.addItem(items.get(i));
            }
            if (i + 1 < items.size()) {
                itemGroup.addItem(items.get(i + 1));
            }
            groupItems.add(itemGroup);
        }

        final ViewPager vp = (ViewPager)rootView.findViewById(R.id.kryptanium_hot_rising_topic_vp);
        if (vp!=null) {

                Resources res = context.getResources();
                ViewGroup.LayoutParams lp = vp.getLayoutParams();
                lp.height = ((ScreenInfo.bounds.width() - res
                        .getDimensionPixelSize(R.dimen.kryptanium_layout_paddingLeft) * 3) / 2)
                        * res.getInteger(R.integer.kt_hot_image_short)
                        / res.getInteger(R.integer.kt_hot_image_long)
                        + ViewUtils.dpToPx(SdkCore.getCurrentContext(), 30);
                vp.setLayoutParams(lp);
                setPagerAdapter(vp, groupItems);

                int pageCount = vp.getAdapter().getCount();
                if (pageCount > 0) {
                    // Same rotating start page as the other pagers; an empty adapter is skipped.
                    vp.setCurrentItem((getPageViewCount() - 1) % pageCount);
                }

        }
    }

    public void showTopInfluencers(final ArrayList<JsonParsable> influencers) {
        final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.kt_hot_top_influencers_ll);
        HorizontalScrollView scrollView = (HorizontalScrollView) container.getParent();

        // In right-to-left locales, the scroll view is forced to left-to-right and mirrored by a
        // 180° Y rotation. Each newly inflated card below is rotated back and set right-to-left,
        // so the two rotations cancel on the card's content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
                scrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                scrollView.setRotationY(180);
            }
        }

        int size = 0;
        if (influencers != null) {
            size = influencers.size();
        }
        final LayoutInflater inflater = LayoutInflater.from(SdkCore.getCurrentContext());
        // Surplus cards from an earlier, longer list are removed from the end, leaving at most one
        // card per influencer.
        while (container.getChildCount() > size) {
            int p = container.getChildCount() - 1;
            container.removeViewAt(p);
        }

        for (int i = 0; i < size; ++i) {
            final int position = i;
            // Cards are filled one at a time, 50 ms apart; 4 influencers run at 0, 50, 100 and 150
            // ms. The posts run in position order, so each inflated card lands at the child index
            // equal to its position.
            container.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final UserInfo2 user = (UserInfo2) influencers.get(position);

                    View item;
                    // Cards left from an earlier render are reused and only rebound.
                    if (position < container.getChildCount()) {
                        item = container.getChildAt(position);
                    } else {
                        // With attachToRoot true, inflate returns the container itself, so the new
                        // card is read back as the child at this position.
                        ViewGroup itempane = (ViewGroup) inflater.inflate(R.layout.kryptanium_hot_item_top_influencer_layout, container, true);
                        item = itempane.getChildAt(position);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
                                item.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                item.setRotationY(180);
                            }
                        }
                    }

                    ImageView icon = (ImageView) item.findViewById(R.id.kt_item_avatar);

                    TextView tv_rank = (TextView) item.findViewById(R.id.kt_user_influence_rank);
                    ImageView img_rank = (ImageView) item.findViewById(R.id.kt_user_influence_rank_img);

                    TextView nickname = (TextView) item.findViewById(R.id.kt_item_nickname);
                    TextView bio = (TextView) item.findViewById(R.id.kt_user_bio);
                    TextView points = (TextView) item.findViewById(R.id.kt_user_influence_point);
                    TextView followers = (TextView) item.findViewById(R.id.kt_user_followers);

                    item.setOnTouchListener(new TouchListener());
                    item.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            // The click opens the user's page with the "hot_top_influencer_player"
                            // source tag; the throttled listener guards against rapid repeat taps.
                            PageUtils.openUserWithSource(HotPage.this, user, "hot_top_influencer_player");
                        }
                    });

                    ImageCacheManager.getInstance();
                    ImageLoader loader =
                            new ImageLoader(icon, ImageCacheManager.getThumbnailCache());
                    // Default avatar until the image is loaded
                    loader.setPlaceholder(R.drawable.kryptanium_default_icon_head);

                    PageUtils.loadAvatarSized(user.avatarUrl, loader, icon, false,
                            AppConfig.largeIconSize);

                    // Ranks 1 to 3 get medal images and hide the number. Any other rank shows its
                    // number as text on the "remaining" background. The rank is cast to int before
                    // the switch.
                    switch ((int) user.influence.rank) {
                        case 1:
                            img_rank.setVisibility(View.VISIBLE);
                            tv_rank.setVisibility(View.GONE);
                            img_rank.setImageResource(R.drawable.kt_icon_rank_1);
                            break;
                        case 2:
                            img_rank.setVisibility(View.VISIBLE);
                            tv_rank.setVisibility(View.GONE);
                            img_rank.setImageResource(R.drawable.kt_icon_rank_2);
                            break;
                        case 3:
                            img_rank.setVisibility(View.VISIBLE);
                            tv_rank.setVisibility(View.GONE);
                            img_rank.setImageResource(R.drawable.kt_icon_rank_3);
                            break;
                        default:
                            img_rank.setVisibility(View.GONE);
                            tv_rank.setVisibility(View.VISIBLE);
                            tv_rank.setText("" + user.influence.rank);
                            tv_rank.setBackgroundResource(R.drawable.kt_influence_rank_remaining);
                            break;
                    }
                    nickname.setText(user.nickname);
                    // The bio is wrapped in double quotes. A null bio shows the text null inside
                    // the quotes.
                    bio.setText("\"" + user.bio + "\"");
                    points.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_influence_points) + " "
                            + AppUtils.formatWithSeparator(user.influence.points, ',', 3));
                    followers.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_followers) + " "
                            + Tools.formatCount(user.followers));
                }
            }, i * 50);
        }

        View influencersMoreLayout = rootView.findViewById(R.id.kryptanium_hot_top_influencers_more_layout);
        influencersMoreLayout.setOnTouchListener(new TouchListener());
        // The influencer row scrolls back to its start after each rebuild.
        PageUtils.scrollToStart(context, (View) container.getParent());
    }

    public void showGallery(ArrayList<JsonParsable> highestGrowthPlayers) {
        // growthPlayersRow is kept so that removeFollowedGrowthPlayers can detach gallery views later.
        growthPlayersRow = (LinearLayout) rootView.findViewById(R.id.kt_gallery);
        PageUtils.bindHotPlayers(SdkCore.getCurrentContext(), rootView, growthPlayersRow, this, highestGrowthPlayers, "hot_highest_growth_player");
    }

    @Override
    public void onViewClick(View view) {
        // Only the three "more" rows listed in clickIds reach here. Each opens its full-list page
        // on top of this one.
        int id = view.getId();
        if (id == R.id.kryptanium_hot_recommended_topic_more_layout) {
            Intent intent=new Intent();
            RecommendTopicPage recommendedPage = new RecommendTopicPage(context, intent, null);
            super.openPage(context, recommendedPage);

        } else if (id == R.id.kryptanium_hot_collections_more_layout) {
            CollectionsListController collectionsPage = new CollectionsListController(
                    context, null, null);
            super.openPage(context, collectionsPage);

        } else if (id == R.id.kryptanium_hot_top_influencers_more_layout) {
            Intent intent=new Intent();
            InfluencersPage influencersPage = new InfluencersPage(context, intent, null);
            super.openPage(context, influencersPage);

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        // Messages still queued when the page is destroyed are consumed here without rendering.
        // Returning true marks them as handled.
        if(isDestroyed()) {
            return true;
        }
        super.handleMessage(msg);

        // One message code per section, as sent by showSections and showHighestGrowthSection
        switch (what) {
            case 1:
                showFeaturedTopics((ArrayList<TopicInfo>) msg.obj);
                break;
            case 3:
                showCategories((ArrayList<SdkConfig.CategoryItem>) msg.obj);
                break;
            case 4:
                showRecommendedTopics((ArrayList<TopicInfo>) msg.obj);
                break;
            case 5:
                showCollections((ArrayList<CollectionInfo>) msg.obj);
                break;
            case 2:
                showRisingTopics((ArrayList<TopicInfo>) msg.obj);
                break;
            case 6:
                showTopInfluencers((ArrayList<JsonParsable>) msg.obj);
                break;

            case 7:
                showGallery((ArrayList<JsonParsable>) msg.obj);
                break;
        }
        return true;
    }

    @Override
    public void onNotification(Notification event) {
        int id = event.notificationId;
        // Notifications 2000 to 2003 reload the main data, bypassing the cache. 4002 reloads only
        // the growth players, and 2028 shows a follow toast and prunes followed players.
        if (id == 2002
                || id == 2000
                || id == 2003
                || id == 2001) {
            loadHotData(true);
        } else if (id == 4002) {
            loadInfluencers();
        } else if (id == 2028) {
            AppUtils.showToastById(R.string.kt_follow_success);
            removeFollowedGrowthPlayers();
        }
    }

    @Override
    public void onItemAction(AbstractItem item, int action, Object data) {
        // Actions 1001, 3001 and 5001 open the topic reply page. The data object goes in as
        // "mode", and the source tag depends on the item's class. Items of any other class get a
        // null source. Action 4001 opens the collection detail page tagged "home_page"; other
        // actions are ignored.
        Intent intent=new Intent();
        switch (action) {
            case 1001:
            case 3001:
            case 5001:
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                extraData.put("mode", data);
                String pageSource = null;
                if (item instanceof FeaturedTopicItem) {
                    pageSource = "hot_featured_topics";
                } else if (item instanceof RecommendedTopicItem) {
                    pageSource = "hot_recommended_topics";
                } else if (item instanceof RisingTopicItem) {
                    pageSource = "hot_rising_topics";
                }
                intent.putExtra("pageSource", pageSource);
                TopicReplyPage replyPage = new TopicReplyPage(context, intent, extraData);
                super.openPage(context, replyPage);
                break;

            case 4001:
                // This reuses the extraData variable declared in the earlier case, since every
                // case of a switch shares one block scope.
                extraData = new HashMap<String, Object>();
                extraData.put("mode", data);
                extraData.put("source", "home_page");
                CollectionsDetailController detailPage =
                        new CollectionsDetailController(context, null, extraData);
                super.openPage(context, detailPage);
                break;

        }
    }

    @Override
    public boolean usesFrameStyle() {
        return true;
    }

    /**
     * The pull-to-refresh path reloads the page from the server. The refresh indicator is finished
     * right away, without waiting for the reply.
     */
    @Override
    public void scheduleNext() {
        super.scheduleNext();
        loadHotData(true);
        getPullRefreshView().finishRefresh();
    }

    /**
     * One <item> entry from the landing config: its section key and whether the section is shown.
     */
    static class LandingItem {
        public boolean enabled;
        public String key;
    }
}
