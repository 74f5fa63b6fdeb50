/*
 * Shows the inbox as a pull-to-refresh list of messages with ads mixed in. The first load (cursor
 * lastMessageId still 0) queries system messages from the id stored in preferences. It passes that
 * answer to NotificationPuller and then asks for the first page. Later loads use lastMessageId as
 * the paging cursor. onResult tells the two replies apart by request tag. Page items are either
 * appended or replace the list, unread messages are reported, and ad slots are then inserted on
 * the UI thread. A pull refresh resets the cursor to 0 and reloads. Item taps are dispatched by
 * action id to preview, download, reward, deep-link, topic or collection handlers.
 */
package com.elmetia.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.elmetia.ads.PromotionManager;
import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.adapter.DynamicViewAdapter;
import com.elmetia.adapter.MsgBoxAdapter;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.common.InterstitialAds;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.NotificationPuller;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.pagination.GameInformPagination;
import com.elmetia.model.CollectionInfo;
import com.elmetia.model.ImageItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.PushMessage;
import com.elmetia.model.TopicInfo;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.reward.RewardClaimer;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.CollectionsDetailController;
import com.elmetia.topic.create.TopicReplyPage;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;
import com.elmetia.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class InboxController extends BaseListPage implements ItemActionListener
{
    /**
     * List backing the adapter; it holds both message items and inserted ad items and is null
     * until the first page arrives.
     */
    public ArrayList<AbstractItem> messageItems;

    /**
     * Tag of the latest page request, matched against request.tag in onResult.
     */
    public int pageRequestId;

    public boolean isReloading;

    /**
     * Paging cursor; 0 means start over with the system-message query.
     */
    public int lastMessageId = 0;
    
    PromoteManager inboxAds;

    /**
     * Tag of the system-message request issued when the cursor is 0.
     */
    public int initialRequestId;

    public InboxController(Context context, Intent intent, HashMap<String, Object> bundle)
    {
        super(context, intent, bundle);
        // Opening the inbox clears notice type 1 and resets flag 1, the same flag markAsRead
        // resets.
        NoticeArrayStack.getInstance().clearByType(1);
        NotificationManager.setFlag(1, false);
        inboxAds = PromotionManager.getPosition("ad_inbox_list");
    }

    @Override
    public void configurePage(PageConfig config)
    {
        super.configurePage(config);

        config.layoutResId = R.layout.kryptanium_msgbox_layout;
        config.pageId = "";
        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.title = context.getString(R.string.kt_inbox);
        config.titleBarConfig.showBack = true;
        config.listIds = new int[] {R.id.kryptanium_msgbox_listview};
        
        config.scrollIds = new int[] {R.string.kt_no_more_messages,
        			R.string.kt_no_messages};

        // Subscribes to notification 4005, which onNotification handles by refreshing the title
        // bar.
        config.eventIds = new int[] {4005};
    }

    @Override
    public void onViewCreated(Context context, View view)
    {
        super.onViewCreated(context, view);
        
        ActivityStarter.logAction("action-open-msgbox");
        
        listView = (ListView) view.findViewById(R.id.kryptanium_msgbox_listview);
        
        bindPullRefresh(listView);
        
        showLoading();
        loadData();
    }

    @Override
    public void initialize(Context context)
    {
        // Drops the old list so the next page result is bound as a new adapter, and releases any
        // ad held for this position before the base initialization runs.
        messageItems = null;
        
        GameInformManager.pendingNotifications.clear();
        GameInformManager.pendingMessages.clear();
        
        if(inboxAds != null) 
        {
            InterstitialAds.releaseAd(inboxAds);
        }
        
        super.initialize(context);
    }

    /**
     * 加载消息
     */
    @Override
    public void loadData()
    {
        if (lastMessageId == 0)
        {
            // Falls back to "0" when no message id has been stored yet.
            String cachedMsgId = Persistence.getPreferences(SdkCore.getCurrentContext()).getString("kt_query_last_msgid", "0");
            initialRequestId = MessageApi.querySystemMessages(cachedMsgId, this);
            addRequestTag(initialRequestId);
        }
        else
        {
            loadNextPage();
        }
    }

    public void loadNextPage()
    {
        int pageSize = getPageSize();
        // Pages from the current cursor; the tag is recorded so onResult can recognise this reply.
        pageRequestId = MessageApi.queryMessages(lastMessageId, pageSize, this);
        addRequestTag(pageRequestId);
    }

    @Override
    public void onResult(Request request, boolean succed, final Object result, Object param)
    {
        //避免返回已经被销毁的Page，不需要更新UI
        if (isDestroyed())
        {
            return;
        }

        hideLoading();

        if (request.tag == pageRequestId)
        {
            int pageSize = getPageSize();
            // The bottom offset decides append or replace in showMessages. The top offset decides
            // whether the newest-inbox record is updated.
            int offset = getRefreshOffsetBottom();
            int pageOffset = getRefreshOffsetTop();
            this.getPullRefreshView().finishRefresh();

            GameInformPagination pagination = null;

            if (succed)
            {
                pagination = (GameInformPagination) result;
                
                if (pagination != null)
                {
                    ArrayList<JsonParsable> messages = pagination.getItems();
                    if (isFirstPage(pageOffset) && messages != null)
                    {
                        // On the first page the first message is stored as the newest inbox entry;
                        // an empty page clears the record.
                        if (!messages.isEmpty())
                        {
                            AppSettings.newestInboxInfo.clear();
                            AppSettings.newestInboxInfo.add((PushMessage)messages.get(0));
                        }
                        else
                        {
                            AppSettings.newestInboxInfo.clear();
                        }
                    }
                    
                    // The server's last id becomes the cursor for the next loadNextPage call.
                    lastMessageId = Integer.parseInt(pagination.lastMsgId);
                    
                    ArrayList<AbstractItem> items = toItems(messages);
                    showMessages(items, offset);
                    markAsRead(messages);
                }

                //更新页面上使用的分页信息
                hideLoading();
            }
            else
            {
                // On failure, param carries the KTError whose description is shown to the user.
                KTError error = (KTError) param;
                Logger.debug("KTMsgBoxController", "postRequestStoreData failed, errorCode = " + error.code);
                AppUtils.showToast(error.description);
                hideLoading();
            }
            
            // Called on success and on failure, and pagination may be null here.
            setLoadResult(pagination, !succed, pageSize);
        }
        else if (request.tag == initialRequestId)
        {
            NotificationPuller.getInstance().onPullResult(succed, result, param);
            // Runs whether or not the system query succeeded. The cursor is still 0 here, so this
            // fetches the first page.
            loadNextPage();
        }
    }
    

    /**
     * Wraps each PushMessage in a MsgBoxAdapter; a null input gives an empty list.
     */
    public ArrayList<AbstractItem> toItems(ArrayList<JsonParsable> result)
    {
        int cnt = (result == null) ? 0 : result.size();
        ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
        for (int i = 0; i < cnt; i++)
        {
            PushMessage info = (PushMessage) result.get(i);
            MsgBoxAdapter adapter = new MsgBoxAdapter(this, info);
            items.add(adapter);
        }
        
        return items;
    }

    public void showMessages(ArrayList<AbstractItem> items, int offset)
    {
        isReloading = false;

        ListView listView = (ListView) this.rootView.findViewById(R.id.kryptanium_msgbox_listview);

        // Later pages attach each new item to the existing adapter and append it to messageItems.
        // The first page replaces the list and installs a new adapter.
        if (!isFirstPage(offset))
        {
            PostListAdapter postListAdapter = PostListAdapter.fromView(listView);

            int size = (items == null) ? 0 : items.size();
            
            for (int i = 0; i < size; i++)
            {
                AbstractItem item = items.get(i);
                item.setAdapter(postListAdapter);
                this.messageItems.add(item);
            }
            postListAdapter.notifyDataSetChanged();
        }
        else
        {
            this.messageItems = items;
            PostListAdapter postListAdapter = new PostListAdapter(context, listView, messageItems);
            listView.setAdapter(postListAdapter);
        }
        loadAdsPage(offset , items.size());
    }
    
    /**
     * The ad width is the screen width converted to dp. When a slot with units comes back and the
     * page is still alive, the ad items are merged into messageItems on the UI thread. The adapter
     * is then notified so the list redraws.
     */
    public void loadAdsPage(int startIndex, int pageSize) 
    {
        Context ctx = SdkCore.getCurrentContext();
        int pixels = ScreenInfo.bounds.width();
        int unitWidth = ViewUtils.pxToDp(ctx, pixels);
        
        InterstitialAds.showAdWithCallback(inboxAds, startIndex, pageSize, unitWidth, new PromoteManager.SlotListener()
        {
            @Override
            public void onSlotReady(final PromoteManager.PromoteSlot slot)
            {
                if (slot.hasUnits() && !isDestroyed())
                {
                    Context ctx = SdkCore.getCurrentContext();
                    Activity act = (Activity) ctx;
                    act.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            inboxAds.fillList(messageItems, slot, new PromoteManager.UnitConverter()
                            {
                                @Override
                                public Object createItem(PromoteUnit unit)
                                {
                                    // A null unit yields null, so no ad item is made for it.
                                    if (unit != null)
                                    {
                                        DynamicViewAdapter adapter = new DynamicViewAdapter(null, unit);
                                        return adapter;
                                    }
                                    
                                    return null;
                                }

                                @Override
                                public Class getUnitClass()
                                {
                                    return DynamicViewAdapter.class;
                                }
                            });
                            
                            PostListAdapter adapter = PostListAdapter.fromView(listView);
                            
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * mark unread messages as read
     */
    public void markAsRead(ArrayList<JsonParsable> list)
    {
        // Collects ids of messages whose status is "0" into a string with a leading comma. For
        // example, statuses "0", "1", "0" with ids 11, 12, 13 give ",11,13". Nothing is sent when
        // there are none.
        String ids = "";
        int count = list.size();
        for (int i = 0; i < count; i++)
        {
            PushMessage msg = (PushMessage) list.get(i);
            String isRead = msg.status;
            String msgId = msg.msgId;
            if (isRead != null && msgId != null && isRead.equals("0"))
            {
                ids += "," + msgId;
            }
        }
        if (!TextUtils.isEmpty(ids))
        {
            MessageApi.requestRewardsByIds(ids, null);
        }
        NotificationManager.setFlag(1, false);
    }
    
    @Override
    public void scheduleNext()
    {
        super.scheduleNext();

        // Resets the cursor so reload starts again from the system-message query; while a reload
        // is already marked, it only stops the refresh spinner.
        if (!isReloading)
        {
            lastMessageId = 0;
            reload();
        }
        else
        {
            this.getPullRefreshView().finishRefresh();
        }
    }
    

    /**
     * Starts the reward claim. The item gets event 1 only on success and only if the page has not
     * been destroyed.
     */
    public void claimReward(final AbstractItem item, final PushMessage model)
    {
        RewardClaimer.start(this, model.msgId, true, new RequestListenerAdapter()
        {
            @Override
            public void onResult(Request request, boolean succeed, Object param1, Object param2)
            {
                if (!isDestroyed())
                {
                    if (succeed)
                    {
                        item.onEvent(1, 0, null);
                    }
                }
            };
        });
    }
    
    @Override
    public void onItemAction(AbstractItem item, int id, Object param)
    {
        // Every action passes its PushMessage as param.
        PushMessage model = (PushMessage) param;

        switch (id)
        {
            case 0:
            {
                ImageItem model2 = new ImageItem();
                model2.url = model.iconUrl;
                Intent intent = new Intent();
                HashMap<String, Object> bundle = new HashMap<String, Object>();
                intent.putExtra("image_isPreview", true);
                bundle.put("image_single_url", model2);
                
                PageUtils.showImagePreview(intent, bundle, this);
                break;
            }
            
            case 3:
            {
                // Records the promotion click under a request tag before opening the download URL.
                addRequestTag(MessageApi.requestPromotion(model.msgId, null));
                
                AppUtils.openUrl(model.downloadUrl);
                break;
            }
            
            case 4:
            {
                claimReward(item, model);
                break;
            }
            
            case 5:
                {
                    dismissAndOpen(model);
                    break;
                }
            
            case 7:
            {
                openTopic(model);
                break;
            }            
            case 8:
                openCollection(model);
                break;
            default:
                break;
        }
    }
    
    /**
     * Does nothing when clickValue is empty; otherwise clickValue is parsed as the topic id. After
     * opening the reply page and reporting the click, the visible row's status is cleared from "0"
     * so it is no longer treated as unread, and the row is redrawn.
     */
    public void openTopic(PushMessage model)
    {
        HashMap<String, Object> bundle = new HashMap<String, Object>();
        TopicInfo info = new TopicInfo();
        if(!TextUtils.isEmpty(model.clickValue)){
            info.topicId = Long.parseLong(model.clickValue);
            bundle.put("mode", info);
            TopicReplyPage page = new TopicReplyPage(SdkCore.getCurrentContext(), null, bundle);
            this.openPage(this.context, page);
            MessageApi.clickMessage(model.msgId, null);
            MessageApi.requestRewardsByIds(model.msgId, null);
            AbstractItem item = PageUtils.findVisibleItem(listView, model.getId());
            if (null != item)
            {
                PushMessage itemModel = (PushMessage) item.getModel();
                itemModel.status = "";
                item.refreshFromAdapter(listView);
            }
        }
    }
    
    /**
     * Follows the same steps as openTopic, but clickValue is used unparsed as the collection id.
     */
    public void openCollection(PushMessage model)
    {
        HashMap<String, Object> bundle = new HashMap<String, Object>();
        CollectionInfo info = new CollectionInfo();
        if (!TextUtils.isEmpty(model.clickValue))
        {
            info.id = model.clickValue;
            bundle.put("mode", info);
            bundle.put("source", "");
            CollectionsDetailController listPage = new CollectionsDetailController(SdkCore.getCurrentContext(), null, bundle);
            this.openPage(this.context, listPage);
            MessageApi.clickMessage(model.msgId, null);
            MessageApi.requestRewardsByIds(model.msgId, null);

            AbstractItem item = PageUtils.findVisibleItem(listView, model.getId());
            if (null != item)
            {
                PushMessage itemModel = (PushMessage) item.getModel();
                itemModel.status = "";
                item.refreshFromAdapter(listView);
            }
        }
    }

    /**
     * Dispatches clickValue as a deep link, dismisses the SDK UI and then reports the click.
     */
    public void dismissAndOpen(final PushMessage model)
    {
        GameInformManager.getInstance();
        GameInformManager.dispatchDeepLink(model.clickValue);
        ElmeTia.dismiss();
        MessageApi.clickMessage(model.msgId, null);
    }
    
    @Override
    public void onNotification(Notification n)
    {
        int notificationId = n.notificationId;

        switch (notificationId)
        {
            case 4005:
                refreshTitleBar();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean usesFrameStyle()
    {
        // Uses the frame style only when the community feature is off.
        return !FeatureFlags.communityEnabled;
    }
}
