/*
 * A plain value object with two shapes. The one-argument constructor fills only msg, and the
 * five-argument one fills everything but msg, so the other fields are null in each case.
 */
package com.dorrevik;

/**
 * What the log-in panel hands to the game: the account id (umid) and session token on success,
 * a message on failure or cancel.
 */
public class LoginInfo {

    private String umid;
    private String username;
    private String nickname;
    private String token;
    private String extra;
    private String msg;

    public LoginInfo(String msg) {
        this.msg = msg;
    }

    public LoginInfo(String umid, String username, String nickname, String token, String extra) {
        this.umid = umid;
        this.username = username;
        this.nickname = nickname;
        this.token = token;
        this.extra = extra;
    }

    public String getUmid() {
        return umid;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getToken() {
        return token;
    }

    public String getExtra() {
        return extra;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // Only umid, token and msg are printed; username, nickname and extra are left out.
        return "LoginInfo{umid=" + umid + ", token=" + token + ", msg=" + msg + "}";
    }
}
