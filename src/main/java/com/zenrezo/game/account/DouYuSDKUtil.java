/*
 * Connects the game to the Douyu SDK. initSdk sets up the platform with AppActivity.instance and
 * turns test mode off, and login posts the SDK login to the main looper. None of these methods
 * reports a result to AndroidAccount.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.douyu.gamesdk.act.callback.DYSDKInitCallBack;
import com.android.douyu.gamesdk.act.platform.DouyuPlatform;
import com.zenrezo.game.util.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.cpp.AppActivity;

public class DouYuSDKUtil {
	/**
	 * Set once when the class loads, from CommonUtil.getRandomNum(20), and never reassigned in
	 * this class.
	 */
	public static String userId = CommonUtil.getRandomNum(20);
	
    public static void initSdk(Activity context) {
    	DouyuPlatform.init(AppActivity.instance, new DYSDKInitCallBack() {
			@Override
			public void onSuccess() {
				System.out.println("初始化成功");
			}
			@Override
			public void onFailed() {
				System.out.println("初始化失败");
			}
		});

        DouyuPlatform.setTestMode(false);
	}
    
    private static Timer mTimer = null;
	/**
	 * One Timer is created on the first call and reused afterwards. Later calls purge its
	 * cancelled tasks and then add another one-shot task that fires after 5 * 1000 = 5000 ms.
	 */
	public static void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}else {
			mTimer.purge();
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 5 * 1000);
	}
	
	public static void login(int channel)
	{
		Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable()
        {
            public void run() {
                DouyuPlatform.login(AppActivity.instance);
            }
        });
	}
}
