/*
 * Routes share requests from the game to WeChat sharing and reports share outcomes back to native
 * code. Sharing happens only in a CN target build on the QIANBAO or TENCENT channel. Any other
 * share type, target or channel does nothing.
 */
package com.zenrezo.game.util;

import com.zenrezo.game.share.WXShare;

import org.cocos2dx.cpp.CaveConfig;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ShareUtil {
	
	public static final int SHARE_TYPE_WX = 1;
	public static final int SHARE_TYPE_FACEBOOK = 2;

	public static void doShare(int shareType, String sharedTitle, String iconImageName)
	{
		switch(shareType)
		{
			case SHARE_TYPE_WX:
				if(CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN)
				{
					// Both channels make the same call; judgeWxInstall, by contrast, asks WXShare
					// whatever the target or channel.
					if(CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_QIANBAO)
					{
						WXShare.doShare(sharedTitle, iconImageName);
					}
					else if(CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TENCENT)
					{
						WXShare.doShare(sharedTitle, iconImageName);
					}
				}
				break;
				
			case SHARE_TYPE_FACEBOOK:
				if(CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL)
				{
				}
				
				break;
		}
	}
	
	public static int judgeWxInstall()
	{
		return WXShare.judgeWxInstall();
	}
	
	public static void doSharedSuccess(final int shareType)
	{
		// Success and failure are queued onto the GL thread so the native callbacks run there,
		// after these methods return.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable(){  
			public void run(){  
				sharedSuccess(shareType);  
			}  
	    });
		
	}
	
	public static void doSharedFailed()
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable(){  
			public void run(){  
				sharedFailed();  
			}  
	    });
	}
	
	public static native void sharedSuccess(int shareType);
	public static native void sharedFailed();
}
