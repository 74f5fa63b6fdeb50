package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** The answer to a daily sign-in. */
public class SignResult extends BaseTO {

    @SerializedName("continuous_days")
    private int continuousDays;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("link_type")
    private int linkType;
    @SerializedName("link_url")
    private String linkUrl;

    public int getContinuousDays() {
        return continuousDays;
    }

    public void setContinuousDays(int continuousDays) {
        this.continuousDays = continuousDays;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
