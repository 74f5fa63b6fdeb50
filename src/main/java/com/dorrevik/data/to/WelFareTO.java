package com.dorrevik.data.to;

/** One welfare offer's figures: price, sales, coupons or points, and how far it is claimed. */
public class WelFareTO {

    private long price;
    private long sales;
    @com.google.gson.annotations.SerializedName("coupon_count")
    private int couponCount;
    private long points;
    private float progress;

    public long getPrice() {
        return price;
    }

    public long getSales() {
        return sales;
    }

    public int getCouponCount() {
        return couponCount;
    }

    public long getPoints() {
        return points;
    }

    public float getProgress() {
        return progress;
    }
}
