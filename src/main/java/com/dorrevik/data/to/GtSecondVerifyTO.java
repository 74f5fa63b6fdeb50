/*
 * Carries the strings a finished captcha returns so they can cross to another screen in a Bundle.
 * It has no SerializedName annotations, so if Gson ever maps it, the keys are the field names as
 * written. writeToParcel and the Parcel constructor must keep the six strings in the same order,
 * or values land in the wrong fields.
 */
package com.dorrevik.data.to;

import android.os.Parcel;
import android.os.Parcelable;

/** The answer of a passed captcha, sent along with the next log-in or registration. */
public class GtSecondVerifyTO implements Parcelable {

    private String challenge;
    private String validate;
    private String seccode;
    private String geetestCode;
    private String geetestCodeType;
    /**
     * This token is separate from BaseTO's token, and nothing here links the two.
     */
    private String token;

    public GtSecondVerifyTO() {
    }

    /**
     * Reads challenge through token in the order writeToParcel wrote them; a null that was written
     * is read back as null.
     */
    protected GtSecondVerifyTO(Parcel in) {
        challenge = in.readString();
        validate = in.readString();
        seccode = in.readString();
        geetestCode = in.readString();
        geetestCodeType = in.readString();
        token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields survive the trip unchanged.
        dest.writeString(challenge);
        dest.writeString(validate);
        dest.writeString(seccode);
        dest.writeString(geetestCode);
        dest.writeString(geetestCodeType);
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        // Holds only strings, so no special contents are reported.
        return 0;
    }

    public static final Creator<GtSecondVerifyTO> CREATOR = new Creator<GtSecondVerifyTO>() {
        @Override
        public GtSecondVerifyTO createFromParcel(Parcel in) {
            return new GtSecondVerifyTO(in);
        }

        @Override
        public GtSecondVerifyTO[] newArray(int size) {
            return new GtSecondVerifyTO[size];
        }
    };

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public String getSeccode() {
        return seccode;
    }

    public void setSeccode(String seccode) {
        this.seccode = seccode;
    }

    public String getGeetestCode() {
        return geetestCode;
    }

    public void setGeetestCode(String geetestCode) {
        this.geetestCode = geetestCode;
    }

    public String getGeetestCodeType() {
        return geetestCodeType;
    }

    public void setGeetestCodeType(String geetestCodeType) {
        this.geetestCodeType = geetestCodeType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
