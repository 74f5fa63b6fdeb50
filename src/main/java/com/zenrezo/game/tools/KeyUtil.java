/*
 * Returns one Cocos2dx-stored string value, or empty when unset.
 */
package com.zenrezo.game.tools;

import org.cocos2dx.lib.Cocos2dxHelper;

public class KeyUtil {
	public static String getKtUserId() {
		return Cocos2dxHelper.getStringForKey("KEY_KT_USER_ID", "");
	}
}
