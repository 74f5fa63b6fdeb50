/*
 * Holds a welfare offer's values as read from JSON, with plain getters and setters and no logic.
 * price is a double, sales and points are longs and progress is a float. Only coupon_count is
 * mapped by @SerializedName; the rest match by field name.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** A welfare offer: price, sales, coupons, points and progress. */
public class WelFareTO {

    private double price;
    private long sales;
    @SerializedName("coupon_count")
    private int couponCount;
    private long points;
    /**
     * progress is stored as received; nothing here keeps it within any range.
     */
    private float progress;

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getSales() {
        return sales;
    }

    public void setSales(long sales) {
        this.sales = sales;
    }

    public int getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(int couponCount) {
        this.couponCount = couponCount;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
