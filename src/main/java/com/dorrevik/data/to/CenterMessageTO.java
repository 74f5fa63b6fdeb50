package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** A conversation of the message centre, as listed by the server. */
public class CenterMessageTO {

    private long id;
    private String name;
    private String icon;
    @SerializedName("latest_msg_time")
    private long latestMsgTime;
    @SerializedName("latest_msg_content")
    private String latestMsgContent;
    @SerializedName("new_msg_num")
    private String newMsgNum;
    @SerializedName("sender_mid")
    private Long senderMid;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("media_type")
    private int mediaType;
    @SerializedName("media_url")
    private String mediaUrl;
    @SerializedName("media_file_size")
    private long mediaFileSize;
    @SerializedName("media_duration")
    private long mediaDuration;
    @SerializedName("media_obj_id")
    private String mediaObjId;
    private String tag;
    private long type;
    private long time;
    @SerializedName("unread_flag")
    private int unreadFlag;
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getLatestMsgTime() {
        return latestMsgTime;
    }

    public void setLatestMsgTime(long latestMsgTime) {
        this.latestMsgTime = latestMsgTime;
    }

    public String getLatestMsgContent() {
        return latestMsgContent;
    }

    public void setLatestMsgContent(String latestMsgContent) {
        this.latestMsgContent = latestMsgContent;
    }

    public String getNewMsgNum() {
        return newMsgNum;
    }

    public void setNewMsgNum(String newMsgNum) {
        this.newMsgNum = newMsgNum;
    }

    public Long getSenderMid() {
        return senderMid;
    }

    public void setSenderMid(Long senderMid) {
        this.senderMid = senderMid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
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

    public String getMediaObjId() {
        return mediaObjId;
    }

    public void setMediaObjId(String mediaObjId) {
        this.mediaObjId = mediaObjId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUnreadFlag() {
        return unreadFlag;
    }

    public void setUnreadFlag(int unreadFlag) {
        this.unreadFlag = unreadFlag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
