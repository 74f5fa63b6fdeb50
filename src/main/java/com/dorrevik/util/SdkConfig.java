/*
 * Process-wide static settings: the four ids stay null until assigned, and firstShow returns to
 * true only when the process restarts.
 */
package com.dorrevik.util;

/** The game's ids handed to Dorrevik.getInstance, and the panel's first-show flag. */
public class SdkConfig {

    public static String cpId;
    public static String appId;
    public static String serverSeqNum;
    public static String appKey;

    /** True until the log-in panel has been shown once in this run. */
    public static boolean firstShow = true;
}
