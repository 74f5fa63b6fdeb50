/*
 * Holds one message of a conversation with its sender and receiver mids, session, read status,
 * source and notice flag. No field has @SerializedName, so Gson expects camelCase keys such as
 * createTime and readStatus, unlike the snake_case classes around it.
 */
package com.dorrevik.data.to;

/** One message of a message-centre conversation. */
public class SiteMessageDetailListTO {

    private String content;
    /**
     * createTime is a long, and this class fixes no unit for it.
     */
    private long createTime;
    private boolean notice;
    /**
     * objId and sessionId are strings while receiveMid and sendMid are longs, so ids of the two
     * kinds can't be compared without converting one of them.
     */
    private String objId;
    /**
     * readStatus is an int, not a boolean, so any value the server sends passes through unchanged.
     */
    private int readStatus;
    private long receiveMid;
    private long sendMid;
    private int sourceId;
    /**
     * sendTag and sourceId are ints that this class does not interpret; absent keys read as 0.
     */
    private int sendTag;
    private String sessionId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public long getReceiveMid() {
        return receiveMid;
    }

    public void setReceiveMid(long receiveMid) {
        this.receiveMid = receiveMid;
    }

    public long getSendMid() {
        return sendMid;
    }

    public void setSendMid(long sendMid) {
        this.sendMid = sendMid;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSendTag() {
        return sendTag;
    }

    public void setSendTag(int sendTag) {
        this.sendTag = sendTag;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
