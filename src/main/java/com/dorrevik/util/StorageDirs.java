/*
 * Builds paths under the shared external storage root; getDownloadDir creates dorrevik/download
 * there, with any missing parents, on every call.
 */
package com.dorrevik.util;

import android.os.Environment;

import java.io.File;

/** The SDK's directories on external storage. */
public class StorageDirs {

    public static File getRootDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getDownloadDir() {
        File dir = new File(getRootDir(), "dorrevik/download");
        dir.mkdirs();
        return dir;
    }
}
