/*
 * Holds the log tag that channel-layer messages are written under.
 */
package com.pritatix.sdk.channel;

public class ConstantUtil {

	public static String TAG = "PritatixSdk";
}
