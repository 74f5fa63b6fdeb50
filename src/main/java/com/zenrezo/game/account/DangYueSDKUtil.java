/*
 * Drives the Dorrevik SDK for login, logout-triggered relogin, exit and activity lifecycle, and
 * reports results to AndroidAccount. initSDK stores the shared instance and registers
 * mLogoutListener. The public login and logout calls post to the main looper before calling the
 * private helpers. A successful SDK logout reopens the login dialog through dorrevikLogout, so the
 * user goes straight back to sign-in. onDestroy clears the instance, after which the same no-op
 * rule applies until initSDK runs again.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.LogUtil;
import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.InitListener;
import com.dorrevik.LoginInfo;
import com.dorrevik.LogoutListener;
import com.dorrevik.ResultListener;
import com.dorrevik.util.Util;

import org.cocos2dx.cpp.AppActivity;

/**
 * Wraps the Dorrevik SDK. initSDK must run first: login, logout, lifecycle and exit calls do
 * nothing while dorrevik is null.
 */
public class DangYueSDKUtil 
{
	private static final String TAG = "DangYueSDKUtil";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String SERVER_SEQ_NUM = "1";
    private static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Shared by every method here; only initSDK sets it and only onDestroy clears it.
     */
    static Dorrevik dorrevik;
    /**
     * Holds the umid from the last successful login. It is reset to "0" on failure or cancel and
     * left unchanged by any other status.
     */
    public static String userId = "0";
    
    public static void initSDK(Activity mContext) {
		dorrevik = Dorrevik.getInstance(mContext, MERCHANT_ID, APP_ID, SERVER_SEQ_NUM, APP_KEY, new InitListener() {
			@Override
			public void onInitComplete() {
				LogUtil.log.d(TAG, "onInitComplete======");
			}
		});
		dorrevik.showDorrevikIconAfterLogined(true);
		dorrevik.setInitLocation(4);
		dorrevik.setLogoutListener(mLogoutListener);
	}

	// 登录
	private static void dorrevikLogin() {
		if (dorrevik != null) {			
			dorrevik.openLoginDialog(AppActivity.instance, new CallbackListener<LoginInfo>() {
				@Override
				public void callback(int status, LoginInfo data) {
					// Only statuses 2000, 2001 and 2002 with non-null data are handled; any other
					// combination leaves userId as it is and sends no game callback.
					if (status == 2000 && data != null) {
						userId = data.getUmid();
						LogUtil.log.d(TAG, "登录成功回调->userId:" + userId + "    ; " + data.toString()); 
						
						// 上传角色信息
						String zoneId = "1";
						// These role fields are fixed literals, so every login submits the same
						// zone and role. The upload result is only printed and does not affect the
						// login callback below.
						String zoneName = "001";
						String roleId = "1";
						String roleName = "001";
						String roleCTime = "1480747870001";
						String roleLevelMTime = "1480747870001";
						String roleLevel = "1";
						// 该接口在登录成功后调用。
						dorrevik.submitGameRoleData(zoneId, zoneName, roleId, roleName, roleCTime, roleLevelMTime, roleLevel, new ResultListener() {
							@Override
							public void onResult(Object arg0) {
								Boolean isSuccess = (Boolean) arg0;
								System.out.println("---上传结果--" + isSuccess.toString());
							}
						});
						
						// 登录成功 用户信息处理
						AndroidAccount.doLoginCallback(1);
					} else if (status == 2001 && data != null) {
						userId = "0";
						LogUtil.log.d(TAG, "登录失败回调->" + data.getMsg());
						
						// 登录失败 用户信息处理 
						AndroidAccount.doLoginCallback(0);
						
					} else if (status == 2002 && data != null) {
						LogUtil.log.d(TAG, "登录取消回调->" + data.getMsg());
						userId = "0";
						
						// 登录取消 用户信息处理
						AndroidAccount.doLoginCallback(0);
						
					}
				}
			});

		}
	}
	
	// 注销回调处理
	private static LogoutListener mLogoutListener = new LogoutListener() {
		// Runs after the SDK has logged out: it shows an alert and then reopens the login dialog.
		public void onLogoutSuccess() {
			// 注销成功
			Util.alert(AppActivity.instance, "注销成功回调->注销成功");
			// 注销成功后回到登录界面
			dorrevikLogout();
		};

		public void onLogoutError(String msg) {
			// 注销失败
			Util.alert(AppActivity.instance, "注销失败回调->" + msg);
		}
	};
	
	// 注销
	private static void dorrevikLogout() {
		// Sends no logout request itself and only reopens the login dialog. Both the SDK listener
		// and the game-side logout path return to sign-in this way.
		if (dorrevik != null) {
			// 回到登录界面
			dorrevikLogin();
		}
	}
	
	
	public static void onResume(Activity activity) {
		if (dorrevik != null) {
			dorrevik.resume(activity);
		}
	}

	public static void onPause() {
		if (dorrevik != null) {
			dorrevik.pause();
		}
	}

	public static void onDestroy() {
		if (dorrevik != null) {
			dorrevik.destroy();
			dorrevik = null;
		}
	}
	
	public static void login(int channel)
	{
		DangYueSDKUtil.doSdkLogin(channel);
	}
	
	public static void doSdkLogin(int channel)
	{
		Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable()
        {
            public void run() {
            	DangYueSDKUtil.dorrevikLogin();
            }
        });
	}
	
	public static void logout()
	{
		DangYueSDKUtil.doSdkLogout();
	}
	
	public static void doSdkLogout()
	{
		Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable()
        {
            public void run() {
            	DangYueSDKUtil.dorrevikLogout();
            }
        });
	}
	
	// 退出游戏
	private static boolean dorrevikExit(final Activity context) {
		// false means the SDK was not initialised; clickExit ignores the result, so in that case
		// an exit request does nothing visible.
		if (dorrevik == null) {
			return false;
		}
			
		
		dorrevik.openExitDialog(context, new CallbackListener<String>() {
			@Override
			public void callback(int status, String data) {
				// Only status 2000 ends the game; any other status leaves it running.
				if (2000 == status) {
					AndroidAccount.doExitGame(context);
				}
			}
		});

		return true;
	}
	
	public static void clickExit(Activity context) {
        dorrevikExit(context);
    }
}
