package com.elmetia.open;

/** Which engine hosts the SDK: the host here is a cocos2d-x game, not Unity. */
public class KryptaniumAdapter {
	public static boolean getIsPlatformUnity() {
		return false;
	}
}
