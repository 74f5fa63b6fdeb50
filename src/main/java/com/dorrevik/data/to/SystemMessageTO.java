/*
 * Pairs a MessageTO with a readState read from read_state. The nested message is null when its key
 * is absent, so readers of getMessage must check it.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

/** A system message with its read state. */
public class SystemMessageTO {

    private MessageTO message;
    @SerializedName("read_state")
    private int readState;

    public MessageTO getMessage() {
        return message;
    }

    public void setMessage(MessageTO message) {
        this.message = message;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }
}
