/*
 * Starts the third-party SDKs of one build and forwards the activity's lifecycle to them.
 * CaveConfig's static fields pick the set: a GLOBAL target brings Play Games, Play billing and two
 * ad networks, a CN target brings the store channel CAVE_CHANNEL names, and CHANNEL_PRITATIX is
 * served in any target. onCreate starts that set, and every later callback, result and new intent
 * reaches the same set. A channel added must therefore be wired into each callback its SDK uses.
 * The static instance exposes the activity for triggerExitGame and doOndestroy.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zenrezo.game.account.AIQIYISDKUtil;
import com.zenrezo.game.account.AnZhiSDKUtil;
import com.zenrezo.game.account.BaiduSDKUtil;
import com.zenrezo.game.account.Channel360SDKUtil;
import com.zenrezo.game.account.DangYueSDKUtil;
import com.zenrezo.game.account.DianXinSDKUtil;
import com.zenrezo.game.account.DouYuSDKUtil;
import com.zenrezo.game.account.GooglePlayGames;
import com.zenrezo.game.account.GuaiMaoSDKUtil;
import com.zenrezo.game.account.GuoPanSDKutil;
import com.zenrezo.game.account.HuaWeiSDKUtil;
import com.zenrezo.game.account.KuPaiSDKUtil;
import com.zenrezo.game.account.LianXiangSDKUtil;
import com.zenrezo.game.account.MUZHIWANSDKUtil;
import com.zenrezo.game.account.PritatixSDKUtil;
import com.zenrezo.game.account.TencentMsdk;
import com.zenrezo.game.account.UCSDKUtil;
import com.zenrezo.game.account.WanDouJiaSDKUtil;
import com.zenrezo.game.account.XiaoMiSDKUtil;
import com.zenrezo.game.account.YueYouSDKUtil;
import com.zenrezo.game.pay.AIQIYIPayUtil;
import com.zenrezo.game.pay.AnZhiPayUtil;
import com.zenrezo.game.pay.BaiDuPayUtil;
import com.zenrezo.game.pay.DangyuePayUtil;
import com.zenrezo.game.pay.DianXinPayUtil;
import com.zenrezo.game.pay.DouYuPayUtil;
import com.zenrezo.game.pay.GPMainActivity;
import com.zenrezo.game.pay.Game4399PayUtil;
import com.zenrezo.game.pay.GuaiMaoPayUtil;
import com.zenrezo.game.pay.GuoPanPayUtil;
import com.zenrezo.game.pay.XiaoMiPayUtil;
import com.zenrezo.game.share.WXShare;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.Constants;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's launcher. It starts the SDK of the channel this build is for (CaveConfig) and hands
 * it the activity's lifecycle; the game itself runs in the engine's native code.
 */
public class AppActivity extends Cocos2dxActivity {

	/**
	 * Set in onCreate, so it is null until the first activity is created and then points at the
	 * latest one; nothing here clears it, not even onDestroy.
	 */
	public static AppActivity instance;

