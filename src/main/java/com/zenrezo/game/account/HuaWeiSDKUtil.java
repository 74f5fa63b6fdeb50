/*
 * Wraps the Huawei HMS agent for the game: it connects on start-up, shows or hides the floating
 * window with the activity lifecycle, logs in and checks the login signature, and checks for
 * updates. Login results reach the game only through AndroidAccount.doLoginCallback, with 1 for
 * success and 0 for failure. createGameSign signs with the static buoyPrivateKey, so that key must
 * be set before it is called.
 */
package com.zenrezo.game.account;

import android.app.Activity;

import com.zenrezo.game.util.HuaweiRSAUtil;
import com.avos.avoscloud.LogUtil;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.GameLoginSignUtil;
import com.huawei.android.hms.agent.game.handler.ICheckLoginSignHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.game.handler.SaveInfoHandler;
import com.huawei.hms.support.api.entity.game.GamePlayerInfo;
import com.huawei.hms.support.api.entity.game.GameUserData;

import java.util.Set;

import org.cocos2dx.cpp.AppActivity;

public class HuaWeiSDKUtil {

	private static final String TAG = "HuaWeiSDKUtil";
	public static int retCode = -1;
	public static String buoyPrivateKey = null;
	public static String userId;
	private static final String UNCHECKPAYREQUESTID = "UN_CHECK_PAY_REQUEST_IDS";
	public static Set<String> unCheckPayRequestId = null;
	

	/**
	 * Signs the UTF-8 bytes of loginTs with SHA256withRSA using buoyPrivateKey; any failure,
	 * including a null key or timestamp, is printed and the method returns null.
	 */
	private static String createGameSign(final String loginTs) {
		String unSignStr = loginTs;
		String gameAuthSign = null;
		try {
			gameAuthSign = HuaweiRSAUtil.sha256WithRsa(
					unSignStr.getBytes("UTF-8"), buoyPrivateKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameAuthSign;
	}

	/**
	 * Returns true only when gameAuthSign verifies over the UTF-8 bytes of unSignStr against the
	 * embedded public key; any exception leaves the result false.
	 */
	protected static boolean checkSign(String unSignStr, String gameAuthSign) {
		boolean result = false;
		try {
			result = HuaweiRSAUtil
					.verify(unSignStr.getBytes("UTF-8"),
							"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmKLBMs2vXosqSR2rojMzioTRVt8oc1ox2uKjyZt6bHUK0u+OpantyFYwF3w1d0U3mCF6rGUnEADzXiX/2/RgLQDEXRD22er31ep3yevtL/r0qcO8GMDzy3RJexdLB6z20voNM551yhKhB18qyFesiPhcPKBQM5dnAOdZLSaLYHzQkQKANy9fYFJlLDo11I3AxefCBuoG+g7ilti5qgpbkm6rK2lLGWOeJMrF+Hu+cxd9H2y3cXWXxkwWM1OZZTgTq3Frlsv1fgkrByJotDpRe8SwkiVuRycR0AHsFfIsuZCFwZML16EGnHqm2jLJXMKIBgkZTzL8Z+201RmOheV4AQIDAQAB",
							gameAuthSign);
		} catch (Exception e) {

		}
		return result;
	}

	public static void initSdk(Activity activity) {
		LogUtil.log.d(TAG, "huawei initSdk");
		HMSAgent.connect(activity, new ConnectHandler() {
			public void onConnect(int rst) {


			}
		});
	}
	
	public static void addRequestIdToCache(String requestId){
		
		
	}
	
	public static void removeCacheRequestId(String requestId){
		
	
	}

	public static void doOnResume(Activity activity) {

		// Shown again on every resume; only doOnDestroy hides it, so pausing leaves it as it is.
		HMSAgent.Game.showFloatWindow(activity);
		System.out.println("HWSDK--->doOnResume");

	}

	public static void doOnPause(Activity activity) {
		System.out.println("HWSDK--->doOnPause");
	}

	public static void doOnDestroy(Activity activity) {
		HMSAgent.Game.hideFloatWindow(activity);
		System.out.println("HWSDK--->doOnDestroy");
	}

	public static void login(int channel) {
		System.out.println("HWSDK--->点击登录");

		HMSAgent.Game.login(new LoginHandler() {

			public void onResult(int retCode, GameUserData data) {
				
				// Code 0 with an authenticated account (isAuth 1) goes on to the signature check,
				// whose outcome becomes the login result. A failing code or null data reports 0 at
				// once. Code 0 with data whose isAuth is not 1 matches neither branch, so no
				// callback is made.
				if (retCode == 0
						&& data != null && data.getIsAuth() == 1) {

					GameLoginSignUtil.checkLoginSign("YOUR_APP_ID",
							"YOUR_CP_ID",
							"YOUR_GAME_PRIVATE_KEY",
							"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmKLBMs2vXosqSR2rojMzioTRVt8oc1ox2uKjyZt6bHUK0u+OpantyFYwF3w1d0U3mCF6rGUnEADzXiX/2/RgLQDEXRD22er31ep3yevtL/r0qcO8GMDzy3RJexdLB6z20voNM551yhKhB18qyFesiPhcPKBQM5dnAOdZLSaLYHzQkQKANy9fYFJlLDo11I3AxefCBuoG+g7ilti5qgpbkm6rK2lLGWOeJMrF+Hu+cxd9H2y3cXWXxkwWM1OZZTgTq3Frlsv1fgkrByJotDpRe8SwkiVuRycR0AHsFfIsuZCFwZML16EGnHqm2jLJXMKIBgkZTzL8Z+201RmOheV4AQIDAQAB",
							data, new ICheckLoginSignHandler() {
								public void onCheckResult(String signT,
										String sign, boolean success) {
									
									// signT and sign are not used here; only the success flag
									// reaches the game.
									AndroidAccount.doLoginCallback(success ? 1 : 0);

								}
							});

				} else if (retCode != 0 || data == null) {
					AndroidAccount.doLoginCallback(0);
				}
			}

			@Override
			public void onChange() {
				
			}

		}, 1);

	}

	private void addPlayerInfo() {
		GamePlayerInfo gpi = new GamePlayerInfo();
		gpi.area = "20";
		gpi.rank = "15 level";
		gpi.role = "hunter";
		gpi.sociaty = "Red Cliff II";

		HMSAgent.Game.savePlayerInfo(gpi, new SaveInfoHandler() {

			public void onResult(int retCode) {

			}
		});
	}
	
	public static void checkUpdate(){
		// Relies on the shared AppActivity.instance, which must be set before this runs.
		HMSAgent.checkUpdate(AppActivity.instance);
	}

}
