/*
 * Binds one report reason to a list row with a title and a checkbox, and makes all such rows act
 * as a single-choice group. createTag looks up the row's views once and stores them in a holder.
 * onBound fills those views from the ReportReason and puts a throttled click handler on the whole
 * row. A click unchecks whichever box the shared static field last recorded, checks this row's
 * box, records it there, and notifies the listener with code 2000.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.SdkConfig.ReportReason;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.TopicReportPage;

/**
 * Row for one report reason. TopicReportPage.selectedCheckBox holds the checked box shared across all
 * rows.
 */
public class ReportClassifyAdapter extends AbstractItem {

    /**
     * Takes the reason as the bound model and the listener that receives code 2000 on selection;
     * layoutRes chooses the row layout, which must contain the checkbox and title ids that
     * createTag looks up.
     */
    public ReportClassifyAdapter(ReportReason model, ItemActionListener listener) {
        layoutRes = R.layout.kryptanium_adapter_item_topic_report_classify_select;
        super.setListener(listener);
        super.model = model;
    }

    @Override
    public Object createTag(View contentView) {
        ReportClassifyViewHolder tag = new ReportClassifyViewHolder();
        tag.checkBox = (CheckBox) contentView.findViewById(R.id.kryptanium_topic_report_check);
        tag.title = (TextView) contentView.findViewById(R.id.kt_item_title);
        tag.itemView = contentView;
        return tag;
    }

    static class ReportClassifyViewHolder {
        TextView title;
        CheckBox checkBox;
        View itemView;
    }

    @Override
    public void onBound(Object tag, boolean onfling) {
        final ReportClassifyViewHolder holder = (ReportClassifyViewHolder) tag;
        ReportReason model = (ReportReason) super.model;

        holder.title.setText(model.name);
        // The starting state comes only from model.selected; a tap changes this row's CheckBox
        // directly and never writes back to model.selected.
        holder.checkBox.setChecked(model.selected);
        holder.checkBox.setEnabled(model.selected);
        holder.itemView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // only one report category stays checked at a time
                if (TopicReportPage.selectedCheckBox != null) {
                    TopicReportPage.selectedCheckBox.setChecked(false);
                }
                holder.checkBox.setChecked(true);
                holder.checkBox.setEnabled(true);
                // Recorded so that the next row tap can uncheck this box. Code 2000 then passes
                // this row's ReportReason to the listener.
                TopicReportPage.selectedCheckBox = holder.checkBox;
                notifyListener(2000, ReportClassifyAdapter.this.model);
            }
        });
    }
}
