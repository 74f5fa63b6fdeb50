/*
 * Bridges in-app purchases between the game and the Android side: purchase requests and success
 * notices are posted to the main thread and, only for a CN target build, routed by the configured
 * channel to that channel's payment helper or, when no case matches, to Pritatix. In the other
 * direction, callBuyIAPSuccess and callBuyIAPCallBack hand values to the native methods by
 * queueing them onto the Cocos2dx GL thread. The class keeps no mutable state of its own. Routing
 * depends on CaveConfig.CAVE_TARGET and CaveConfig.CAVE_CHANNEL as they are when each posted task
 * runs, not when the method is called.
 */
package com.zenrezo.game.util;

import android.os.Handler;
import android.os.Looper;

import com.zenrezo.game.account.PritatixSDKUtil;
import com.zenrezo.game.account.UCSDKUtil;
import com.zenrezo.game.account.YueYouSDKUtil;
import com.zenrezo.game.pay.AIQIYIPayUtil;
import com.zenrezo.game.pay.AnZhiPayUtil;
import com.zenrezo.game.pay.BaiDuPayUtil;
import com.zenrezo.game.pay.DangyuePayUtil;
import com.zenrezo.game.pay.DianXinPayUtil;
import com.zenrezo.game.pay.DouYuPayUtil;
import com.zenrezo.game.pay.Game4399PayUtil;
import com.zenrezo.game.pay.GuaiMaoPayUtil;
import com.zenrezo.game.pay.GuoPanPayUtil;
import com.zenrezo.game.pay.PayBaseUtil;
import com.zenrezo.game.pay.XiaoMiPayUtil;

