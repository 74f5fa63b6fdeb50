/*
 * Holds the captcha fields of a server answer as Gson fills them. Each field with @SerializedName
 * reads the snake_case key it names, and gt, challenge and offline read keys spelled like the
 * field. The class only stores and returns values and never checks or converts them.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** The captcha that a log-in or registration answer asks for. */
public class GtVerifyTO {

    @SerializedName("captcha_id")
    private String captchaId;
    /**
     * captchaMode, newCaptcha and offline are ints, so a key missing from the JSON leaves them at
     * 0, and it leaves the strings null.
     */
    @SerializedName("captcha_mode")
    private int captchaMode;
    private String gt;
    @SerializedName("gt_id")
    private String gtId;
    private String challenge;
    @SerializedName("new_captcha")
    private int newCaptcha;
    private int offline;

    public String getCaptchaId() {
        return captchaId;
    }

    public void setCaptchaId(String captchaId) {
        this.captchaId = captchaId;
    }

    public int getCaptchaMode() {
        return captchaMode;
    }

    public void setCaptchaMode(int captchaMode) {
        this.captchaMode = captchaMode;
    }

    public String getGt() {
        return gt;
    }

    public void setGt(String gt) {
        this.gt = gt;
    }

    public String getGtId() {
        return gtId;
    }

    public void setGtId(String gtId) {
        this.gtId = gtId;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public int getNewCaptcha() {
        return newCaptcha;
    }

    public void setNewCaptcha(int newCaptcha) {
        this.newCaptcha = newCaptcha;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }
}
