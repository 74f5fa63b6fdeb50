/*
 * Drives one NGA video ad as a numbered sequence. createAd attaches properties that carry
 * mAdListener, and the listener stores the controller in mController. mControllerISNll then tells
 * the game the ad is ready, and addVideo plays it. Completion calls back into native code through
 * UCSDKUtil.destoryVideo.
 */
package com.zenrezo.game.account;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;
import cn.sirius.nga.properties.NGAdController;

import org.cocos2dx.cpp.AppActivity;

public class UCVideoActivity {
    /**
     * Null until onGetAdController runs; nothing here clears it, so once an ad has loaded the
     * later checks keep passing.
     */
    private static NGAVideoController mController;	
  //第一步：视频	
    public static void createAd(AppActivity context) {		
    	System.out.println("NGASDK--第一步：视频createAd");
        // Each call builds and attaches a new request, and the listener replaces mController when
        // it answers.
        NGAVideoProperties properties = new NGAVideoProperties(context, "1000004155",
                "1496913538725299");
        properties.setListener(mAdListener);
        NGASDK ngasdk = NGASDKFactory.getNGASDK();
        ngasdk.attach(properties);
    }	
    //第二步：mcontroller是否为空	
    public static void mControllerISNll()	
    {		System.out.println("NGASDK---第二步：通过CreateAd判断mController是否为空。");
    	// Only a received controller triggers the native showNgasdkUI; otherwise this just logs.
    	if(mController != null)	        {
    		AndroidAccount.showNgasdkUI();
    		System.out.println("NGASDK--mController== !NULL");

    	}
    else 
    	System.out.println("NGASDK--mController== NULL");

    }	//第三步：播放视频	
 public static void addVideo()
 {
     	// showAd is called only when a controller exists; without one the call only logs.
     	System.out.println("NGASDK--第三步：播放视频");if (mController!= null) 
     	{			System.out.println("NGASDK--第三步：播放视频mController =! null");			mController.showAd();		} 
     	else 	{			System.out.println("NGASDK--第三步：播放视频mController = null");		}
 }  //关闭视频，发放奖励 
public static void destoryVideo()
{		
	    UCSDKUtil.destoryVideo();
	    System.out.println("NGASDK--第4步：播放视频关闭完成，发放奖励");
} 
   /**     * 播放广告回调     */  
    public static NGAVideoListener mAdListener = new NGAVideoListener() 
    {
        @Override        
        public void onGetAdController(NGAdController controller) 
        {
        	System.out.println("NGASDK--onGetAdController");
        	// In this code the listener is attached only to video properties by createAd, so the
        	// controller is cast to the video type.
        	mController = (NGAVideoController) controller;//给定控制信息供游戏使用
        }
        @Override        
        public void onShowAd() 
        { 
            /**             * 视频播放成功回调             */ 
            System.out.println("NGASDK--onShowAd");    
        } 
        @Override
        public void onClickAd()
        {
        	System.out.println("NGASDK--onClickAd");
        }

        @Override        public boolean onCloseAd() 
        { 
            /**             * 视频关闭时回调             */ 
            System.out.println("NGASDK--onCloseAd");            
            return false;
        }
		@Override
		public void onErrorAd(int code, String message) {
			System.out.println("NGASDK--onErrorAd code="+code+message);
		}
		@Override //拉取廣告 回调
		public void onPreloadAd() {
			System.out.println("NGASDK--onPreloadAd视频缓存完成");
		}
		@Override //封装好完成广告回调
		public void onCompletedAd() {
			// Completion, not closing, is what calls destoryVideo, so an ad closed early reaches
			// only onCloseAd.
			destoryVideo();
			System.out.println("NGASDK--onCompletedAd");
		}

	};
}
