package org.cocos2dx.cpp;

import android.os.Bundle;

import com.zenrezo.game.account.PritatixSDKUtil;
import com.zenrezo.game.util.CommonUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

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
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.initSDK(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onDestroy();
		}
	}

	/** Opens the channel's exit confirmation; without one the game shows its own exit view. */
	public void triggerExitGame() {
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.clickExit(this);
			return;
		}
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				CommonUtil.showExitGameView();
			}
		});
	}

	/** Tears down the channel SDKs before the native game exits. */
	public void doOndestroy() {
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onDestroy();
		}
	}
}
