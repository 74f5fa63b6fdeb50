/*
 * Holds one WandouGamesApi in a static field and wraps login, logout and pause/resume around it.
 * As an Application subclass it initializes the plugin in attachBaseContext and builds the API in
 * onCreate. initSDK builds a second instance against AppActivity.instance and replaces the first.
 * Login and logout results reach the game only as AndroidAccount.doLoginCallback with 1 or 0, and
 * userId keeps the last logged-in player id.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLogoutFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.LogoutFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;

import org.cocos2dx.cpp.AppActivity;

public class WanDouJiaSDKUtil extends Application
{
	private final static String TAG = "WanDouJiaSDKUtil";
	/**
	 * Every static method dereferences this, so onCreate or initSDK must have run first.
	 */
	private static WandouGamesApi wandouGamesApi;
	private static final long APP_KEY = 0L;// YOUR APP KEY;
	private static final String SECURITY_KEY ="YOUR_SECURITY_KEY";// YOUR SECURITY KEY;
	public static String userId = "0";
	
	public static WandouGamesApi getWandouGamesApi()
    {
        return wandouGamesApi;
    }

    @Override
    protected void attachBaseContext(Context base) {
    	// Plugin init happens before super.attachBaseContext, ahead of any work in the
    	// Application's onCreate.
    	WandouGamesApi.initPlugin(base, APP_KEY, SECURITY_KEY);
    	super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        wandouGamesApi = new WandouGamesApi.Builder(this, APP_KEY, SECURITY_KEY).create();
        wandouGamesApi.setLogEnabled(true);
        super.onCreate();
    }
	public static void initSDK(Context context)
	{
		// Overwrites the instance made in onCreate and binds it to the game activity rather than
		// the Application.
		wandouGamesApi = new WandouGamesApi.Builder(AppActivity.instance, APP_KEY, SECURITY_KEY).create();
		wandouGamesApi.init(AppActivity.instance);
		WandouGamesApi.initPlugin(AppActivity.instance, APP_KEY,SECURITY_KEY);
	}
	public static void clickExit(Activity context)
	{
		
	}
	
	public static void login(int loginTime)
	{
	    wandouGamesApi.login(new OnLoginFinishedListener() {
	        @Override
	        public void onLoginFinished(LoginFinishType loginFinishType, UnverifiedPlayer unverifiedPlayer) {
	            // The default label comes first in the switch, but Java still matches CANCEL by
	            // its own case label, so every other finish type takes the default branch.
	            switch (loginFinishType) {
	                default:
	                	// Stores the id in userId before the callback, so the game can read it
	                	// while handling the 1.
	                	String playerId =unverifiedPlayer.getId();
	                	userId=playerId;
	                	int isSuccess=1;
	                	AndroidAccount.doLoginCallback(isSuccess);
	                    Log.d(TAG, "WanDouJiaSDKUtildid login in with user id " + userId);
	                    break;
	                case CANCEL:
	                	 int isSuccess_=0;
	                	AndroidAccount.doLoginCallback(isSuccess_);
	                    break;
	            }
	        }
	    });
	}

	public static void logOut()
	{
        wandouGamesApi.logout(new OnLogoutFinishedListener() {
            @Override
            public void onLoginFinished(LogoutFinishType logoutFinishType) {
            	// Logout reuses the login callback with 0, the same value a cancelled login sends.
            	int isSuccess_ =0;
            	AndroidAccount.doLoginCallback(isSuccess_);
            }
        });
	}
	
    public static void doOnResume()
    {
        wandouGamesApi.onResume(AppActivity.instance);
    }

    public static void doOnPause()
    {
        wandouGamesApi.onPause(AppActivity.instance);
    }
}
