/*
 * Lets the user pick a report reason from SdkConfig.reportReasons and submit it, either for a chat
 * message through KTChat.reportChatMessage or for other content through TopicApi.reportMessage.
 * Each reason row reports a pick back through onItemAction with action 2000, which stores the
 * reason and enables the submit button. On success the page opens ReportResultPage and calls
 * animateIn; on failure it shows the error from userObject. The selection lives in static fields
 * shared by all instances and reset in initialize.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elmetia.adapter.ReportClassifyAdapter;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.KTChat;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.model.SdkConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicReportPage extends BasePage implements ItemActionListener {

    public View submitButton;
    public ArrayList<SdkConfig.ReportReason> reasons;
    /**
     * Static, so the selection is shared by every instance; initialize resets both statics to
     * null.
     */
    public static CheckBox selectedCheckBox;
    public static SdkConfig.ReportReason selectedReason;
    public ListView reasonList;
    /**
     * Read from the "reportId" extra as a Long and sent as the report target in both request
     * paths.
     */
    public long reportId;
    /**
     * Read from the "type" extra; only the non-chat report request uses it.
     */
    public int reportType;

    //from chat
    public boolean fromChat;
    public ChatInfo reportMessage;

    /**
     * extras must be non-null and hold "reportId" as a Long and "type" as an Integer, since
     * unboxing a missing value throws NullPointerException.
     */
    public TopicReportPage(Context context, Intent intent, HashMap<String, Object> extras){
        super(context, intent, extras);
        reportId = (Long) extras.get("reportId");
        reportType = (Integer) extras.get("type");
        reasons = SdkConfig.reportReasons;
        if(intent != null){
            // reportMessage is read from extras only when "isFromChat" is true.
            fromChat = intent.getBooleanExtra("isFromChat", false);
            if(fromChat){
                reportMessage = (ChatInfo)extras.get("reportMessage");
            }
        }
    }

    @Override
    public void configurePage(PageConfig config){
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_topic_report_classify_select_layout;
        config.pageId = "report";
        config.clickIds = new int[]{R.id.kryptanium_topic_reportbutton};
        config.titleBarConfig = new TitleBarConfig();
        config.titleBarConfig.title = context.getString(R.string.kt_report_content);
        config.titleBarConfig.showBack = true;
    }
    
    @Override
    public void onViewClick(View view) {
        final int id = view.getId();
        if(id == R.id.kryptanium_topic_reportbutton){
            // Without a selected reason the click does nothing; the button also stays disabled
            // until onItemAction receives one.
            if(selectedReason != null){
                showLoading();
                if(fromChat){
                    // roleType falls back to 0 when there is no chat message.
                    int roleType = 0;
                    if(reportMessage != null){
                        roleType = reportMessage.roleType;
                    }
                    // A final copy lets the anonymous listener pass the role type to
                    // onReportSucceeded.
                    final int finalRoleType = roleType;
                    KTChat.reportChatMessage(reportMessage.msgId, roleType,  String.valueOf(reportId), selectedReason.id, new RequestListenerAdapter() {
                        @Override
                        public void onResult(Request request, boolean success, Object resultObject, Object userObject) {
                            hideLoading();
                            if (success) {
                                // On success the result page opens, animateIn runs on this page,
                                // and the chat message is then marked with reportState 1.
                                final ReportResultPage resultPage = new ReportResultPage(SdkCore.getCurrentContext(), new Intent(), null);
                                openPage(SdkCore.getCurrentContext(), resultPage);
                                animateIn(context);
                                KTChat.onReportSucceeded(finalRoleType);
                                reportMessage.reportState = 1;
                            }else{
                                PageUtils.showKTError(userObject);
                            }
                        }
                    });
                }else{
                    // Only this path hands the returned request to addRequestTag.
                    super.addRequestTag(TopicApi.reportMessage(reportId, reportType, selectedReason.id, new RequestListenerAdapter() {
                        @Override
                        public void onResult(Request request, boolean success, Object resultObject, Object userObject) {
                            hideLoading();
                            if (success) {
                                final ReportResultPage resultPage = new ReportResultPage(SdkCore.getCurrentContext(), new Intent(), null);
                                openPage(SdkCore.getCurrentContext(), resultPage);
                                animateIn(context);
                            }else{
                                PageUtils.showKTError(userObject);
                            }
                        }
                    }));
                }

            }
        }
    }    
    
    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        reasonList = (ListView)contentView.findViewById(R.id.kryptanium_topic_report_select_lv);
        submitButton = contentView.findViewById(R.id.kryptanium_topic_reportbutton);
        // Disabled until a reason is picked through onItemAction.
        submitButton.setEnabled(false);
        final ArrayList<AbstractItem> _items = new ArrayList<AbstractItem>();
        // Each reason becomes one ReportClassifyAdapter row with this page as its
        // ItemActionListener.
        for (final SdkConfig.ReportReason reason : reasons) {
            ReportClassifyAdapter adapter = new ReportClassifyAdapter(reason, this);
            _items.add(adapter);
        }

        // With no reasons configured the list gets no adapter and stays empty.
        if (_items.size() > 0) {

            PostListAdapter adapter = new PostListAdapter(this.context, reasonList, _items);
            reasonList.setAdapter(adapter);
        }

        super.show(); 
    }    
    
    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Clearing the statics here stops a selection made on an earlier report page from carrying
        // over.
        selectedCheckBox = null;
        selectedReason = null;
    }
    
    @Override
    public void onItemAction(AbstractItem item, int action, Object data) {
        switch (action) {
            case 2000: {
                // Action 2000 carries the picked reason; a null reason disables the submit button
                // again.
                selectedReason = (SdkConfig.ReportReason)data;
                if (selectedReason != null)
                    submitButton.setEnabled(true);
                else
                    submitButton.setEnabled(false);
            }
                break;
            default:
                break;
        }
    }
}
