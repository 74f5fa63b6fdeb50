/*
 * Confirmation page opened after a report is sent: it shows the report-result layout under a
 * success title, hides the close button, and calls animateIn when its completion button is
 * clicked.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ReportResultPage extends BasePage {
    public ReportResultPage(Context context, Intent intent,
                            HashMap<String, Object> extras) {
        super(context, intent, extras);
    }

    @Override
    public void configurePage(PageConfig config){
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_topic_report_result_layout;
        config.pageId = "report_result";
        config.hideCloseButton = true;
        // Only the completion button is registered, so onViewClick receives clicks from it alone.
        config.clickIds = new int[]{R.id.kryptanium_report_complete};
        config.titleBarConfig = new TitleBarConfig();
        config.titleBarConfig.title = context.getString(R.string.kt_report_success);
        config.titleBarConfig.hasLeftButton = true;
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // show runs only after the base setup in super.onViewCreated has finished with the view.
        super.show();
    }

    @Override
    public void onViewClick(View view) {
        final int id = view.getId();
        if(id == R.id.kryptanium_report_complete){
            animateIn(context);
        }
    }
}
