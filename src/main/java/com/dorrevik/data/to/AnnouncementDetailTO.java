/*
 * Gson reads one announcement, keeping content and content_text side by side exactly as sent, and
 * publish_time as a raw long with no unit conversion; strings that are not sent stay null.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** One announcement of the log-in panel. */
public class AnnouncementDetailTO {

    private String title;
    private String url;
    private String content;
    /**
     * Held next to content; nothing here derives one from the other.
     */
    @SerializedName("content_text")
    private String contentText;
    @SerializedName("publish_time")
    private long publishTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }
}
