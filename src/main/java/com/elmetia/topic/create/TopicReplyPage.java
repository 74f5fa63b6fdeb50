/*
 * Displays one topic with its reply list, its header views, and its share, vote and moderation
 * actions. The constructor resolves the topic, onViewCreated calls loadTopic, and onResult routes
 * every response by matching request.tag against the request-id fields. Topic details either go
 * straight to setupHeaders or first fetch summaries for vote child topics. setupHeaders adds the
 * campaign, vote and detail headers and then calls loadReplyList; on the campaign path it waits
 * for the reward icons in onBatchLoaded. The reply page fills the list, and ad units are spliced
 * into it afterwards. Popup menus and the confirm dialog store their context in menuMessage and
 * pendingDialogMessage, whose what field is read back in onItemSelected and onClick, while
 * onNotification keeps counters, flags and rows in line with events raised elsewhere.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.DynamicViewAdapter;
import com.elmetia.adapter.TopicReplyAdapter;
import com.elmetia.adapter.VoteOptionItem;
import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.ads.PromotionManager;
import com.elmetia.ad.view.AdViewBuilder;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.common.InterstitialAds;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.AppSettings;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper.MenuParams;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.FeedItem;
import com.elmetia.model.ImageItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.ShareResult;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.model.VoteResult;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.pages.SubReplyPage;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.sns.SnsMessage;
import com.elmetia.draft.Draft;
import com.elmetia.draft.DraftManager;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topicview.DialogHelper;
import com.elmetia.topicview.TopicDetailView;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.BatchImageCallback;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the dialog listener for the delete confirmation, the batch-image callback for the
 * campaign reward icons, the item-action listener for reply rows and the detail header, and the
 * menu listener for both popup menus.
 */
@TargetApi(8)
public class TopicReplyPage extends BaseListPage implements DialogInterface.OnClickListener, BatchImageCallback, ItemActionListener, MenuDialog.OnItemSelectedListener
{
    /**
     * In this class the field is only cleared, in initialize.
     */
    public static CheckBox sharedCheckBox;

    /**
     * Each field keeps the id returned when its request is sent, and onResult compares request.tag
     * with these ids in a fixed order to pick the handler. A field stays 0 until its request is
     * first made.
     */
    public int               topicRequestId;
    public int               repliesRequestId;
    public int               summariesRequestId;
    public int               rewardClaimRequestId;
    public int               deleteRequestId;
    public int               voteRequestId;

    /**
     * topic is replaced by the server's object on every successful detail load. prevTopic then
     * holds the object that was shown before it.
     */
    public TopicInfo         topic;
    public TopicInfo         prevTopic;

    /**
     * Created lazily by setupHeaders, and reset to null by initialize and resetReplies so that the
     * next setup builds a fresh one.
     */
    public TopicDetailView   topicHeader;

    /**
     * Set by scheduleNext. The result handlers read it to choose between clearing the flag (a pull
     * refresh) and hiding the loading indicator (a normal load).
     */
    public boolean           pullRefreshing;
    /**
     * Computed once in the constructor; the campaign header is built only when this is true.
     */
    public boolean           snsBound;
    /**
     * Blocks loadData from sending a second reply request while one is pending. The replies branch
     * of onResult clears it on both success and failure.
     */
    public boolean           loadingMore = false;

    /**
     * what 0 with obj set to the reply row means a pending delete confirmation; onClick and the
     * delete success path both read obj.
     */
    Message                  pendingDialogMessage;
    Message                  menuMessage;
    /**
     * Both header views are null whenever they are not attached to the list, which is how the
     * show, hide and remove methods tell whether to inflate or add.
     */
    public View              campaignView;
    public View              voteView;

    /**
     * Ad position used by loadAdReplies to fill reply pages, and released again in initialize.
     */
    final PromoteManager     adManager   = PromotionManager.getPosition("ad_reply_list");

    /**
     * A draft handed in by the opener; onQuickAction reuses it only while its status is 0.
     */
    public Draft             sourceDraft;

    /**
     * The topic comes from the "mode" page param. Otherwise it comes from the first string of the
     * intent's "page-params" list, parsed as a long topic id. An empty list or a non-numeric id
     * throws here, so one of the two sources must be present.
     */
    public TopicReplyPage(Context context, Intent intent, HashMap<String, Object> pageParams)
    {
        super(context, intent, pageParams);
        topic = (TopicInfo) pageParams.get("mode");
        if (topic == null) {
            List<String> params = intent.getStringArrayListExtra("page-params");
            String id = params.get(0);
            TopicInfo topicInfo = new TopicInfo();
            topicInfo.topicId = Long.parseLong(id);
            topic = topicInfo;
        }
        sourceDraft = (Draft) pageParams.get("source_draft");
        // snsBound is true when any SNS channel is available, and setupHeaders requires it before
        // building the campaign header.
        snsBound = KTSNSUtils.getAvailableSns(this.context) != null;
    }

    @Override
    public void configurePage(PageConfig config)
    {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_topicreply_layout;
        config.animationStyle = 1;
        config.useStatusBarInset = true;
        config.pageId = "topic";

        config.titleBarConfig = new TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.hideAddButton = true;

        // The more button gets the id kt_titlebar_action, which onViewClick matches to open the
        // topic menu.
        config.titleBarConfig.addButton(R.drawable.kryptanium_more, this.getClickListener(), R.id.kt_titlebar_action, false);

        // The reply list is the only list this page registers.
        config.listIds = new int[] { R.id.kryptanium_topicrepley_listview };

        // These are string resources for the end-of-list and no-reply-yet texts.
        config.scrollIds = new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };

