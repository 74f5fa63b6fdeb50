package com.dorrevik.data.to;

/** A kind of message the user can turn on or off (saved as JSON under dj_KEY_MSG_TYPES). */
public class MsgTypeTo {

    private String id;
    private String name;
    private long type;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getType() {
        return type;
    }
}
