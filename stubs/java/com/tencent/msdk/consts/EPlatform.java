/*
 * Stand-in for Tencent MSDK (sign-in service; not part of this project): only the members the game
 * calls. A log-in answers the observer with a user of the platform asked for and keeps it as the
 * login record; log-out clears it.
 */
package com.tencent.msdk.consts;

public enum EPlatform {
	ePlatform_None, ePlatform_Weixin, ePlatform_QQ
}
