package com.dorrevik.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of the game centre as the server sends it with the user: a link, its grid of children and
 * the layout type of the screen that shows it (1 header and VIP stats, 2 gifts and tasks, other a
 * title bar; as a grid item 6 is the message centre).
 */
public class DrogueMenuTo implements Parcelable {

    /** Which users a menu entry is for. */
    public enum LoginStatus {
        LOGIN, LOGOUT, ALL
    }

    private String id;
    private String name;
    private String url;
    private int type;
    @SerializedName("icon_url")
    private String iconUrl;
    private int pos;
    @SerializedName("action_type")
    private int actionType;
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
    @SerializedName("login_status")
    private String loginStatus;
    @SerializedName("need_login")
    private boolean needLogin;
    private List<DrogueMenuTo> children;

    public DrogueMenuTo() {
    }

    protected DrogueMenuTo(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        type = in.readInt();
        iconUrl = in.readString();
        pos = in.readInt();
        actionType = in.readInt();
        title = in.readString();
        prompt = in.readString();
        secondTitle = in.readString();
        secondPrompt = in.readString();
        newTitle = in.readString();
        newPrompt = in.readString();
        newSecondTitle = in.readString();
        newSecondPrompt = in.readString();
        loginStatus = in.readString();
        needLogin = in.readInt() != 0;
        children = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeString(iconUrl);
        dest.writeInt(pos);
        dest.writeInt(actionType);
        dest.writeString(title);
        dest.writeString(prompt);
        dest.writeString(secondTitle);
        dest.writeString(secondPrompt);
        dest.writeString(newTitle);
        dest.writeString(newPrompt);
        dest.writeString(newSecondTitle);
        dest.writeString(newSecondPrompt);
        dest.writeString(loginStatus);
        dest.writeInt(needLogin ? 1 : 0);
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

    /** A copy whose own fields can change without touching this one (the children are shared). */
    public DrogueMenuTo copy() {
        Parcel p = Parcel.obtain();
        try {
            writeToParcel(p, 0);
            p.setDataPosition(0);
            return new DrogueMenuTo(p);
        } finally {
            p.recycle();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public void setType(int type) {
        this.type = type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getPos() {
        return pos;
    }

    public int getActionType() {
        return actionType;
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

    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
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

    public String getLoginStatus() {
        return loginStatus;
    }

    public boolean getNeedLogin() {
        return needLogin;
    }

    public List<DrogueMenuTo> getChildren() {
        return children;
    }

    public void setChildren(List<DrogueMenuTo> children) {
        this.children = children == null ? null : new ArrayList<DrogueMenuTo>(children);
    }
}
