/*
 * One static slot shares the game's login callback between classes; each assignment replaces the
 * last one.
 */
package com.dorrevik.util;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;

/** Holds the game's log-in callback between Dorrevik.openLoginDialog and the log-in panel. */
public class SdkCallbackHolder {

    public static CallbackListener<LoginInfo> loginListener;
}
