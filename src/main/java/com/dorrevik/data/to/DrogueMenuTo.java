package com.dorrevik.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** An entry of the account centre's menu (with its sub-entries), handed to screens in bundles. */
public class DrogueMenuTo implements Parcelable {

    private String url;
    private int type;
    private String name;
    private String id;
    @SerializedName("icon_url")
    private String iconUrl;
    private int pos;
    private String title;
    private String prompt;
    @SerializedName("second_title")
    private String secondTitle;
    @SerializedName("second_prompt")
    private String secondPrompt;
    @SerializedName("new_title")
    private String newTitle;
    @SerializedName("new_prompt")
    private String newPrompt;
    @SerializedName("new_second_title")
    private String newSecondTitle;
    @SerializedName("new_second_prompt")
    private String newSecondPrompt;
    @SerializedName("action_type")
    private int actionType;
    @SerializedName("login_status")
    private String loginStatus;
    @SerializedName("need_login")
    private int needLogin;
    private List<DrogueMenuTo> children;

    public DrogueMenuTo() {
    }

    protected DrogueMenuTo(Parcel in) {
        url = in.readString();
        type = in.readInt();
        name = in.readString();
        id = in.readString();
        iconUrl = in.readString();
        pos = in.readInt();
        title = in.readString();
        prompt = in.readString();
        secondTitle = in.readString();
        secondPrompt = in.readString();
        newTitle = in.readString();
        newPrompt = in.readString();
        newSecondTitle = in.readString();
        newSecondPrompt = in.readString();
        actionType = in.readInt();
        loginStatus = in.readString();
        needLogin = in.readInt();
        children = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(iconUrl);
        dest.writeInt(pos);
        dest.writeString(title);
        dest.writeString(prompt);
        dest.writeString(secondTitle);
        dest.writeString(secondPrompt);
        dest.writeString(newTitle);
        dest.writeString(newPrompt);
        dest.writeString(newSecondTitle);
        dest.writeString(newSecondPrompt);
        dest.writeInt(actionType);
        dest.writeString(loginStatus);
        dest.writeInt(needLogin);
        dest.writeTypedList(children);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DrogueMenuTo> CREATOR = new Creator<DrogueMenuTo>() {
        @Override
        public DrogueMenuTo createFromParcel(Parcel in) {
            return new DrogueMenuTo(in);
        }

        @Override
        public DrogueMenuTo[] newArray(int size) {
            return new DrogueMenuTo[size];
        }
    };

    /** A copy that can be changed without changing this entry (sub-entries are shared). */
    public DrogueMenuTo copy() {
        Parcel p = Parcel.obtain();
        try {
            writeToParcel(p, 0);
            p.setDataPosition(0);
            DrogueMenuTo to = new DrogueMenuTo(p);
            to.children = children;
            return to;
        } finally {
            p.recycle();
        }
    }

    public List<DrogueMenuTo> getChildren() {
        return children == null ? new ArrayList<DrogueMenuTo>() : children;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getPos() {
        return pos;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
    }

    public String getSecondPrompt() {
        return secondPrompt;
    }

    public void setSecondPrompt(String secondPrompt) {
        this.secondPrompt = secondPrompt;
    }

    public String getNewTitle() {
        return newTitle;
    }

    public String getNewPrompt() {
        return newPrompt;
    }

    public String getNewSecondTitle() {
        return newSecondTitle;
    }

    public String getNewSecondPrompt() {
        return newSecondPrompt;
    }

    public int getActionType() {
        return actionType;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public int getNeedLogin() {
        return needLogin;
    }
}
