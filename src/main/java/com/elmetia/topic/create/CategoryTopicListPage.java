/*
 * Shows the topic list for one category, taken from the first "page-params" entry of the launching
 * intent, with 0 meaning all topics. configurePage picks the page id from the global read mode,
 * puts the category name in the title bar and adds event 2018 to the subscribed events.
 * createRequest fetches topics through TopicApi.listTopics, and a 2018 notification swaps in a new
 * category id and calls scheduleNext.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager.RequestOptions;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AppSettings;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class CategoryTopicListPage extends TopicListPage implements ItemActionListener {

    public CategoryTopicListPage(Context context, Intent intent, HashMap<String, Object> extras)
    {
        super(context, intent, extras);
        if (intent != null) {
            ArrayList<String> path = intent.getStringArrayListExtra("page-params");
            // Only a non-empty first entry is parsed, so a missing list, an empty list or an empty
            // string leaves categoryId as it was.
            if (path != null && path.size() > 0) {
                if(!TextUtils.isEmpty(path.get(0)))
                    categoryId = Integer.parseInt(path.get(0));
            }
        }

        // An id that SdkConfig does not know falls back to 0, so configurePage never reads the
        // name of a missing category.
        if(categoryId != 0 && SdkConfig.getCategory(categoryId) == null)
            categoryId = 0;

    }

    @Override
    public void configurePage(PageConfig config)
    {
        super.configurePage(config);

        // Read mode 1 selects "simple_topic_list"; any other value, such as 2, selects "topics".
        config.pageId = AppSettings.communityReadMode == 1 ? "simple_topic_list" : "topics";

        if(!super.getPageConfig().isOverlay){
            config.titleBarConfig = new TitleBarConfig();
            if(categoryId != 0){
                config.titleBarConfig.title = SdkConfig.getCategory(categoryId).name;
            }else{
                config.titleBarConfig.title = context.getString(R.string.kt_all_topics);
            }
            config.titleBarConfig.showBack = true;
        }
        // Adding 2018 to the parent's event ids is what lets onNotification receive the category
        // changes posted from the community tab page's menu.
        config.eventIds = AppUtils.concatArrays(super.getPageConfig().eventIds, new int[] { 2018 });
    }

    @Override
    public int createRequest(int categoryId, int offset, int count, RequestOptions options, RequestListenerAdapter listener) {
        return TopicApi.listTopics(categoryId, offset, count, options, listener);
    }

    @Override
    public void onNotification(Notification notification){
        super.onNotification(notification);
        switch (notification.notificationId) {
            case 2018: {
                // firstInt carries the id chosen in the category menu, which can be 0 for all
                // topics.
                categoryId = notification.firstInt;
                scheduleNext();
            }
            break;
            default:
        }
    }
}
