package com.dorrevik.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A signed-in or remembered account: the server's log-in answer, the user table's row and what
 * the panel keeps of the current user.
 */
public class UserTO extends BaseTO implements Parcelable {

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

    public UserTO() {
    }

    protected UserTO(Parcel in) {
        setCode(in.readLong());
        setMsg(in.readString());
        setToken(in.readString());
        setMid(in.readLong());
        userName = in.readString();
        nickName = in.readString();
        avatar = in.readString();
        ph = in.readString();
        password = in.readString();
        fast = in.readInt() == 1;
        lastLoginTime = in.readLong();
        lastLoginType = in.readInt();
        encryptedStrV4 = in.readString();
        encryptedStrV45 = in.readString();
        loginExtra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getCode());
        dest.writeString(getMsg());
        dest.writeString(getToken());
        dest.writeLong(getMid());
        dest.writeString(userName);
        dest.writeString(nickName);
        dest.writeString(avatar);
        dest.writeString(ph);
        dest.writeString(password);
        dest.writeInt(fast ? 1 : 0);
        dest.writeLong(lastLoginTime);
        dest.writeInt(lastLoginType);
        dest.writeString(encryptedStrV4);
        dest.writeString(encryptedStrV45);
        dest.writeString(loginExtra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserTO> CREATOR = new Creator<UserTO>() {
        @Override
        public UserTO createFromParcel(Parcel in) {
            return new UserTO(in);
        }

        @Override
        public UserTO[] newArray(int size) {
            return new UserTO[size];
        }
    };

    // The account centre's part of the user (JSON only): account number, level, VIP type, menus.
    @SerializedName("account_no")
    private String accountNo;
    private int level;
    @SerializedName("vip_type")
    private int vipType;
    private int status;
    private String key;
    private String mode;
    @SerializedName("menu_type")
    private int menuType;
    @SerializedName("drogue_menus")
    private java.util.List<DrogueMenuTo> drogueMenus;
    private java.util.List<DrogueMenuTo> shortcuts;

    public String getAccountNo() {
        return accountNo;
    }

    public int getLevel() {
        return level;
    }

    public int getVipType() {
        return vipType;
    }

    public int getStatus() {
        return status;
    }

    public String getKey() {
        return key;
    }

    public String getMode() {
        return mode;
    }

    public int getMenuType() {
        return menuType;
    }

    public java.util.List<DrogueMenuTo> getDrogueMenus() {
        return drogueMenus;
    }

    public java.util.List<DrogueMenuTo> getShortcuts() {
        return shortcuts;
    }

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
}
