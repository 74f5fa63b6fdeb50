package com.dorrevik.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A signed-in or remembered account: the server's log-in answer, the user table's row and what
 * the panel keeps of the current user.
 */
public class UserTO extends BaseTO implements Parcelable {

    private static final Gson GSON = new Gson();

    @SerializedName(value = "username", alternate = {"user_name"})
    private String userName;
    @SerializedName(value = "nickname", alternate = {"nick_name"})
    private String nickName;
    private String avatar;
    private String ph;
    private String password;
    @SerializedName("is_fast")
    private boolean fast;
    @SerializedName("last_login_time")
    private long lastLoginTime;
    @SerializedName("last_login_type")
    private int lastLoginType;
    @SerializedName("encrypted_str_v4")
    private String encryptedStrV4;
    @SerializedName("encrypted_str_v45")
    private String encryptedStrV45;
    @SerializedName("login_extra")
    private String loginExtra;
    @SerializedName("signed_name")
    private String signedName;
    private String secret;
    @SerializedName("account_type")
    private int accountType;
    @SerializedName("verify_type")
    private int verifyType;
    @SerializedName("gt_verify")
    private GtVerifyTO gtVerify;
    @SerializedName("menu_type")
    private int menuType;
    @SerializedName("menus")
    private List<DrogueMenuTo> drogueMenus;
    @SerializedName("password_hint_days")
    private int passwordHintDays;
    @SerializedName("security_hint_days")
    private int securityHintDays;
    private int status;
    @SerializedName("top_notice")
    private String topNotice;
    @SerializedName("bottom_notice")
    private String bottomNotice;
    @SerializedName("site_id")
    private String siteId;
    private int level;
    @SerializedName("vip_type")
    private int vipType;
    @SerializedName("account_no")
    private String accountNo;
    @SerializedName("account_name")
    private String accountName;
    private String key;
    private int mode;

    public UserTO() {
    }

    /** In a parcel a user travels as its JSON, so that every field arrives. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserTO> CREATOR = new Creator<UserTO>() {
        @Override
        public UserTO createFromParcel(Parcel in) {
            return GSON.fromJson(in.readString(), UserTO.class);
        }

        @Override
        public UserTO[] newArray(int size) {
            return new UserTO[size];
        }
    };

    public long getUid() {
        return getMid();
    }

    public String getUserId() {
        return String.valueOf(getMid());
    }

    public String getUserName() {
        return userName;
    }

    public String getUsername() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getNickname() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPh() {
        return ph;
    }

    public String getPhone() {
        return ph;
    }

    public void setPh(String ph) {
        this.ph = ph;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isFast() {
        return fast;
    }

    public void setFast(boolean fast) {
        this.fast = fast;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getLastLoginType() {
        return lastLoginType;
    }

    public void setLastLoginType(int lastLoginType) {
        this.lastLoginType = lastLoginType;
    }

    public void setLoginType(int loginType) {
        this.lastLoginType = loginType;
    }

    public String getEncryptedStrV4() {
        return encryptedStrV4;
    }

    public void setEncryptedStrV4(String encryptedStrV4) {
        this.encryptedStrV4 = encryptedStrV4;
    }

    public String getEncryptedStrV45() {
        return encryptedStrV45;
    }

    public void setEncryptedStrV45(String encryptedStrV45) {
        this.encryptedStrV45 = encryptedStrV45;
    }

    public String getLoginExtra() {
        return loginExtra;
    }

    public String getSignedName() {
        return signedName;
    }

    public String getSecret() {
        return secret;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public int getVerifyType() {
        return verifyType;
    }

    public GtVerifyTO getGtVerify() {
        return gtVerify;
    }

    public int getMenuType() {
        return menuType;
    }

    public List<DrogueMenuTo> getDrogueMenus() {
        return drogueMenus;
    }

    public int getPasswordHintDays() {
        return passwordHintDays;
    }

    public int getSecurityHintDays() {
        return securityHintDays;
    }

    public int getStatus() {
        return status;
    }

    public String getTopNotice() {
        return topNotice;
    }

    public String getBottomNotice() {
        return bottomNotice;
    }

    public String getSiteId() {
        return siteId;
    }

    public int getLevel() {
        return level;
    }

    public int getVipType() {
        return vipType;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getKey() {
        return key;
    }

    public int getMode() {
        return mode;
    }

    public void setFastLogin(boolean fast) {
        this.fast = fast;
    }
}
