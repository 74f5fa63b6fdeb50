/*
 * Holds an upgrade offer read from JSON (address, title, description, picture, size and whether it
 * is forced), with getters only. It is Serializable with serialVersionUID fixed at 1, so
 * serialized copies stay readable as long as the field set stays compatible.
 */
package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A new version of the game offered by the init info. */
public class UpgradeTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private String title;
    private String desc;
    private String pic;
    /**
     * fileSize is a long read from file_size, and it is 0 when the key is absent.
     */
    @SerializedName("file_size")
    private long fileSize;
    private boolean forced;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPic() {
        return pic;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isForced() {
        return forced;
    }
}
