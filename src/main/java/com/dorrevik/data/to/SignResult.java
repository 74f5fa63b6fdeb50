package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** The answer to a daily sign-in: the days signed in a row, and the image and link of its dialog. */
public class SignResult extends BaseTO {

    @SerializedName("continuous_days")
    private int continuousDays;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("link_type")
    private Integer linkType;
    @SerializedName("link_url")
    private String linkUrl;

    public int getContinuousDays() {
        return continuousDays;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getLinkType() {
        return linkType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
