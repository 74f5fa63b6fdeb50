/*
 * A plain holder of public fields with no methods: showAllPlatforms and showOwnChannels start
 * true, the other flags start false, and every string and the handler stay null until a caller
 * sets them.
 */
package com.elmetia.sns;

import android.os.Handler;

/**
 * What is shared (a topic or a collection): its texts, link and picture, and the page's handler,
 * told (70000) when the share went out, for a reward claim.
 */
public class SnsMessage {
	public String title, text, content, summary, link, imageUrl, contentId, successEvent;
	public String extraInfo, extraParams;
	/** 0 topic, 1 collection. */
	public int type;
	public boolean showAllPlatforms = true, showOwnChannels = true, silent;
	public boolean hideRewardText, hideRewardIcon, requireLogin;
	public Handler handler;
}
