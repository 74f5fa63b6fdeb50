/*
 * Connects the game to the EgameUser SDK. Login, resume and pause are posted to the main looper
 * and use AppActivity.instance, not the activity stored by initSDK. Login reports 1 to
 * AndroidAccount on success and 0 on failure; a cancel sends no game callback.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import egame.terminal.usersdk.CallBackListener;
import egame.terminal.usersdk.EgameUser;

import org.cocos2dx.cpp.AppActivity;

public class DianXinSDKUtil
{
	private static final int CLIENT_ID = 0;// 开发者账号
	private static final int AppId = 0;//游戏appid
	/**
	 * Never assigned in this class, so it stays "0" even after a successful login.
	 */
	public static String userId = "0";
	public static void doOnResume()
	{
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable()
		{
			public void run()
			{
				
				System.out.println("doOnResume3");
				EgameUser.onResume(AppActivity.instance);
			}
		});
	}
	
	public static void doOnPause()
	{
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable()
		{
			public void run()
			{
				System.out.println("doOnPause4");
				EgameUser.onPause(AppActivity.instance);
			}
		});
	}
	
	
	private static Activity mActivity;
	public static void initSDK(Activity context)
	{
		mActivity = context;
		System.out.println("cc初始化成功");
	}
	
	public static void login(int channel)
	{
		System.out.println("点击登录");
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable()
		{
			public void run()
			{
				EgameUser.start(AppActivity.instance, CLIENT_ID, new CallBackListener()
				{

					// The telephone value is not kept; only the success is reported to
					// AndroidAccount.
					public void onSuccess(String telephone)
					{
						AndroidAccount.doLoginCallback(1);
						System.out.println("登录成功");
					}

					public void onFailed(int error)
					{
						AndroidAccount.doLoginCallback(0);
						System.out.println("登录失败");
					}

					// No AndroidAccount callback is made here, so the game gets no login result on
					// cancel.
					public void onCancel()
					{
						System.out.println("登录取消");
					}
				});
			}
		});
	}
}
