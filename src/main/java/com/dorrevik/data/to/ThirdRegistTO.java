/*
 * Describes one registration method, the counterpart of ThirdLoginTO with registType in place of
 * loginType and no link getters. Its fields match DatabaseHelper's third_regist columns. getType
 * and getIconUrl return registType and pic under a second name.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** A registration method of the side panel. */
public class ThirdRegistTO {

    private String title;
    @SerializedName("regist_type")
    private int registType;
    private String pic;
    @SerializedName("pic_press")
    private String picPress;
    private String url;
    private int support;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getRegistType() {
        return registType;
    }

    public void setRegistType(int registType) {
        this.registType = registType;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSupport() {
        return support;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    /** The method's kind: its registType. */
    public int getType() {
        return registType;
    }

    /** Shown only when the server supports it (support 1). */
    public boolean isEnabled() {
        return support == 1;
    }

    /**
     * Returns the same field as getPic; picPress has no alias.
     */
    public String getIconUrl() {
        return pic;
    }
}
