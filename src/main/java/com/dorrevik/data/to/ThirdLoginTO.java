/*
 * Describes one log-in method as Gson reads it, with fields that match DatabaseHelper's
 * third_login columns. Besides the plain getters, it has aliases that return the same fields under
 * other names: getType returns loginType, getIconUrl returns pic, and both getLinkUrl and
 * getLinkParam return url.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** A log-in method of the side panel. */
public class ThirdLoginTO {

    private String title;
    @SerializedName("login_type")
    private int loginType;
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

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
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

    /** The method's kind: its loginType. */
    public int getType() {
        return loginType;
    }

    /** Shown only when the server supports it (support 1). */
    public boolean isEnabled() {
        // Any support value other than 1 gives false, including a missing key (0). For example,
        // support 2 leaves the method disabled.
        return support == 1;
    }

    public String getIconUrl() {
        return pic;
    }

    /** The web page of a log-in method that signs in through a page. */
    public String getLinkUrl() {
        return url;
    }

    /**
     * Returns the same url as getLinkUrl, so setUrl changes what both return.
     */
    public String getLinkParam() {
        return url;
    }
}
