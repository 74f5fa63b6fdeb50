/*
 * Static bridge that drives the Platform SDK's floating widget through activity lifecycle events
 * and turns its login result into AndroidAccount.doLoginCallback. SDK calls that need an activity
 * use AppActivity.instance rather than any passed Activity, so that instance must be set before
 * initSDK or login.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.Platform;
import com.game.sdk.bean.User;
import com.game.sdk.callback.LoginCallback;

import org.cocos2dx.cpp.AppActivity;

public class GuaiMaoSDKUtil {
    private static Activity mActivity = null;
    public static String userId = "0";
    
    public static void doOnResume() {
    	// Lifecycle hooks post to the main looper, so widget calls run on the UI thread whichever
    	// thread invokes them.
    	Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() {
				System.out.println("doOnResume3");
				Platform.getInstance().floatResume(AppActivity.instance);
			}
		});
	       
	}
    
    
    public static void doOnPause() {
    	Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() {
				System.out.println("doOnPause4");
				Platform.getInstance().floatPause();
			}
		});
	}
    public static void doOnDestory() {
    	Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() {
				System.out.println("doOnDestory6");
				Platform.getInstance().floatDestroy();
			}
		});
       
	}

    public static void doonConfigurationChanged(final Configuration newConfig) {
        // Unlike the other hooks, this runs directly on the caller's thread instead of being
        // posted to the main looper.
        Platform.getInstance().floatConfigurationChanged(newConfig);
    }
    
    
    
    public static void initSDK(Activity context) {
      
		Platform.getInstance().initPlatform(AppActivity.instance, "YOUR_APP_ID");
		System.out.println("初始化成功");
	}
	
    public static void login(int channel) {
    
		System.out.println("点击登录按钮");
		// The result arrives asynchronously, and both outcomes are reported later on the main
		// looper: success after 1000 ms, failure after 200 ms.
		Platform.getInstance().login(AppActivity.instance, new LoginCallback() {
			public void loginSuccess(User gameUser) {
				// A null user on success reports nothing, so the caller then gets no login
				// callback at all.
				if(gameUser!=null) {
					System.out.println("登录成功："+gameUser.getSid());
					Handler hand = new Handler(Looper.getMainLooper());
					hand.postDelayed(new Runnable() {
						@Override
						public void run() {
							int isSuccess=1;
							AndroidAccount.doLoginCallback(isSuccess);
							}
						}, 1000);
					}
				}
	
			public void loginFail(String msg) {
				System.out.println("登录失败："+msg);
				Handler hand = new Handler(Looper.getMainLooper());
				hand.postDelayed(new Runnable() {
					@Override
					public void run() {
						int isSuccess=0;
						AndroidAccount.doLoginCallback(isSuccess);
						}
					}, 200);
				}
			});
	}
	
   
		
}
