/*
 * Compares the free bytes on the file system of dir with size; a path that StatFs rejects counts
 * as not enough space.
 */
package com.dorrevik.download;

import android.os.StatFs;

/** Checks a download's target before it starts. */
public class FileChecker {

    public static boolean hasEnoughSpace(String dir, long size) {
        try {
            return new StatFs(dir).getAvailableBytes() > size;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