import org.cocos2dx.cpp.CaveConfig;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MyIapUtil
{
	//商品id
	public static final String PAY_PRODUCT_ID1 = "iap_crystals_6";
	/**
	 * Six product id strings, numbered 1 to 6 like the pay codes below; nothing in this class maps
	 * one onto the other.
	 */
	public static final String PAY_PRODUCT_ID2 = "iap_crystals_18";
	public static final String PAY_PRODUCT_ID3 = "iap_crystals_30";
	public static final String PAY_PRODUCT_ID4 = "iap_crystals_68";
	public static final String PAY_PRODUCT_ID5 = "iap_crystals_128";
	public static final String PAY_PRODUCT_ID6 = "iap_crystals_328";
	
	/**
	 * Pay codes run consecutively from 50001 to 50006, one per product id number; they are plain
	 * ints and this class does not read them.
	 */
	public static final int PAY_PAYCODE_ID1 = 50001;
	public static final int PAY_PAYCODE_ID2 = 50002;
	public static final int PAY_PAYCODE_ID3 = 50003;
	public static final int PAY_PAYCODE_ID4 = 50004;
	public static final int PAY_PAYCODE_ID5 = 50005;
	public static final int PAY_PAYCODE_ID6 = 50006;
	
	/**
	 * Key names only; this class never reads or writes data under them, so their use lies with the
	 * code that builds or parses that data.
	 */
	public static final String kReceiveData = "receiveData";
	public static final String kPlatformRestore = "platformRestore";
	public static final String kTransction = "transactionIndetifier";
	
	/**
	 * Result codes skip 4 to 6 (1, 2, 3, then 7, 8, 9), so compare against these constants rather
	 * than assume a contiguous range.
	 */
	public static final int PAY_STATUS_SUCCESS = 1;
	public static final int PAY_STATUS_FAILED = 2;
	public static final int PAY_STATUS_CANCEL = 3;
	public static final int PAY_STATUS_GP_NO_COMSUME = 7;
	public static final int PAY_STATUS_GP_NO_LOGIN = 8;
	public static final int PAY_STATUS_CN_NO_LOGIN = 9;
	
	//支付类型
	public static final int PAY_TYPE_GOOGLE_PAY = 2;
	/**
	 * Pay type ids run from 2 to 36 with 5 absent; each value is distinct, so any one can be used
	 * as a switch label.
	 */
	public static final int PAY_TYPE_QIANBAO = 3;
	public static final int PAY_TYPE_TENCENT = 4;
	public static final int PAY_TYPE_QIHU_360 = 6;
	public static final int PAY_TYPE_4399GAME = 7;
	public static final int PAY_TYPE_BAIDU = 8;
	public static final int PAY_TYPE_DANGYUE = 9;
	public static final int PAY_TYPE_JINLI = 10;
	public static final int PAY_TYPE_KUPAI = 11;
	public static final int PAY_TYPE_MUZHIWAN = 12;
	public static final int PAY_TYPE_UC = 13;
	public static final int PAY_TYPE_WANDOUJIA = 14;
	public static final int PAY_TYPE_XIAOMI = 15;
	public static final int PAY_TYPE_AIQIYI = 16;
	public static final int PAY_TYPE_ANZHI = 17;
	public static final int PAY_TYPE_HUAWEI = 18;
	public static final int PAY_TYPE_LIANXIANG = 19;
	public static final int PAY_TYPE_MEIZU = 20;
	public static final int PAY_TYPE_OPPO = 21;
	public static final int PAY_TYPE_PPTV = 22;
	public static final int PAY_TYPE_SOUGOU = 23;
	public static final int PAY_TYPE_VIVO = 24;
	public static final int PAY_TYPE_XINLANG = 25;
	public static final int PAY_TYPE_NUBIA = 26;
	public static final int PAY_TYPE_DOUYU = 27;
	public static final int PAY_TYPE_GUOPAN = 28;
	public static final int PAY_TYPE_YUEYOU = 29;
	public static final int PAY_TYPE_DIANXIN = 30;
	public static final int PAY_TYPE_GUAIMAO = 31;
	public static final int PAY_TYPE_TT = 32;
	public static final int PAY_TYPE_QIK = 33;
	public static final int PAY_TYPE_OGP = 34;
	public static final int PAY_TYPE_TAPTAP = 35;
	public static final int PAY_TYPE_PRITATIX = 36;
	
	//TD支付渠道分类
	public static final String PAY_TALKING_DATA_GOOGLE_PAY = "GooglePlay";
	/**
	 * Channel labels handed to PayBaseUtil.handleSuccessNotify by JNI_buySuccessNotify; some are
	 * digits, such as "360" and "4399", so treat them as strings, not numbers.
	 */
	public static final String PAY_TALKING_DATA_QIANBAO = "QianBao";
	public static final String PAY_TALKING_DATA_PRITATIX = "PRITATIX";
	public static final String PAY_TALKING_DATA_TAPTAP = "TAPTAP";
	public static final String PAY_TALKING_DATA_TENCENT = "TENCENT";
	public static final String PAY_TALKING_DATA_QIHU_360 = "360";
	public static final String PAY_TALKING_DATA_UC = "UC";
	public static final String PAY_TALKING_DATA_BAIDU = "BAIDU";
	public static final String PAY_TALKING_DATA_DANGYUE = "DANGYUE";
	public static final String PAY_TALKING_DATA_XIAOMI = "XIAOMI";
	public static final String PAY_TALKING_DATA_MUZHIWAN = "MUZHIWAN";
	public static final String PAY_TALKING_DATA_HUAWEI = "HUAWEI";
	public static final String PAY_TALKING_DATA_KUPAI = "KUPAI";
	public static final String PAY_TALKING_DATA_4399GAME = "4399";
	public static final String PAY_TALKING_DATA_JINLI = "JINLI";
	public static final String PAY_TALKING_DATA_OPPO = "OPPO";
	public static final String PAY_TALKING_DATA_WANDOUJIA = "WANDOUJIA";
	public static final String PAY_TALKING_DATA_PPTV = "PPTV";
	public static final String PAY_TALKING_DATA_AIQIYI = "AIQIYI";
	public static final String PAY_TALKING_DATA_LIANXIANG = "LIANXIANG";
	public static final String PAY_TALKING_DATA_VIVO = "VIVO";
	public static final String PAY_TALKING_DATA_MEIZU = "MEIZU";
	public static final String PAY_TALKING_DATA_ANZHI = "ANZHI";
	public static final String PAY_TALKING_DATA_XINLANG = "XINLANG";
	public static final String PAY_TALKING_DATA_SOUGOU = "SOUGOU";
	public static final String PAY_TALKING_DATA_NUBIA = "NUBIA";
	public static final String PAY_TALKING_DATA_DOUYU = "DOUYU";
	public static final String PAY_TALKING_DATA_GUOPAN = "GUOPAN";
	public static final String PAY_TALKING_DATA_YUEYOU = "YUEYOU";
	public static final String PAY_TALKING_DATA_GUAIMAO = "GUAIMAO";
	public static final String PAY_TALKING_DATA_TT = "TT";
	public static final String PAY_TALKING_DATA_QIK = "QIK";
	public static final String PAY_TALKING_DATA_OGP = "OGP";
	public static final String PAY_TALKING_DATA_DIANXIN = "DIANXIN";
	
	public static final int HANDLER_BUY_IAP = 1;
	
    /**
     * Implemented in native code, so calling either before the native library is loaded raises
     * UnsatisfiedLinkError; the call... wrappers below run them on the GL thread.
     */
    public static native void buyIAPSuccess(int type, int transactionRestore, String receiptData);
    public static native void buyIAPCallBack(int productId, int result);
    
    /***
     * 支付成功后，国内版本按当前渠道通知支付结果
     * @param productId
     * @param transactionIndentifier
     */
    public static void JNI_buySuccessNotify(final int productId, final String transactionIndentifier)
    {
    	// A new Handler bound to the main Looper lets any thread call this method; post returns at
    	// once, so the notice goes out later and the caller learns nothing about whether it was
    	// sent.
    	Handler hand = new Handler(Looper.getMainLooper());
    	hand.post(new Runnable() {
			@Override
			public void run() 
			{
				// Outside a CN target the posted task does nothing, so global builds never reach
				// PayBaseUtil from here.
				if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN)
				{
					// Stays null for any channel the chain below does not match, and a null label
					// ends the task without notifying.
					String payNowType = null;
					// Each branch tests one distinct channel, so the order of tests does not
					// change the result; for example CHANNEL_4399 yields "4399". A channel with no
					// branch here gets no success notice.
					if(CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_QIANBAO)
					{
						payNowType = PAY_TALKING_DATA_QIANBAO;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX)
					{
						payNowType = PAY_TALKING_DATA_PRITATIX;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TAPTAP)
					{
						payNowType = PAY_TALKING_DATA_TAPTAP;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TENCENT)
					{
						payNowType = PAY_TALKING_DATA_TENCENT;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_360)
					{
						payNowType = PAY_TALKING_DATA_QIHU_360;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_UC)
					{
						payNowType = PAY_TALKING_DATA_UC;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_BAIDU)
					{
						payNowType = PAY_TALKING_DATA_BAIDU;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_DANGYUE)
					{
						payNowType = PAY_TALKING_DATA_DANGYUE;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_XIAOMI)
					{
						payNowType = PAY_TALKING_DATA_XIAOMI;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_MUZHIWAN)
					{
						payNowType = PAY_TALKING_DATA_MUZHIWAN;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_HUAWEI)
					{
						payNowType = PAY_TALKING_DATA_HUAWEI;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_KUPAI)
					{
						payNowType = PAY_TALKING_DATA_KUPAI;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_4399)
					{
						payNowType = PAY_TALKING_DATA_4399GAME;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_JINLI)
					{
						payNowType = PAY_TALKING_DATA_JINLI;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_OPPO)
					{
						payNowType = PAY_TALKING_DATA_OPPO;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_WANDOUJIA)
					{
						payNowType = PAY_TALKING_DATA_WANDOUJIA;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PPTV)
					{
						payNowType = PAY_TALKING_DATA_PPTV;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_AIQIYI)
					{
						payNowType = PAY_TALKING_DATA_AIQIYI;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_LIANXIANG)
					{
						payNowType = PAY_TALKING_DATA_LIANXIANG;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_VIVO)
					{
						payNowType = PAY_TALKING_DATA_VIVO;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_MEIZU)
					{
						payNowType = PAY_TALKING_DATA_MEIZU;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_ANZHI)
					{
						payNowType = PAY_TALKING_DATA_ANZHI;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_XINLANG)
					{
						payNowType = PAY_TALKING_DATA_XINLANG;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_SOUGOU)
					{
						payNowType = PAY_TALKING_DATA_SOUGOU;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_NUBIA)
					{
						payNowType = PAY_TALKING_DATA_NUBIA;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_DOUYU)
					{
						payNowType = PAY_TALKING_DATA_DOUYU;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_GUOPAN)
					{
						payNowType = PAY_TALKING_DATA_GUOPAN;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_YUEYOU)
					{
						payNowType = PAY_TALKING_DATA_YUEYOU;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_GUAIMAO)
					{
						payNowType = PAY_TALKING_DATA_GUAIMAO;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TT)
					{
						payNowType = PAY_TALKING_DATA_TT;
					}
					else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_DIANXIN)
					{
						payNowType = PAY_TALKING_DATA_DIANXIN;
					}
					
					if(payNowType != null)
					{
						// The channel label, product id and transaction identifier are passed on
						// exactly as received by this method.
						PayBaseUtil.handleSuccessNotify(payNowType, productId, transactionIndentifier);
					}
				}
			}
		});
    }
    
    /***
     * 拉取购买，国内版本交由雷霆SDK处理
     * @param productType
     */
    public static void JNI_buyIAP(final int productType)
    {
    	// As in JNI_buySuccessNotify, the purchase starts on the main thread after the post, not
    	// during this call, and only for a CN target.
    	Handler hand = new Handler(Looper.getMainLooper());
    	hand.post(new Runnable() {
			@Override
			public void run() 
			{
				if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN)
				{
					// a store build pays through its channel's SDK; the others through Pritatix
					switch (CaveConfig.CAVE_CHANNEL)
					{
					// Twelve channels have their own helper; UCSDKUtil is called statically and
					// the rest through getInstanse(). CHANNEL_QIANBAO, CHANNEL_TENCENT,
					// CHANNEL_TAPTAP and any other unlisted channel fall to the default. Switching
					// on a null CAVE_CHANNEL would throw NullPointerException inside the posted
					// task.
					case CHANNEL_UC: UCSDKUtil.buyIAP(productType); break;
					case CHANNEL_BAIDU: BaiDuPayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_DANGYUE: DangyuePayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_XIAOMI: XiaoMiPayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_4399: Game4399PayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_AIQIYI: AIQIYIPayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_ANZHI: AnZhiPayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_DOUYU: DouYuPayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_GUOPAN: GuoPanPayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_YUEYOU: YueYouSDKUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_GUAIMAO: GuaiMaoPayUtil.getInstanse().buyIAP(productType); break;
					case CHANNEL_DIANXIN: DianXinPayUtil.getInstanse().buyIAP(productType); break;
					default: PritatixSDKUtil.buyIAP(productType); break;
					}
				}
			}
		});
    }
    
    /**
     * Queues the native success call with queueEvent so it runs on the GL thread, not the
     * caller's; the arguments are captured as finals and passed unchanged, and this method returns
     * before the native call runs.
     */
    public static void callBuyIAPSuccess(final int type, final int transactionRestore, final String receiptData)
    {
    	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
		{  
	       @Override  
	       public void run() 
	       {  
	    	   // Runs when the GL thread next drains its event queue.
	    	   MyIapUtil.buyIAPSuccess(type, transactionRestore, receiptData);
	       }  
	    });
    }
    
    /**
     * Same pattern for the per-product result: both values reach buyIAPCallBack on the GL thread,
     * in the order events were queued.
     */
    public static void callBuyIAPCallBack(final int productId, final int result)
    {
    	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
		{  
	       @Override  
	       public void run() 
	       {  
	    	   MyIapUtil.buyIAPCallBack(productId, result);
	       }  
	    });
    }
}
