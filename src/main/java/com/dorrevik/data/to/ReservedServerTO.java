/*
 * Holds reserve hosts from the init answer together with a game-centre download address, its md5
 * and its file size, filled by Gson and changeable through setters. enabled is a plain boolean, so
 * an answer without that key yields false.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** The reserve hosts that the init info may switch to. */
public class ReservedServerTO {

    private boolean enabled;
    private String host;
    @SerializedName("pay_host")
    private String payHost;
    @SerializedName("game_center_url")
    private String gameCenterUrl;
    /**
     * gameCenterMd5 and gameCenterFileSize belong with gameCenterUrl. This class only stores them
     * and compares them with nothing.
     */
    @SerializedName("game_center_md5")
    private String gameCenterMd5;
    /**
     * A long, so file sizes beyond the int range fit. An absent key reads as 0.
     */
    @SerializedName("game_center_file_size")
    private long gameCenterFileSize;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPayHost() {
        return payHost;
    }

    public void setPayHost(String payHost) {
        this.payHost = payHost;
    }

    public String getGameCenterUrl() {
        return gameCenterUrl;
    }

    public void setGameCenterUrl(String gameCenterUrl) {
        this.gameCenterUrl = gameCenterUrl;
    }

    public String getGameCenterMd5() {
        return gameCenterMd5;
    }

    public void setGameCenterMd5(String gameCenterMd5) {
        this.gameCenterMd5 = gameCenterMd5;
    }

    public long getGameCenterFileSize() {
        return gameCenterFileSize;
    }

    public void setGameCenterFileSize(long gameCenterFileSize) {
        this.gameCenterFileSize = gameCenterFileSize;
    }
}
