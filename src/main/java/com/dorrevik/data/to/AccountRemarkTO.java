/*
 * Holds a remark text under a mid; with no renames, Gson matches the keys mid and remark as
 * written.
 */
package com.dorrevik.data.to;

/** The remark of a remembered account. */
public class AccountRemarkTO {

    private long mid;
    private String remark;

    public long getMid() {
        return mid;
    }

    public void setMid(long mid) {
        this.mid = mid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
