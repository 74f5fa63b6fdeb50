/*
 * Fills itself with a title view and a text view for each message, plus one close button, and
 * calls an AnnouncementListener when it hands on. Read state is written to DatabaseUtil only from
 * the close button.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.data.to.MessageTO;
import com.dorrevik.db.DatabaseUtil;

import java.util.List;

/**
 * The login announcements shown before the login panel: each unread announcement's title and text, and a
 * close button that marks them read and hands on to the panel. With nothing to show it hands on at once.
 */
public class AnnView extends LinearLayout {

    public interface AnnouncementListener {
        void onClose();
    }

    private AnnouncementListener listener;

    /**
     * The two-argument constructor is the one used when the view is inflated from XML.
     */
    public AnnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAnnouncementListener(AnnouncementListener listener) {
        this.listener = listener;
    }

    /**
     * Set the listener first: with null or empty messages, onClose fires inside this call, and a
     * missing listener loses that hand-on.
     */
    public void showAnnouncements(final List<MessageTO> messages) {
        // Earlier content is dropped, so each call replaces the shown list.
        removeAllViews();
        if (messages == null || messages.isEmpty()) {
            setVisibility(GONE);
            if (listener != null) {
                listener.onClose();
            }
            return;
        }
        for (MessageTO message : messages) {
            TextView title = new TextView(getContext());
            title.setText(message.getTitle());
            addView(title);
            TextView text = new TextView(getContext());
            // contentText is used when present, with content as the fallback.
            text.setText(message.getContentText() != null ? message.getContentText() : message.getContent());
            addView(text);
        }
        Button close = new Button(getContext());
        close.setText(android.R.string.ok);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseUtil db = DatabaseUtil.getInstance(getContext());
                // Every message passed to showAnnouncements is marked read by its id.
                for (MessageTO message : messages) {
                    db.markAnnouncementRead(message.getId());
                }
                // The view is hidden before onClose, so the listener already sees it gone.
                setVisibility(GONE);
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        addView(close);
        setVisibility(VISIBLE);
    }
}
