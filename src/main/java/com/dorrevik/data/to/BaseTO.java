/*
 * Superclass of the answer types, so any answer parsed by JsonRequest exposes its code and message
 * whatever its subclass.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/**
 * What every server answer carries: the result code (2000 = ok) and its message, plus the
 * session fields some answers add.
 */
public class BaseTO {

    /**
     * Gson accepts msg_code, code or result_code into this one field and writes it back as
     * msg_code; an absent key leaves 0, which is not the ok code.
     */
    @SerializedName(value = "msg_code", alternate = {"code", "result_code"})
    private long code;
    @SerializedName(value = "msg", alternate = {"message"})
    private String msg;
    private String token;
    private long mid;
    /**
     * Read-only: only Gson sets action.
     */
    private String action;

    public long getCode() {
        return code;
    }

    /**
     * getCode, getMsgCode and getResultCode all read the same field.
     */
    public long getMsgCode() {
        return code;
    }

    public long getResultCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public String getMessage() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getMid() {
        return mid;
    }

    public void setMid(long mid) {
        this.mid = mid;
    }

    public String getAction() {
        return action;
    }
}
