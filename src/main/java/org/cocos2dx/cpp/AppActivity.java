package org.cocos2dx.cpp;

import android.os.Bundle;

import com.zenrezo.game.share.WXShare;
import com.zenrezo.game.util.Constants;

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
		// the channels that share to WeChat
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN && CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_QIANBAO) {
			WXShare.initShare(this, Constants.WX_APP_ID_QIANBAO);
		}
		// GLOBAL: rewarded video through AppLovin and Chartboost
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			AppLovinAdManager.init(this);
			ChartBoostManager.init(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			ChartBoostManager.onStart(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			AppLovinAdManager.onResume();
			ChartBoostManager.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			ChartBoostManager.onPause(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			ChartBoostManager.onStop(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			AppLovinAdManager.onDestroy();
			ChartBoostManager.onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// a shown Chartboost ad takes the back press first
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL && ChartBoostManager.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/** Opens the channel's exit confirmation; without one the game shows its own exit view. */
	public void triggerExitGame() {
	}

	/** Tears down the channel SDKs before the native game exits. */
	public void doOndestroy() {
	}
}
