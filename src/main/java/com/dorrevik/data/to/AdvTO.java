package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** An ad of the init info, shown at a trigger point. */
public class AdvTO {

    private int id;
    private String title;
    private String pic;
    private String url;
    @SerializedName("scheme_url")
    private String schemeUrl;
    @SerializedName("trigger_point")
    private int triggerPoint;
    @SerializedName("lottery_id")
    private long lotteryId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSchemeUrl() {
        return schemeUrl;
    }

    public void setSchemeUrl(String schemeUrl) {
        this.schemeUrl = schemeUrl;
    }

    public int getTriggerPoint() {
        return triggerPoint;
    }

    public void setTriggerPoint(int triggerPoint) {
        this.triggerPoint = triggerPoint;
    }

    public long getLotteryId() {
        return lotteryId;
    }

    public void setLotteryId(long lotteryId) {
        this.lotteryId = lotteryId;
    }
}
