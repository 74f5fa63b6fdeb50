/*
 * Delegates to Util.string2MD5, so a failed digest yields an empty string.
 */
package com.zenrezo.game.tools;

import com.zenrezo.game.util.Util;

/**
 * Signs a string as the channels' servers expect: the MD5 hex digest of its UTF-8 bytes.
 */
public class MeiZuMD5 {
	public static String sign(String content) {
		return Util.string2MD5(content);
	}
}
