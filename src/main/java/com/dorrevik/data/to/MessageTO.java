/*
 * Holds one message or announcement as Gson reads it from snake_case JSON, with a getter and
 * setter for every field. Its fields match the columns of DatabaseHelper's systemmsg table one for
 * one, except that the JSON key content_text lives in the column contentText. Code that copies
 * between the object and the table has to map that one name by hand.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** A system message or announcement. */
public class MessageTO {

    /**
     * id is a String, matching the varchar id column of systemmsg rather than an integer key.
     */
    private String id;
    @SerializedName("sender_nickname")
    private String senderNickname;
    private String title;
    private String url;
    /**
     * businessCategory and mediaType are ints that this class does not interpret; absent keys read
     * as 0.
     */
    @SerializedName("business_category")
    private int businessCategory;
    /**
     * content and contentText are two separate strings, and neither is derived from the other
     * here.
     */
    private String content;
    @SerializedName("content_text")
    private String contentText;
    /**
     * publishTime, mediaFileSize and mediaDuration are longs, and systemmsg holds them in integer
     * columns, which SQLite stores as values of up to 64 bits.
     */
    @SerializedName("publish_time")
    private long publishTime;
    /**
     * read is an int flag on the message itself, while SystemMessageTO keeps its own readState
     * beside the message; nothing here keeps the two in step.
     */
    private int read;
    @SerializedName("media_type")
    private int mediaType;
    @SerializedName("media_url")
    private String mediaUrl;
    @SerializedName("media_file_size")
    private long mediaFileSize;
    @SerializedName("media_duration")
    private long mediaDuration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }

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

    public int getBusinessCategory() {
        return businessCategory;
    }

    public void setBusinessCategory(int businessCategory) {
        this.businessCategory = businessCategory;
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

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public long getMediaFileSize() {
        return mediaFileSize;
    }

    public void setMediaFileSize(long mediaFileSize) {
        this.mediaFileSize = mediaFileSize;
    }

    public long getMediaDuration() {
        return mediaDuration;
    }

    public void setMediaDuration(long mediaDuration) {
        this.mediaDuration = mediaDuration;
    }
}
