/*
 * One floating-menu entry as Gson reads it from JSON, not a whole answer, so it has no result
 * code; snake_case keys map through SerializedName and missing numbers stay 0.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** An entry of the floating menu. */
public class FloatMenuItemTO {

    private int action;
    private String pic;
    /**
     * picPress is a second picture kept beside pic; both are strings as sent.
     */
    @SerializedName("pic_press")
    private String picPress;
    private String title;
    /**
     * long_title is held apart from title, and neither falls back to the other.
     */
    @SerializedName("long_title")
    private String longTitle;
    private String url;
    /**
     * support is kept as the server's text and is not parsed here.
     */
    private String support;
    /**
     * Uses the same trigger_point key as AdvTO, and both hold it as an int.
     */
    @SerializedName("trigger_point")
    private int triggerPoint;
    private int id;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPicPress() {
        return picPress;
    }

    public void setPicPress(String picPress) {
        this.picPress = picPress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLongTitle() {
        return longTitle;
    }

    public void setLongTitle(String longTitle) {
        this.longTitle = longTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSupport() {
        return support;
    }

    public void setSupport(String support) {
        this.support = support;
    }

    public int getTriggerPoint() {
        return triggerPoint;
    }

    public void setTriggerPoint(int triggerPoint) {
        this.triggerPoint = triggerPoint;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
