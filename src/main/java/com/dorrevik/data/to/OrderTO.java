/*
 * Read-only result of creating an order. Gson fills orderId from order_id and paid by name, on top
 * of BaseTO's fields, and a missing paid key reads as false.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** The server's answer to a new order: its id and whether it has been paid. */
public class OrderTO extends BaseTO {

    @SerializedName("order_id")
    private String orderId;
    private boolean paid;

    public String getOrderId() {
        return orderId;
    }

    public boolean isPaid() {
        return paid;
    }
}