	/** A CN store build: the channel's own SDK takes the calls below (CHANNEL_PRITATIX's has its own). */
	private static boolean cnChannel() {
		return CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Checked on the channel alone, unlike the switch below. With the default CN and
		// CHANNEL_PRITATIX, the Pritatix SDK starts here and the switch then falls to default,
		// since it has no Pritatix case.
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.initSDK(this);
		}
		// the store channel's SDK
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_TENCENT: TencentMsdk.initTencent(this); break;
			// UC gets both its init and its own onCreate, in that order.
			case CHANNEL_UC: UCSDKUtil.initSDK(this); UCSDKUtil.onCreate(this); break;
			// Baidu's payment is initialised before recoverOrder runs on the same getInstanse()
			// object.
			case CHANNEL_BAIDU: BaiduSDKUtil.initSDK(); BaiDuPayUtil.getInstanse().initPay(this); BaiDuPayUtil.getInstanse().recoverOrder(); break;
			case CHANNEL_DANGYUE: DangYueSDKUtil.initSDK(this); DangyuePayUtil.getInstanse().init(this); break;
			case CHANNEL_XIAOMI: XiaoMiSDKUtil.initSdk(this); XiaoMiPayUtil.getInstanse().init(this); break;
			case CHANNEL_MUZHIWAN: MUZHIWANSDKUtil.initSdk(this); break;
			case CHANNEL_HUAWEI: HuaWeiSDKUtil.initSdk(this); break;
			// 4399 starts only its payment helper; no account SDK call is made for it here.
			case CHANNEL_4399: Game4399PayUtil.getInstanse().init(this); break;
			case CHANNEL_WANDOUJIA: WanDouJiaSDKUtil.initSDK(this); break;
			case CHANNEL_AIQIYI: AIQIYISDKUtil.initSdk(this); AIQIYIPayUtil.getInstanse().init(this); break;
			case CHANNEL_LIANXIANG: LianXiangSDKUtil.initSdk(this); break;
			case CHANNEL_ANZHI: AnZhiSDKUtil.initSdk(this); AnZhiPayUtil.getInstanse().init(this); break;
			case CHANNEL_DOUYU: DouYuSDKUtil.initSdk(this); DouYuPayUtil.getInstanse().init(this); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.initSDK(this); GuoPanPayUtil.getInstanse().init(this); break;
			// YueYou's instance init runs before its static initSDK, the reverse of the order the
			// other channels use.
			case CHANNEL_YUEYOU: YueYouSDKUtil.getInstanse().init(this); YueYouSDKUtil.initSDK(this); break;
			case CHANNEL_GUAIMAO: GuaiMaoSDKUtil.initSDK(this); GuaiMaoPayUtil.getInstanse().init(this); break;
			case CHANNEL_DIANXIN: DianXinSDKUtil.initSDK(this); DianXinPayUtil.getInstanse().init(this); break;
			default: break;
			}
		}
		// the channels that share to WeChat
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN && CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_QIANBAO) {
			// Only CHANNEL_QIANBAO and CHANNEL_TENCENT in the CN target start WeChat sharing;
			// every other build never calls initShare.
			WXShare.initShare(this, Constants.WX_APP_ID_QIANBAO);
		} else if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN && CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TENCENT) {
			// Constants has no id for this channel: its WeChat app id is the MSDK's
			WXShare.initShare(this, TencentMsdk.wxAppId);
		}
		// GLOBAL: Play Games sign-in, Google Play billing, rewarded video through AppLovin and Chartboost
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			// The four GLOBAL services start in every GLOBAL build, whatever CAVE_CHANNEL says;
			// onDestroy tears down the same four.
			GooglePlayGames.getInstance().init(this);
			GPMainActivity.getInstance().init(this);
			AppLovinAdManager.init(this);
			ChartBoostManager.init(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Of the GLOBAL services only Chartboost gets onStart; AppLovin is first told of the
		// activity again at onResume.
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			ChartBoostManager.onStart(this);
		}
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_UC: UCSDKUtil.onStart(this); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnStart(this); break;
			case CHANNEL_YUEYOU: YueYouSDKUtil.doOnOnStart(); break;
			default: break;
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only CN channels receive onRestart; no GLOBAL service is told of it.
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_TENCENT: TencentMsdk.onRestart(); break;
			case CHANNEL_UC: UCSDKUtil.onRestart(this); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnRestart(this); break;
			case CHANNEL_YUEYOU: YueYouSDKUtil.doOnOnRestart(); break;
			default: break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			AppLovinAdManager.onResume();
			ChartBoostManager.onResume(this);
		}
		// Pritatix resumes after the ad managers and before the CN channel, whatever the target.
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onResume();
		}
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_TENCENT: TencentMsdk.onResume(); break;
			case CHANNEL_UC: UCSDKUtil.onResume(this); break;
			case CHANNEL_BAIDU: BaiduSDKUtil.baiduOnResume(this); break;
			case CHANNEL_DANGYUE: DangYueSDKUtil.onResume(this); break;
			case CHANNEL_MUZHIWAN: MUZHIWANSDKUtil.doOnResume(this); break;
			case CHANNEL_HUAWEI: HuaWeiSDKUtil.doOnResume(this); break;
			case CHANNEL_WANDOUJIA: WanDouJiaSDKUtil.doOnResume(); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnResume(this); break;
			case CHANNEL_YUEYOU: YueYouSDKUtil.doOnResume(); break;
			case CHANNEL_GUAIMAO: GuaiMaoSDKUtil.doOnResume(); break;
			case CHANNEL_DIANXIN: DianXinSDKUtil.doOnResume(); break;
			default: break;
			}
		}
	}

	@Override
	protected void onPause() {
		// The ad and CN channel SDKs pause while the engine has not yet paused, and Pritatix
		// pauses only after super.onPause; onDestroy orders its calls the same way.
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			ChartBoostManager.onPause(this);
		}
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_TENCENT: TencentMsdk.onPause(); break;
			case CHANNEL_UC: UCSDKUtil.onPause(this); break;
			case CHANNEL_BAIDU: BaiduSDKUtil.baiduOnPause(this); break;
			case CHANNEL_DANGYUE: DangYueSDKUtil.onPause(); break;
			case CHANNEL_MUZHIWAN: MUZHIWANSDKUtil.doOnPause(this); break;
			case CHANNEL_HUAWEI: HuaWeiSDKUtil.doOnPause(this); break;
			case CHANNEL_WANDOUJIA: WanDouJiaSDKUtil.doOnPause(); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnPause(this); break;
			case CHANNEL_YUEYOU: YueYouSDKUtil.doOnPause(); break;
			case CHANNEL_GUAIMAO: GuaiMaoSDKUtil.doOnPause(); break;
			case CHANNEL_DIANXIN: DianXinSDKUtil.doOnPause(); break;
			default: break;
			}
		}
		super.onPause();
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onPause();
		}
	}

	@Override
	protected void onStop() {
		// Every SDK here stops before the engine's onStop runs.
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			ChartBoostManager.onStop(this);
		}
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_TENCENT: TencentMsdk.onStop(); break;
			case CHANNEL_UC: UCSDKUtil.onStop(this); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnStop(this); break;
			case CHANNEL_YUEYOU: YueYouSDKUtil.doOnStop(); break;
			default: break;
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ads stop first, then sign-in and billing, all before the engine's onDestroy.
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			AppLovinAdManager.onDestroy();
			ChartBoostManager.onDestroy(this);
			GooglePlayGames.getInstance().onDestroy();
			GPMainActivity.getInstance().onDestroy();
		}
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_TENCENT: TencentMsdk.onDestroy(); break;
			case CHANNEL_UC: UCSDKUtil.onDestroy(this); break;
			case CHANNEL_MUZHIWAN: MUZHIWANSDKUtil.doOnDestroy(this); break;
			case CHANNEL_HUAWEI: HuaWeiSDKUtil.doOnDestroy(this); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnDestory(this); break;
			case CHANNEL_YUEYOU: YueYouSDKUtil.doOnDestory(); break;
			case CHANNEL_GUAIMAO: GuaiMaoSDKUtil.doOnDestory(); break;
			default: break;
			}
		}
		// As in onPause, Pritatix is torn down only after the engine's own callback.
		super.onDestroy();
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			// Tencent's MSDK takes the new intent itself, while UC and GuoPan are given only the
			// activity.
			case CHANNEL_TENCENT: TencentMsdk.tencentWakeUp(intent); break;
			case CHANNEL_UC: UCSDKUtil.onNewInstent(this); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnNewIntent(this); break;
			default: break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// GLOBAL: the Play Games sign-in screen answers RC_SIGN_IN (connect again, or the login failed); the rest is billing's
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
			if (requestCode == GooglePlayGames.RC_SIGN_IN) {
				// Cleared for every sign-in result, before either branch, so the flag never stays
				// set once the sign-in screen returns.
				GooglePlayGames.getInstance().mResolvingConnectionFailure = false;
				if (resultCode == RESULT_OK) {
					GooglePlayGames.getInstance().connect();
				} else {
					// A cancelled or failed sign-in is reported to the native game as 0; only
					// RESULT_OK tries to connect again.
					GooglePlayGames.nativeCallback(0);
				}
			} else {
				// Every other request code in a GLOBAL build goes to billing, including codes no
				// billing flow started.
				GPMainActivity.getInstance().onActivityResult(requestCode, resultCode, data);
			}
		}
		// Runs after the GLOBAL branch; the two never both apply, because a build has one target.
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_TENCENT: TencentMsdk.onActivityResult(requestCode, resultCode, data); break;
			case CHANNEL_DOUYU: DouYuPayUtil.onActivityResult(requestCode, resultCode, data); break;
			case CHANNEL_GUOPAN: GuoPanSDKutil.doOnActivityResult(requestCode, resultCode, data); break;
			default: break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the GuaiMao channel of a CN build is told of configuration changes.
		if (cnChannel() && CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_GUAIMAO) {
			GuaiMaoSDKUtil.doonConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onBackPressed() {
		// a shown Chartboost ad takes the back press first
		if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL && ChartBoostManager.onBackPressed()) {
			// The ad consumed the press, so the game never sees it.
			return;
		}
		// the game handles the back key itself (its pause menu or exit)
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				// queueEvent runs this on the GL thread, where the native game runs.
				// super.onBackPressed is never called, so back never finishes the activity by
				// itself.
				CommonUtil.clickBack();
			}
		});
	}

	/** Opens the channel's exit confirmation; without one the game shows its own exit view. */
	public void triggerExitGame() {
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.clickExit(this);
			return;
		}
		// In a CN build the eight listed channels open their own exit dialogs and return at once.
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_360: Channel360SDKUtil.clickExit(this); return;
			case CHANNEL_UC: UCSDKUtil.clickExit(this); return;
			case CHANNEL_BAIDU: BaiduSDKUtil.clickExit(this); return;
			case CHANNEL_DANGYUE: DangYueSDKUtil.clickExit(this); return;
			case CHANNEL_AIQIYI: AIQIYISDKUtil.clickExit(this); return;
			case CHANNEL_ANZHI: AnZhiSDKUtil.clickExit(this); return;
			case CHANNEL_GUOPAN: GuoPanSDKutil.clickExit(this); return;
			case CHANNEL_YUEYOU: YueYouSDKUtil.clickExit(this); return;
			default: break;
			}
		}
		// Reached only when nothing above returned; a GLOBAL build or CN with CHANNEL_TENCENT, for
		// example, shows the game's own exit view.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				CommonUtil.showExitGameView();
			}
		});
	}

	/** Tears down the channel SDKs before the native game exits. */
	public void doOndestroy() {
		// Nothing in this class calls it. KuPai, DangYue and 4399 are torn down only here, while
		// Pritatix is also torn down in onDestroy.
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.onDestroy();
		}
		if (cnChannel()) {
			switch (CaveConfig.CAVE_CHANNEL) {
			case CHANNEL_KUPAI: KuPaiSDKUtil.onDestroy(); break;
			case CHANNEL_DANGYUE: DangYueSDKUtil.onDestroy(); break;
			case CHANNEL_4399: Game4399PayUtil.getInstanse().onDestroy(); break;
			default: break;
			}
		}
	}
}