        // These notification ids match the cases handled in onNotification. 2001 is not listed here;
        // it is observed only after onQuickAction opens the reply composer.
        config.eventIds = new int[] { 2002, 2007, 2008, 2012, 2013, 2006, 2017, 4000, 2004, 2005, 2020, 2023, 2024, 2003 };

    }

    /**
     * Handles the title-bar more button and clicks on the campaign header.
     */
    @Override
    public void onViewClick(View v)
    {
        if (v.getId() == R.id.kt_titlebar_action) {

            MenuParams params = new MenuParams();
            params.anchorView = v;
            // Right-aligns the menu inside the content padding. With a 200px-wide anchor and 16px
            // padding, for example, the offset is 200 - 16 = 184.
            params.offsetX = params.anchorView.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.kt_content_padding);
            params.gravity = Gravity.TOP | Gravity.RIGHT;

            params.menu = new ActionMenuBuilder(context);
            ((Activity) context).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, params.menu);

            // The topic menu is trimmed before it is shown: delete needs the current user to be
            // the author, and manage needs a signed-in user whose adminLevel is not 0.
            // topic.author must be non-null here.
            if (topic != null) {

                if (!topic.author.isMine()) {
                    params.menu.removeItem(R.id.kt_menu_delete);
                }
                if (LoginManager.getLoginUser() == null || LoginManager.getLoginUser().adminLevel == 0) {
                    params.menu.removeItem(R.id.kt_menu_manage);
                }

                // what 0 marks the topic menu and what 1 the reply menu, and onItemSelected
                // dispatches on this value.
                menuMessage = new Message();
                menuMessage.what = 0;

                params.styleConfig = this;
                this.showPopupMenu(params);
            }
        }
        else if (v == campaignView) {
            // A campaign header click shares the topic with the header's share button as the popup
            // anchor.
            View button = campaignView.findViewById(R.id.kt_item_sharecampaign_button);
            shareTopic(button);
        }
    }

    @Override
    public void onViewCreated(Context context, View view)
    {
        super.onViewCreated(context, view);

        // listView must be assigned before loadTopic, because the result handlers use it directly.
        listView = (ListView) view.findViewById(R.id.kryptanium_topicrepley_listview);
        super.bindPullRefresh(listView);
        loadTopic();
    }

    /**
     * Shows the reply quick action only when the topic accepts replies; an icon of 0 sets no icon.
     * topic must be non-null.
     */
    public void refreshReplyButton()
    {
        BasePage.PageConfig config = super.getPageConfig();
        config.quickActionIcon = topic.canReply() ? R.drawable.kryptanium_reply_button_bg : 0;
        super.updateQuickAction();
    }

    /**
     * Drops the topic, the header and the static checkbox, and releases the ad position, before
     * the base initialization runs.
     */
    @Override
    public void initialize(Context context)
    {
        topic = null;
        topicHeader = null;
        sharedCheckBox = null;
        if (adManager != null)
        {
            InterstitialAds.releaseAd(adManager);
        }
        super.initialize(context);
    }

    /**
     * Two paths lead to the same end state. With a campaign and SNS available, the reward icons
     * are fetched first and the headers and reply loading continue in onBatchLoaded. Otherwise the
     * headers are rebuilt here immediately. topic must already hold loaded details.
     */
    public void setupHeaders(View contentView)
    {
        if (topicHeader == null) {
            topicHeader = new TopicDetailView(topic, this);
        }
        ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
        if (topic.campaign != null && snsBound) {
            // Each reward icon URL asks for a square image of the small icon size, one URL per
            // reward, with the same index as the rewards list.
            int imageSize = AppConfig.smallIconSize;
            int nImages = topic.campaign.rewards.size();

            String[] urls = new String[nImages];

            for (int i = 0; i < nImages; i++) {
                KTRewardItem item = (KTRewardItem) topic.campaign.rewards.get(i);
                urls[i] = AppUtils.buildImageUrl(item.getIcon(), imageSize, imageSize);
            }
            // the campaign header is built once the reward icons have loaded
            ImageUtil.loadBitmaps(urls, ImageCacheManager.getThumbnailCache(), this);
        }
        else {
            // Existing headers are removed first so a repeated load does not leave duplicate
            // detail or campaign headers in the list.
            listView.removeHeaderView(topicHeader.getRootView());
            if (campaignView != null)
                listView.removeHeaderView(campaignView);

            // The vote header is added before the detail view is re-added, so the detail view
            // always ends up after the vote header. Removing it again right before adding
            // guarantees a single copy.
            showVoteView();
            listView.removeHeaderView(topicHeader.getRootView());
            listView.addHeaderView(topicHeader.getRootView(), null, false);
            // On this path the reply list is requested directly, without going through loadData,
            // so loadingMore is not set.
            loadReplyList();

        }
    }

    /**
     * Nothing is done on failure, so on the campaign path the headers and replies are set up only
     * from onBatchLoaded.
     */
    @Override
    public void onBatchFailed(String[] urls)
    {}

    /**
     * The bitmaps arrive in the same order as the URLs, so bmps[i] belongs to reward i.
     */
    @Override
    public void onBatchLoaded(String[] urls, Bitmap[] bmps)
    {
        // The load may finish after the page is gone, so the views are left alone in that case.
        if (super.isDestroyed())
            return;
        // The vote header is removed before the campaign header is built, so that showVoteView
        // adds it back after the campaign view. The resulting order is campaign, vote, detail.
        hideVoteView();
        buildCampaignView(urls, bmps);
        showVoteView();
        listView.removeHeaderView(topicHeader.getRootView());
        listView.addHeaderView(topicHeader.getRootView(), null, false);
        loadReplyList();
    }

    /**
     * Detaches and forgets the campaign header. It is used when the reward is claimed or has
     * expired.
     */
    public void removeCampaignView()
    {
        if (campaignView != null) {
            ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
            listView.removeHeaderView(campaignView);
            campaignView = null;
        }
    }

    /**
     * Creates the campaign header on the first call and only refreshes its text and time on later
     * calls. isUpdate records which of the two cases applies, so listeners and the header slot are
     * attached only once.
     */
    public void buildCampaignView(String[] urls, Bitmap[] bmps)
    {
        boolean isUpdate = true;
        Activity activity = (Activity) context;
        if (campaignView == null) {
            campaignView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
            isUpdate = false;
        }
        int nImages = topic.campaign.rewards.size();

        // Builds "<label> " and then, for each reward, an image tag (only when its bitmap loaded)
        // followed by name, 'x' and value, separated by ", ". For rewards A worth 5 and B worth 2
        // with both icons loaded, this gives "<label> <tag0>Ax5, <tag1>Bx2".
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(R.string.kt_campaign_rewards)).append(" ");
        HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
        for (int i = 0; i < nImages; i++) {
            if (bmps[i] != null) {
                // The tag is the number i + current millis turned to text. At i = 1 and 1000 ms,
                // for example, the tag is "1001". The map from each tag to its bitmap is handed to
                // the content view together with the text.
                String tag = String.valueOf(i + System.currentTimeMillis());
                builder.append(tag);
                imageMap.put(tag, bmps[i]);
            }

            KTRewardItem item = (KTRewardItem) topic.campaign.rewards.get(i);
            builder.append(item.getName());
            builder.append('x');
            builder.append(item.getValue());
            if (i < nImages - 1)
                builder.append(", ");
        }
        KTCompoundText content = (KTCompoundText) campaignView.findViewById(R.id.kt_content);
        content.images = imageMap;
        content.setImageText(builder.toString());

        TextView timeView = (TextView) campaignView.findViewById(R.id.kt_item_time);
        String label = context.getResources().getString(R.string.kt_campaign_remain) + " ";
        long remain = topic.campaign.remainingTime;
        String time = Tools.formatRemainingTime(remain);
        // The time is shown only for a non-negative remainder that the formatter can render.
        // INVISIBLE keeps the row's space in the layout.
        if (remain >= 0 && time != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(label + time);
        }
        else {
            timeView.setVisibility(View.INVISIBLE);
        }

        // Listeners and the header slot are attached only to a freshly inflated view.
        if (!isUpdate) {
            campaignView.setOnTouchListener(new TouchListener());
            campaignView.setOnClickListener(this.getClickListener());
            ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
            listView.addHeaderView(campaignView);
        }
    }

    /**
     * voteState 2 returns without touching the view. 1 shows it only while voteStatus exists and
     * time remains. 0 removes it. Any other value goes straight to building. The view reuses the
     * campaign layout, with its share button and content hidden.
     */
    public void showVoteView()
    {
        if (topic.voteState == 2)
        {
            return;
        }
        else if (topic.voteState == 1)
        {
            if (topic.voteStatus != null && topic.voteStatus.remainingTime > 0)
            {

            }
            else
            {
                hideVoteView();
                return;
            }
        }
        else if (topic.voteState == 0)
        {
            hideVoteView();
            return;
        }

        Activity activity = (Activity) context;
        boolean isUpdate = true;

        if (voteView == null)
        {
            voteView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
            isUpdate = false;
        }

        TextView voteCountView  = (TextView) voteView.findViewById(R.id.kt_item_title);
        String voteCountLabel = SdkCore.getCurrentContext().getString(R.string.kt_vote_is_ongoing);
        // The vote count is grouped with commas every three digits, so 12345 becomes "12,345".
        String voteCountStr = AppUtils.formatString(voteCountLabel, AppUtils.formatWithSeparator(topic.voteCount, ',', 3));
        voteCountView.setText(voteCountStr);

        TextView campaignButton = (TextView) voteView.findViewById(R.id.kt_item_sharecampaign_button);
        campaignButton.setVisibility(View.GONE);

        KTCompoundText content = (KTCompoundText) voteView.findViewById(R.id.kt_content);
        content.setVisibility(View.GONE);

        TextView timeView = (TextView) voteView.findViewById(R.id.kt_item_time);
        String label = context.getResources().getString(R.string.kt_campaign_remain) + " ";
        // Same visibility rule as the campaign time: shown only for a non-negative remainder that
        // the formatter can render.
        long remain = topic.voteStatus.remainingTime;
        String time = Tools.formatRemainingTime(remain);
        if (remain >= 0 && time != null)
        {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(label + time);
        }
        else
        {
            timeView.setVisibility(View.INVISIBLE);
        }

        // Only a newly inflated view is added, so refreshing an attached vote header does not add
        // a duplicate.
        if (!isUpdate) {
            ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
            listView.addHeaderView(voteView);
        }

    }

    /**
     * Setting the field to null makes the next showVoteView inflate and add a fresh view.
     */
    public void hideVoteView()
    {
        if (voteView != null)
        {
            ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
            listView.removeHeaderView(voteView);
            voteView = null;
        }
    }

    /**
     * Any running pull-refresh animation is ended before the detail request goes out. Without a
     * topic there is nothing to request.
     */
    public void loadTopic()
    {
        if (getPullRefreshView() != null) {
            getPullRefreshView().finishRefresh();
        }
        if (topic == null) {
            super.getPullRefreshView().finishRefresh();
        }
        else {
            topicRequestId = TopicApi.getTopicDetail(topic.topicId, this);
            super.addRequestTag(topicRequestId);
        }
    }

    /**
     * Dispatches on request.tag against the stored ids, one branch per request type. Responses
     * that arrive after the page is destroyed are dropped.
     */
    @Override
    public void onResult(Request request, boolean success, Object result, Object tag)
    {
        if (super.isDestroyed())
            return;

        if (topicRequestId == request.tag) {
            if (success) {
                // The topic shown until now is kept in prevTopic. The notification handlers in
                // onNotification adjust prevTopic's counters and flags, and the delete path decrements
                // both prevTopic and topic, so prevTopic must already be set once a reply is
                // deleted.
                prevTopic = topic;
                topic = (TopicInfo) result;

                // Vote topics with child topics need the children's summaries before the headers
                // are built, so setup is deferred to the summaries branch.
                if (topic.voteInfo != null && topic.voteInfo.childTopics != null && topic.voteInfo.childTopics.size() > 0) {
                    List<TopicInfo> childList = topic.voteInfo.childTopics;
                    int size = childList == null ? 0 : childList.size();
                    // Child ids are joined with commas and the trailing comma is cut off. Ids 11
                    // and 12, for example, give "11,12," and then "11,12".
                    String ids = "";
                    for (int i = 0; i < size; i++) {
                        ids += childList.get(i).topicId + ",";
                    }
                    if (ids.length() > 0) {
                        ids = ids.substring(0, ids.length() - 1);
                    }
                    summariesRequestId = TopicApi.getTopicSummaries(ids, null, this);
                    super.addRequestTag(summariesRequestId);
                }
                else {
                    // Topics without child topics set up their headers at once, then bind the new
                    // topic and update the reply button.
                    setupHeaders(contentView);
                    topicHeader.setTopic(topic);
                    refreshReplyButton();
                }

                // remember the topic as recently viewed
                FeedItem feed = new FeedItem(topic);
                AppUtils.addToRecentList(feed, AppSettings.recentViewedTopics, 50);
            }
            else {
                // On failure, the refresh ends, then either the pull flag is cleared or the
                // loading indicator is hidden, and the content is hidden.
                super.getPullRefreshView().finishRefresh();
                if (pullRefreshing) {
                    pullRefreshing = false;
                }
                else {
                    this.hideLoading();
                }
                this.hide();
                KTError error = (KTError) tag;
                // Error code 150103 also clears every header and the list, so the stale topic
                // stays off screen.
                if (error.code == 150103) {
                    this.resetReplies();
                }
                PageUtils.showKTError(tag);
            }
        }
        else if (repliesRequestId == request.tag) {
            // Runs for each reply page, whether it came from setupHeaders, loadData or a pull
            // refresh.
            TopicReplyPagination pagin = null;
            if (pullRefreshing) {
                pullRefreshing = false;
            }
            else {
                this.hideLoading();
            }
            this.getPullRefreshView().finishRefresh();

            if (success) {
                pagin = (TopicReplyPagination) result;

                ArrayList<JsonParsable> items = pagin.getItems();
                // Items are placed at the current refresh offset, and the ad fill is asked for the
                // same offset and item count.
                this.setItems(items, super.getRefreshOffsetTop());

                loadAdReplies(super.getRefreshOffsetTop(), items.size());

                // If the adapter holds no rows after this page, the topic's reply count is forced
                // to 0 and the header is rebound to match.
                PostListAdapter listDapter = PostListAdapter.fromView(listView);
                List<AbstractItem> abstractItems = listDapter.getItemList();
                if (abstractItems == null || abstractItems.size() == 0) {
                    topic.replyCount = 0;
                    topicHeader.bindTopic();
                }
                // A topic that no longer accepts replies loses the quick action.
                if (!topic.canReply())
                {
                    BasePage.PageConfig config = super.getPageConfig();
                    config.quickActionIcon = 0;
                    super.updateQuickAction();
                }
                this.show();
                // The failure flag is !success, so it is false on this branch and true in the else
                // branch.
                this.setLoadResult(pagin, !success, super.getPageSize());
            }
            else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
                this.hide();
                this.setLoadResult(pagin, !success, super.getPageSize());
            }
            // Cleared on both outcomes so that loadData can request the next page.
            loadingMore = false;
        }

        else if (summariesRequestId == request.tag) {
            List<TopicInfo> childList = topic.voteInfo.childTopics;
            this.hideLoading();
            if (success) {
                Paginator pgn = (Paginator) result;
                if (pgn != null)
                {
                    ArrayList<JsonParsable> items = pgn.getItems();

                    for (int i = 0; i < childList.size(); i++) {

                        TopicInfo child = childList.get(i);
                        int size = items == null ? 0 : items.size();
                        for (int j = 0; j < size; j++) {
                            if (child.topicId == ((TopicInfo.Summary) items.get(j)).topicId) {
                                ((TopicInfo.Summary) items.get(j)).applyTo(child);
                                break;
                            }
                        }
                    }
                }
            }
            setupHeaders(contentView);
            topicHeader.setTopic(topic);
            refreshReplyButton();
        }
        else if (rewardClaimRequestId == request.tag)
        {
            if (success) {
                ShareResult result2 = (ShareResult) result;
                // When a reward is available, the campaign header is removed, the reward page
                // opens with the share result, and the reward ids are requested. Otherwise an
                // expiry toast is shown and the header is removed all the same.
                if (result2.rewardAvailable) {

                    removeCampaignView();

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("model", result2);
                    ShareRewardPage2 page = new ShareRewardPage2(context, null, params);
                    this.openPage(context, page);

                    MessageApi.requestRewardsByIds(result2.rewardIds, null);
                }
                else {
                    AppUtils.showToastById(R.string.kt_reward_expired);
                    removeCampaignView();
                }
            }
            else {
                PageUtils.showKTError(tag);
            }
        }
        else if (voteRequestId == request.tag)
        {
            // On success, the chosen option ids are taken from the request's "ids" param and the
            // count goes up by one. The header gets event (2, 1) with the result, and the vote
            // header's count text is refreshed with the same formatting as in showVoteView.
            if (success)
            {
                topic.votedOptionIds = (String) request.getParam("ids");
                topic.voteCount++;
                topicHeader.onEvent(2, 1, result);

                TextView voteCountView = (TextView) voteView.findViewById(R.id.kt_item_title);

                String voteStrLabel = SdkCore.getCurrentContext().getString(R.string.kt_vote_is_ongoing);
                String voteCountString = AppUtils.formatString(voteStrLabel, AppUtils.formatWithSeparator(topic.voteCount, ',', 3));
                voteCountView.setText(voteCountString);
            }
            else {
                // On failure the header gets event (2, 0) with the error. The error is shown to
                // the user only for code 150103.
                topicHeader.onEvent(2, 0, tag);
                KTError error = (KTError) tag;
                if (error.code == 150103) {
                    PageUtils.showKTError(tag);
                }
            }
        }
        else if (deleteRequestId == request.tag) {
            this.hideLoading();
            if (success) {
                // The deleted row is the one stored by onItemSelected when the confirm dialog was
                // opened.
                AbstractItem item = (AbstractItem) pendingDialogMessage.obj;
                // The page subscribes to 2003 before posting it, so it also receives its own
                // deletion notice.
                NotificationCenter.addObserver(this, 2003);
                // Both the current and the previous topic objects lose one reply before the header
                // is rebound.
                topic.replyCount--;
                prevTopic.replyCount--;
                topicHeader.bindTopic();
                ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
                PostListAdapter listDapter = PostListAdapter.fromView(listView);
                listDapter.removeItem(item);
                listDapter.notifyDataSetChanged();

                Notification notif = new Notification(2003);
                notif.firstObject = item.getModel();
                // The 2003 notification also reaches other observers of deleted replies; this page
                // handles it in onNotification.
                NotificationCenter.postNotification(notif);
            }
            else {
                KTError error = (KTError) tag;
                AppUtils.showToast(error.description);
            }
        }
    }

    /**
     * Removes every header and installs an empty adapter. With topicHeader null, setupHeaders
     * creates a new detail view next time.
     */
    public void resetReplies()
    {
        ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
        if (topicHeader != null && topicHeader.getRootView() != null) {
            listView.removeHeaderView(topicHeader.getRootView());
            topicHeader = null;
        }
        if (voteView != null)
        {
            listView.removeHeaderView(voteView);
            voteView = null;
        }
        if (campaignView != null)
        {
            listView.removeHeaderView(campaignView);
            campaignView = null;
        }

        // A new, empty adapter replaces the old rows, and the footer state is reset to 0.
        listView.setAdapter(new PostListAdapter(context, listView, null));
        super.updateFooterState(0);
    }

    /**
     * Called to load a reply page. The indicator is skipped during a pull refresh, which has its
     * own animation.
     */
    @Override
    public void loadData()
    {
        if (!pullRefreshing) {
            super.showLoading();
        }

        // While a reply request is pending, a second call shows the indicator but sends nothing.
        if (!loadingMore) {
            loadingMore = true;
            loadReplyList();
        }
    }

    /**
     * Requests one page of replies, starting at the current refresh offset and sized by the page
     * size.
     */
    public void loadReplyList()
    {
        int index = super.getRefreshOffsetTop();
        int count = super.getPageSize();
        repliesRequestId = TopicApi.listReplies(topic.topicId, index, count, 1, this);
        super.addRequestTag(repliesRequestId);
    }


    /**
     * Each reply model in a page is wrapped in a TopicReplyAdapter row that reports actions back
     * to this page.
     */
    @Override
    public AbstractItem createListItem(JsonParsable item)
    {
        return new TopicReplyAdapter(this, (BaseJsonModel) item);
    }

    /**
     * Asks the ad position for units covering the newly loaded range. The screen width is passed
     * in dp.
     */
    public void loadAdReplies(int offset, int count)
    {
        int screenWidth = ScreenInfo.bounds.width();
        int contentWidth = ViewUtils.pxToDp(SdkCore.getCurrentContext(), screenWidth);
        InterstitialAds.showAdWithCallback(adManager, offset, count, contentWidth, new PromoteManager.SlotListener() {
            @Override
            public void onSlotReady(PromoteManager.PromoteSlot slot)
            {
                // The callback can arrive after the page is destroyed or with no units, and
                // nothing is changed in either case.
                if (slot.hasUnits() && !isDestroyed())
                {
                    PostListAdapter listDapter = PostListAdapter.fromView(listView);
                    List<AbstractItem> abstractItems = listDapter.getItemList();
                    // fillList inserts ad units into the live item list. Each unit is wrapped in a
                    // DynamicViewAdapter with image indent turned on, and a null unit yields a
                    // null item.
                    adManager.fillList(abstractItems, slot, new PromoteManager.UnitConverter() {

                        @Override
                        public Object createItem(PromoteUnit unit)
                        {
                            DynamicViewAdapter item = null;
                            if (unit != null)
                            {
                                item = new DynamicViewAdapter(null, unit);
                                item.putParam(AdViewBuilder.imageIndentKey, true);
                            }
                            return item;
                        }

                        @Override
                        public Class getUnitClass()
                        {
                            return DynamicViewAdapter.class;
                        }

                    });

                    // The adapter is looked up again before notifying, and the notify is skipped
                    // if the list has none.
                    if (PostListAdapter.fromView(listView) != null)
                    {
                        PostListAdapter.fromView(listView).notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Builds the share message from the topic and opens the share popup. A null view anchors the
     * popup at the right edge of the title bar.
     */
    public void shareTopic(View view)
    {
        SnsMessage msg = new SnsMessage();

        String post = topic.getContent().toString();
        String text = AppUtils.formatString(context.getString(R.string.kt_topic_share), SdkConfig.appName);
        msg.content = post;
        msg.text = text;
        msg.title = topic.title;
        msg.successEvent = "elmetia_sns_share_success";
        msg.link = topic.shareLink;
        msg.summary = topic.summary;
        // Campaign topics limit the choice of platforms and own channels; other topics show all of
        // them.
        msg.showAllPlatforms = topic.campaign == null;

        msg.showOwnChannels = topic.campaign == null;
        msg.silent = false;
        msg.type = 0;
        msg.contentId = String.valueOf(topic.topicId);

        // The first content image is used as the share image, and a video cover, when present,
        // replaces it.
        ArrayList<String> contentUrls = topic.contentUrls;
        if (contentUrls != null && !contentUrls.isEmpty()) {
            msg.imageUrl = contentUrls.get(0);
        }

        if (topic.getVideo() != null && !TextUtils.isEmpty(topic.getVideo().coverUrl)) {
            msg.imageUrl = topic.getVideo().coverUrl;
        }

        MenuParams params = new MenuParams();
        if (view == null) {
            view = super.getTitleBar();
            params.offsetX = view.getWidth();
            params.gravity = Gravity.RIGHT | Gravity.TOP;
        }
        params.anchorView = view;

        // Only campaign shares carry this page's handler, so that messages sent through it reach
        // handleMessage.
        if (topic.campaign != null) {
            msg.handler = this.getHandler();
        }
        super.onEvent(params);
        KTSNSUtils.share(this, SdkCore.getCurrentContext(), msg, params);
    }
    /**
     * A pull refresh marks pullRefreshing and reloads the topic. Through onResult this rebuilds
     * the headers and reloads the replies.
     */
    @Override
    public void scheduleNext()
    {
        super.scheduleNext();
        pullRefreshing = true;
        loadTopic();
    }

    /**
     * Only the positive button acts, and only for what 0, the reply delete. The row's model
     * supplies the topicId and replyId for the request.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (pendingDialogMessage == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {

            switch (pendingDialogMessage.what) {

            case 0:
                BaseJsonModel item = (BaseJsonModel) ((AbstractItem) pendingDialogMessage.obj).getModel();
                this.showLoading();
                deleteRequestId = TopicApi.deleteReply(item.topicId, item.replyId, this);
                super.addRequestTag(deleteRequestId);
                break;
            default:
                break;
            }
        }
    }

    /**
     * menuMessage.what tells which menu produced the selection: 0 for the topic menu shown from
     * the title bar, 1 for a reply menu whose obj is the row.
     */
    @Override
    public void onItemSelected(MenuDialog dialog, MenuItem item)
    {
        if (menuMessage == null) {
            return;
        }

        switch (menuMessage.what) {

        case 0: // topic menu
        {
            int rid = item.getItemId();
            if (rid == R.id.kt_menu_report) {

                ContentBinder.reportTopic(context, topic, this);
            }
            else if (rid == R.id.kt_menu_delete) {

                // Topic deletion and reporting are handed to ContentBinder with this page as the
                // listener.
                ContentBinder.deleteTopic(context, topic, this);
            }
            else if (rid == R.id.kt_menu_manage) {
                // Topic management opens the manage page with type 1; reply management below uses
                // type 3.
                HashMap<String, Object> pair = new HashMap<String, Object>();
                pair.put("model", topic);
                pair.put("type", 1);
                UserManagePage page = new UserManagePage(context, null, pair);
                this.openPage(context, page);
            }
            break;
        }

        case 1: // reply menu
        {
            AbstractItem aitem = (AbstractItem) menuMessage.obj;
            BaseJsonModel model = (BaseJsonModel) aitem.getModel();
            int id = item.getItemId();
            if (id == R.id.kt_menu_report) {

                // Reporting and deleting a reply both require login. Deletion first stages the row
                // in pendingDialogMessage and shows a confirm dialog, and onClick sends the
                // request.
                if (PageUtils.requireLoginWithIntent(this, null)) {
                    HashMap<String, Object> pair = new HashMap<String, Object>();
                    pair.put("reportId", model.replyId);
                    pair.put("type", 3);
                    TopicReportPage page = new TopicReportPage(context, null, pair);
                    this.openPage(context, page);
                }
            }

            else if (id == R.id.kt_menu_delete) {

                if (PageUtils.requireLoginWithIntent(this, null)) {
                    String msg = context.getString(R.string.kt_warning_delete_content);
                    pendingDialogMessage = new Message();
                    pendingDialogMessage.what = 0;
                    pendingDialogMessage.obj = aitem;
                    DialogHelper.showDialog(context, null, msg, this, true);
                }

            }
            else if (id == R.id.kt_menu_manage) {

                HashMap<String, Object> pair = new HashMap<String, Object>();
                pair.put("model", model);
                pair.put("type", 3);
                UserManagePage page = new UserManagePage(context, null, pair);
                this.openPage(context, page);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Dispatches action codes raised by reply rows and the detail header. Codes not listed here
     * are ignored.
     */
    @Override
    public void onItemAction(AbstractItem sender, int action, Object param)
    {
        switch (action) {

        case 2:
            ContentBinder.reportReply(context, (BaseJsonModel) param, this);
            break;

        case 3:
        case 1005:
            PageUtils.openUser(this, param);
            break;

        case 4:
        {
            // A single image is previewed on its own; case 50 opens the whole topic gallery.
            ImageItem img = new ImageItem();
            img.url = (String) param;
            Intent intent = new Intent();
            HashMap<String, Object> params = new HashMap<String, Object>();
            intent.putExtra("image_isPreview", true);
            params.put("image_single_url", img);
            PageUtils.showImagePreview(intent, params, this);
            break;
        }

        case 5:
            ContentBinder.deleteReply(context, (BaseJsonModel) param, this);
            break;

        case 6:
        {
            ListView listView = (ListView) contentView.findViewById(R.id.kryptanium_topicrepley_listview);
            // Anchors the reply menu at the row's menu button, which is found through the visible
            // view of the sender item.
            View target = PageUtils.findViewForItem(listView, sender).findViewById(R.id.kt_item_menu);
            BaseJsonModel item = (BaseJsonModel) param;

            MenuParams mp = new MenuParams();
            mp.anchorView = target;
            mp.gravity = Gravity.TOP | Gravity.END;
            mp.menu = new ActionMenuBuilder(context);
            ((Activity) context).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, mp.menu);

            if (!item.author.isMine()) {
                mp.menu.removeItem(R.id.kt_menu_delete);
            }
            if (LoginManager.getLoginUser() == null || LoginManager.getLoginUser().adminLevel == 0) {
                // only signed-in users with admin rights can manage replies
                mp.menu.removeItem(R.id.kt_menu_manage);
            }

            mp.styleConfig = this;

            // Records that the next selection belongs to this reply row.
            menuMessage = new Message();
            menuMessage.what = 1;
            menuMessage.obj = sender;
            this.showPopupMenu(mp);
            break;
        }

        // Both codes open the sub-reply page when replies are not locked and the user is signed
        // in. Code 10 opens the keyboard only if the topic accepts replies, and code 7 never does.
        case 7:
        case 10:
            if (topic != null) {
                if (topic.replyLocked == false) {
                    if (PageUtils.requireLoginWithIntent(this, null)) {
                        HashMap<String, Object> pair = new HashMap<String, Object>(1);
                        pair.put("mode", param);
                        if(action == 10)
                        {
                            pair.put("isShowSoftInput", topic.canReply());
                        }
                        else{
                            pair.put("isShowSoftInput", false);
                        }
                        SubReplyPage subpage = new SubReplyPage(context, null, pair);
                        this.openPage(context, subpage);
                    }
                }
                else {
                    AppUtils.showToastById(R.string.kt_tip_reply_locked);
                }
            }
            break;

        case 9:
            PageUtils.openUser(this, (UserInfo2) param);
            break;

        case 50:
        {
            // The gallery lists the topic's images first and then each vote option image that has
            // a URL. The start position is the index of the clicked URL in that list.
            String clickedUrl = (String) param;
            ArrayList<ImageItem> imageUrls = new ArrayList<ImageItem>();
            List<String> imageList = topic.getImageUrls();
            if (imageList != null) {
                for (String imgUrl2 : imageList) {
                    ImageItem img2 = new ImageItem();
                    img2.url = imgUrl2;
                    imageUrls.add(img2);
                }
            }

            if (topic.voteInfo != null && topic.voteInfo.options != null) {
                List<VoteResult.Option> options = topic.voteInfo.options;
                for (VoteResult.Option voteOption : options) {
                    if (!TextUtils.isEmpty(voteOption.imageUrl)) {
                        ImageItem img2 = new ImageItem();
                        img2.url = voteOption.imageUrl;
                        imageUrls.add(img2);
                    }
                }
            }

            int pos = ContentBinder.indexOfImage(PostListAdapter.fromView(listView), clickedUrl, imageUrls);
            Intent intent = new Intent();
            HashMap<String, Object> params = new HashMap<String, Object>();
            intent.putExtra("image_isPreview", true);
            intent.putExtra("image_postion", pos);
            intent.putExtra("promote_enabled", true);
            params.put("image_urls", imageUrls);
            PageUtils.showImagePreview(intent, params, this);
            break;
        }

        case 1001:
            ContentBinder.deleteTopic(context, (TopicInfo) param, this);
            break;

        case 1002:
            ContentBinder.reportTopic(context, (TopicInfo) param, this);
            break;

        case 1003:
            ContentBinder.likeTopic(context, (TopicInfo) param, this);
            break;

        case 1004:
            ContentBinder.unlikeTopic(context, (TopicInfo) param, this);
            break;

        // Vote option clicks and the vote button are disabled before the request is sent. The
        // result is passed to the header in onResult.
        case 1010:
            if (PageUtils.requireLoginWithIntent(this, null)) {

                VoteOptionItem.clickDisabled = true;
                topicHeader.voteButton.setEnabled(false);

                // The topic id is sent as a string, and the selections come as a preformatted
                // string from the header.
                String topicId = "" + topic.topicId;
                String selections = (String) param;
                voteRequestId = TopicApi.voteTopic(topicId, selections, this);
                super.addRequestTag(voteRequestId);
            }
            break;

        case 1011:
            ContentBinder.favorite(context, topic, this);
            break;

        case 1012:
            ContentBinder.unfavorite(context, topic, this);
            break;

        case 1013:
        {
            // Shares with the page's kt_share view as the anchor.
            View v = contentView.findViewById(R.id.kt_share);
            shareTopic(v);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Message 70000 asks the server to record a share of this topic, and the answer is handled in
     * the reward-claim branch of onResult. Every message is also passed to the base class.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
        case 70000:
            rewardClaimRequestId = MessageApi.shareGame(0, String.valueOf(topic.topicId), null, this);
            super.addRequestTag(rewardClaimRequestId);
            break;
        default:
            break;
        }

        return super.handleMessage(msg);
    }

    /**
     * The base class sees each notification first. The like, unlike, share, unshare,
     * reply-disabled and tip cases update prevTopic's counters and flags rather than topic.
     */
    @Override
    public void onNotification(Notification notification)
    {
        super.onNotification(notification);

        switch (notification.notificationId) {

        case 2001:
            // A reply posted from the composer raises the shown topic's count.
            topic.replyCount++;
            // The header shows the new count, and the page reloads.
            topicHeader.bindTopic();
            super.reload();
            break;

        case 2002:
            super.animateIn(context);
            break;

        case 2003:
        {
            BaseJsonModel deleted = (BaseJsonModel) notification.firstObject;
            // The list adapter is wrapped because the list has header views, so the reply adapter
            // is unwrapped before the row is removed by reply id.
            PostListAdapter ad = (PostListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            ad.removeById(String.valueOf(deleted.replyId));
            ad.notifyDataSetChanged();
            break;
        }

        case 2004:
            if (!this.isDestroyed()) {
                super.animateIn(context);
            }
            break;

        case 2005:
        {
            BaseJsonModel model = (BaseJsonModel) notification.firstObject;

            // A reply is removed only if it is currently visible in the list.
            AbstractItem item = PageUtils.findVisibleItem(listView, String.valueOf(model.replyId));
            if (item != null) {

                PostListAdapter listDapter = PostListAdapter.fromView(listView);
                listDapter.removeItem(item);
                listDapter.notifyDataSetChanged();
            }
            break;
        }

        case 2006:
        case 2017:
        {
            BaseJsonModel model = (BaseJsonModel) notification.firstObject;
            // Looks up the visible row by model id; on a match it gets event (2, 0) and is redrawn
            // from the adapter.
            AbstractItem item = PageUtils.findVisibleItem(listView, model.getId());
            if (item != null) {
                item.onEvent(2, 0, null);
                item.refreshFromAdapter(listView);
            }
            break;
        }

        case 2007:
        {
            TopicInfo liked = (TopicInfo) notification.firstObject;
            // Only notices about the same topic id change the counters, and the header is
            // refreshed only while the page and header exist.
            if (prevTopic != null && liked.topicId == prevTopic.topicId) {
                prevTopic.likeCount++;
                prevTopic.liked = true;
                if (!this.isDestroyed() && topicHeader != null) {
                    topicHeader.onEvent(1, 0, null);
                }
            }
            break;
        }
        case 2008:
        {
            TopicInfo unliked = (TopicInfo) notification.firstObject;
            if (prevTopic != null && unliked.topicId == prevTopic.topicId) {
                prevTopic.likeCount--;
                prevTopic.liked = false;
                if (!this.isDestroyed() && topicHeader != null) {
                    topicHeader.onEvent(1, 0, null);
                }
            }
            break;
        }
        case 2012:
        {
            TopicInfo stopic = (TopicInfo) notification.firstObject;
            if (prevTopic != null && stopic.topicId == prevTopic.topicId) {
                prevTopic.shareCount++;
                prevTopic.shared = true;
                if (!this.isDestroyed() && topicHeader != null) {
                    topicHeader.onEvent(1, 0, null);
                }
            }
            break;
        }
        case 2013:
        {
            TopicInfo stopic = (TopicInfo) notification.firstObject;
            if (prevTopic != null && stopic.topicId == prevTopic.topicId) {
                prevTopic.shareCount--;
                prevTopic.shared = false;
                if (!this.isDestroyed() && topicHeader != null) {
                    topicHeader.onEvent(1, 0, null);
                }
            }
            break;
        }
        case 2020:
        {
            // The reply quick action follows the notified topic's replyDisabled flag, even when
            // prevTopic is null.
            TopicInfo topicInfo = (TopicInfo) notification.firstObject;
            if (prevTopic != null)
            {
                prevTopic.replyDisabled = topicInfo.replyDisabled;
            }
            if (!this.isDestroyed() && topicHeader != null) {
                topicHeader.onEvent(1, 0, null);
            }
            BasePage.PageConfig config = super.getPageConfig();
            config.quickActionIcon = topicInfo.replyDisabled ? 0 : R.drawable.kryptanium_reply_button_bg;
            super.updateQuickAction();
            break;
        }
        case 2023:
        case 2024:
        {
            TopicInfo topicTips = (TopicInfo) notification.firstObject;
            if (prevTopic != null)
            {
                prevTopic.tipLocked = topicTips.tipLocked;
            }
            if (!this.isDestroyed() && topicHeader != null) {
                topicHeader.onEvent(1, 0, null);
            }
            break;
        }
        // Reloads the whole topic, which rebuilds the headers and replies through onResult.
        case 4000:
            this.loadTopic();
            break;
        default:
            break;
        }
    }

    /**
     * The reply composer needs login. The page subscribes to 2001 first, so a posted reply bumps
     * the count and reloads.
     */
    @Override
    public void onQuickAction()
    {
        super.onQuickAction();

        if (PageUtils.requireLoginWithIntent(this, null)) {
            NotificationCenter.addObserver(this, 2001);
            HashMap<String, Object> params = new HashMap<String, Object>();
            Intent intent = new Intent();

            Draft draft = null;
            // A passed-in draft is reused only while its status is 0; otherwise a new draft is
            // created for this topic.
            if (sourceDraft != null && sourceDraft.status == 0) {
                draft = sourceDraft;
            }

            if (draft == null) {
                draft = DraftManager.createTopicDraft(context, topic);
            }
            params.put("draft", draft);
            CreateTopicPage createReplyPage = new CreateTopicPage(context, intent, params);
            this.openPage(context, createReplyPage);
        }
    }
}
