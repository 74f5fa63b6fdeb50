package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher. It starts the SDK of the channel this build is for (CaveConfig) and hands
 * it the activity's lifecycle; the game itself runs in the engine's native code.
 */
public class AppActivity extends Cocos2dxActivity {

	public static AppActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	/** Opens the channel's exit confirmation; without one the game shows its own exit view. */
	public void triggerExitGame() {
	}

	/** Tears down the channel SDKs before the native game exits. */
	public void doOndestroy() {
	}
}
