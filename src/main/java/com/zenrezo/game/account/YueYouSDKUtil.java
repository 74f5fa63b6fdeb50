/*
 * Connects the cocos2d-x game to the SGGameProxy SDK for login, lifecycle forwarding, exit
 * handling and fixed-price payments. Most entry points are static and post their SDK calls to the
 * main looper. Results go back to the game through AndroidAccount and MyIapUtil, with some work
 * queued on the Cocos2dxGLSurfaceView thread. The shared state is mActivity, which the instance
 * method init sets, and isloginSucces, which login sets and doOnResume reads. init must run before
 * a login succeeds or a payment or exit starts, since those paths use mActivity.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenrezo.game.pay.PayBaseInfo;
import com.zenrezo.game.pay.PayBaseUtil;
import com.zenrezo.game.tools.MeiZuMD5;
import com.zenrezo.game.tools.YueyouHttputils;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;
import com.sandglass.game.SGGameProxy;
import com.sandglass.game.interf.SGCommonResult;
import com.sandglass.game.interf.SGExitCallbackInf;
import com.sandglass.game.interf.SGPayCallBackInf;
import com.sandglass.game.interf.SGReportDataBackInf;
import com.sandglass.game.interf.SGRoleOptCallBackInf;
import com.sandglass.game.interf.SGUpdateCallBackInf;
import com.sandglass.game.interf.SGUserListenerInf;
import com.sandglass.game.model.SGGameConfig;
import com.sandglass.game.model.SGResult;
import com.sandglass.game.model.UpdateInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class YueYouSDKUtil {

	/**
	 * Passed to SGGameConfig.setDebugState when initSDK builds the SDK configuration.
	 */
	public static final boolean DEBUG = false;
	private static final String TAG = "YueYouSDKUtil";
    /**
     * Set only by init, and read by the float-menu, exit, payment, update-download and
     * SharedPreferences calls, so those need init to have run first.
     */
    private static Activity mActivity = null;
    public static String userId ="0";
    
    /**
     * Becomes true only after the server returns a parsable uid; nothing in this class sets it
     * back to false, so doOnResume keeps showing the float menu after a logout.
     */
    static boolean isloginSucces;
    
    // ------------------------------ event listener
    // ------------------------------
	private static SGUserListenerInf userListener = new SGUserListenerInf() {

        // The SDK calls this after login. A non-OK result is ignored; an empty payload or an
        // unparsable server reply reports 0 to AndroidAccount after 1000 ms; a parsed uid reports
        // 1 after 200 ms.
        @Override
        public void onLogin(SGResult ret) {
            System.out.println("Login Result:" + ret.getMsgLocal());
            // 1.登录成功后，获取登录返回的数据，调用构建签名方法
            // 2.使用http请求将签名和数据传递到自己的服务器，进行验证
            // 3.收到服务器成功的返回后将用户id传递给SGGameProxy对象
            if (ret.isOK()) {
                String data = ret.getMsg();
                // An OK result with an empty message carries nothing to verify, so it is treated
                // as a failed login.
                if("".equals(data) ){
                	Handler hand = new Handler(Looper.getMainLooper()); 
                	hand.postDelayed(new Runnable() {
     					@Override
     					public void run() {
     						int isSuccess = 0;
     						AndroidAccount.doLoginCallback(isSuccess);//false
     					}
     				}, 1000);
                }else{
                	String signKey = "YOUR_SIGN_KEY";
                	// The signature is MeiZuMD5.sign over the SDK payload with the sign key
                	// appended, so the server must build the same concatenation to check it.
                	String sign = MeiZuMD5.sign(data+signKey);
                	
                	Map<String,String> params = new HashMap<String,String>();
                	params.put("data", data);
                	params.put("sign", sign);
                	
                	 // sendPostMessage returns a response string that is parsed directly below, so
                	 // the SDK callback thread waits for the server reply.
                	 String response = YueyouHttputils.sendPostMessage(params,"utf-8");
                	 System.out.println("服务器返回的原始数据---->"+response);
                	 
                	 
                	 try {
						JSONObject json = new JSONObject(response);
						System.out.println("服务器返回的JSON数据--->"+json);
						// The reply nests its JSON: the outer object's "data" field is a string
						// that is parsed again to reach "uid", which SGGameProxy then stores via
						// setUid.
						String data1 = json.getString("data");
						System.out.println("data1--->"+data1);
						JSONObject json2 =	new JSONObject(data1);
						String uid = json2.getString("uid");
						System.out.println("UID--->"+uid);
						SGGameProxy.instance().setUid(uid);
						
 					} catch (JSONException e) {
 						e.printStackTrace();
 						// A parse failure reports 0 after 1000 ms and returns early, so the flag
 						// and the success steps below are skipped.
 						Handler hand = new Handler(Looper.getMainLooper()); 
 						hand.postDelayed(new Runnable() {
 							@Override
 							public void run() {
 								int isSuccess = 0;
 								AndroidAccount.doLoginCallback(isSuccess);//false
 							}
 						}, 1000);
 						return;
 					}
	                // Set before the delayed runnable runs, so a doOnResume arriving within those
	                // 200 ms already shows the float menu.
	                YueYouSDKUtil.isloginSucces = true;
	                
	                Handler hand = new Handler(Looper.getMainLooper()); 
	                // The 200 ms delay runs the game callback, the float menu and the role calls
	                // on the main thread, one after another.
	                hand.postDelayed(new Runnable() {
	 					@Override
	 					public void run() {
	 						int isSuccess = 1;
	 			            AndroidAccount.doLoginCallback(isSuccess);//true
	 			         SGGameProxy.instance().showFloatMenu(mActivity);
	 					      /*第一次创建角色*/
	 			            SharedPreferences mSharedPreferences = mActivity.getSharedPreferences("info", mActivity.MODE_PRIVATE);	
 							// The "FIRST" flag in the "info" preferences defaults to true and is
 							// written false before createRole is called, so createRole runs at
 							// most once per install even if role creation then fails.
 							boolean user_first = mSharedPreferences.getBoolean("FIRST", true);	//第一次登陆
 				            if(user_first){//第一次
 				            	mSharedPreferences.edit().putBoolean("FIRST",false).commit();
 				            	SGGameProxy.instance().createRole(AppActivity.instance, "hero", "100", "100", new SGRoleOptCallBackInf() {

 									@Override
 									public void onUpgrade(SGResult result) {
 									}

 									@Override
 									public void onCreate(SGResult result) {
 										if(result.isOK()){
 											System.out.println("角色创建成功");
 										}
 									}
 								});
 				            	System.out.println("第一次次创建角色");
 				            }else{
 				            	System.out.println("不创建角色");
 				            }
 				            // Extended role data and the upgradeRole and reportOptData calls below
 				            // are sent on every successful login with fixed literal values.
 				            HashMap<String, String> dataex = new HashMap<String, String>();
 				            dataex.put("roleId", "1");
 				            dataex.put("roleName", "2");
 				            dataex.put("roleLevel", "2");
 				            dataex.put("zoneId", "s1");
 				            dataex.put("zoneName", "服务器1");
 				            SGGameProxy.instance().submitExtendData(AppActivity.instance, dataex);
 				           System.out.println("提交角色信息成功");
 				            
 				           
 				     SGGameProxy.instance().upgradeRole(AppActivity.instance, "123", "23", "desc", "extendStr", new SGRoleOptCallBackInf() {
 							
 							@Override
 							public void onUpgrade(SGResult result) {
 								if(result.isOK()){
 									System.out.println("角色升级成功");
 								}
 								
 							}
 							
 							@Override
 							public void onCreate(SGResult result) {
 							}
 						});
 				     SGGameProxy.instance().reportOptData(AppActivity.instance, "角色名称", "角色id", "1", "1", "", "", new SGReportDataBackInf() {
 							
 							@Override
 							public void onCallBack(SGResult result) {
 								if(result.isOK()){
 									System.out.println("数据上报成功");
 								}
 								
 							}
 						});
 				           

 					}
 				}, 200);
                	
	              
                }
            }
        }

        // On logout the SDK calls this; only an OK result switches accounts, and a failure is only
        // logged.
        public void onLogout(SGResult ret) {
            if (ret.isOK()) {
                System.out.println("logout success");
				// queueEvent runs yueyouSwitchAcount on the GL thread rather than the SDK's
				// callback thread.
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						AndroidAccount.yueyouSwitchAcount();
					}
				});
            }else{
            	System.out.println("logout fail");
            }
        }
    };
    
    /**
     * Each doOn method mirrors an Activity lifecycle step: it posts the matching SGGameProxy call
     * to the main looper and then shows or hides the float menu.
     */
    public static void doOnOnStart(){
    	Handler hand = new Handler(Looper.getMainLooper()); 
    hand.post(new Runnable() {
		
		@Override
		public void run() {
			SGGameProxy.instance().onStart(AppActivity.instance);
			System.out.println("doOnOnStart2");
		}
	});
    	
    
    }
    
    public static void doOnResume(){
    	Handler hand = new Handler(Looper.getMainLooper()); 
    	hand.post(new Runnable() {
			
			@Override
			public void run() {
				SGGameProxy.instance().onResume(mActivity);
				System.out.println("doOnResume3");
				// Resume shows the float menu only after a verified login; otherwise it hides the
				// menu.
				if(isloginSucces){
					 SGGameProxy.instance().showFloatMenu(AppActivity.instance);
				}else{
					SGGameProxy.instance().hideFloatMenu(mActivity);
				}
			}
		});
    }
    
    //暂停页面执行的操作
    public static void doOnPause(){
    	Handler hand = new Handler(Looper.getMainLooper()); 
    	hand.post(new Runnable() {
			
			@Override
			public void run() {
				SGGameProxy.instance().onPause(AppActivity.instance);
				System.out.println("doOnPause4");
				// Pause, stop and destroy always hide the float menu, and restart always shows it,
				// whatever the login state.
				SGGameProxy.instance().hideFloatMenu(mActivity);
			}
		});
    	
    }
    
    //应用当前窗口被另一程序全部覆盖时进行处理
    public static void doOnStop(){
    	Handler hand = new Handler(Looper.getMainLooper()); 
    	hand.post(new Runnable() {
    		@Override
    		public void run() {
    		SGGameProxy.instance().onStop(AppActivity.instance);
			System.out.println("doOnStop5");
			SGGameProxy.instance().hideFloatMenu(mActivity);
    		}
    	});
    	
    }
    
    //完全退出应用时操作
    public static void doOnDestory(){
    	Handler hand = new Handler(Looper.getMainLooper()); 
    	hand.post(new Runnable() {
			
			@Override
			public void run() {
				SGGameProxy.instance().onDestroy(AppActivity.instance);
				System.out.println("doOnDestory6");
				SGGameProxy.instance().hideFloatMenu(mActivity);
			}
		});
    	
    }
    
    //从onStop状态重新启动时的操作
    public static void doOnOnRestart(){
    	Handler hand = new Handler(Looper.getMainLooper()); 
    	hand.post(new Runnable() {
			
			@Override
			public void run() {
				SGGameProxy.instance().onRestart(AppActivity.instance);
				System.out.println("doOnOnRestart7");
				SGGameProxy.instance().showFloatMenu(mActivity);
			}
		});
    	
    }
    
    /**
     * Posts config setup, initWithConfig, listener registration, applicationInit and onCreate to
     * the main looper in that order, so userListener is registered before any login result can
     * arrive.
     */
    public static void initSDK(Activity context) {
    	
    	Handler hand = new Handler(Looper.getMainLooper()); 
    	hand.post(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("初始化开始");
				SGGameConfig config = new SGGameConfig();
				config.setDebugState(DEBUG);
				config.setLocation("cn");// 语言选择
				config.setorientation(2);
				config.setProductId("YOUR_PRODUCT_ID");
				config.setSignKey("YOUR_SIGN_KEY");
				
				SGGameProxy.instance().initWithConfig(AppActivity.instance, config,new SGCommonResult() {
					
					@Override
					public void onComplete(SGResult result, Bundle arg1) {
						if (result != null && result.isOK()) {
							System.out.println("初始化成功");
						} else {
							System.out.println("初始化失败");
						}
					}
				});
				
				
	            SGGameProxy.instance().setUserListener(AppActivity.instance, userListener);
	            SGGameProxy.instance().applicationInit(AppActivity.instance);
				SGGameProxy.instance().onCreate(AppActivity.instance);
				
			}
		});
    	
    	// The update check is issued directly on the calling thread, not inside the posted
    	// runnable. When an update exists, its URL is opened with ACTION_VIEW from mActivity.
    	SGGameProxy.instance().checkVersionUpdate(AppActivity.instance, new SGUpdateCallBackInf() {
			
			@Override
			public void onResult(UpdateInfo info) {
				if(info!=null && info.isUpdate()){
					Uri uri = Uri.parse(info.getUrl());
		             
	                Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
	                mActivity.startActivity(downloadIntent);
				}
				
			}
		});
       
    }

    /**
     * channel is not used; login always calls SGGameProxy.login with a null second argument on the
     * main thread.
     */
    public static void login(final int channel) {
        Handler hand = new Handler(Looper.getMainLooper()); 
        hand.post(new Runnable() {
			
			@Override
			public void run() {
				SGGameProxy.instance().login(AppActivity.instance,null);
			}
		});
     
    }

    public static void clickExit(Activity context) {
    	// When the channel has no exit page, the SDK calls onNo3rdExiterProvide, which hides the
    	// float menu and shows the game's own exit view.
    	SGGameProxy.instance().exit(mActivity, new SGExitCallbackInf() {
			
			@Override
			public void onNo3rdExiterProvide() {
				//如果没有“渠道”提供的退出页面，SDK会回调此方法。
				//开发者可以在此方法中处理相应的逻辑，如显示开发者自己的退出页面等
				
				System.out.println("调用退出游戏成功");
				Handler hand = new Handler(Looper.getMainLooper()); 
				hand.post(new Runnable() {
					public void run() {
						SGGameProxy.instance().hideFloatMenu(mActivity);
					}
				    });
				
				//显示外面的界面 并且点击确定退出可以执行完全退出
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						// Queued on the GL thread so the game code builds its exit view there.
						CommonUtil.showExitGameView();
						
					}
				});
			}
			
			@Override
			public void onExit() {
				// 如果 “渠道” 提供了退出页面，并且用户确定退出游戏，SDK 会回调此方法。
			}
		});
    }

    private static YueYouSDKUtil mSharedInstance = null;
    private static Timer mTimer = null;
    
    /**
     * Creates the shared instance on the first call and returns the same object afterwards; buyIAP
     * and init are reached through it.
     */
    public static YueYouSDKUtil getInstanse() {
        if (mSharedInstance == null) {
        	mSharedInstance = new YueYouSDKUtil();
        }
        return mSharedInstance;
    }
    
    /**
     * Must be called with the host Activity before the SDK paths that use mActivity.
     */
    public void init(Activity activity) {
    	mActivity = activity;
    }
    
    /**
     * Reuses a single Timer. purge only clears cancelled tasks, so each call adds another 5000 ms
     * task alongside any still pending.
     */
    public static void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		} else {
			mTimer.purge();
		}
		// After 5 * 1000 = 5000 ms the task reports PAY_STATUS_CANCEL for PAY_TYPE_YUEYOU. Nothing
		// in this class cancels it, so it fires after every buyIAP call.
		mTimer.schedule(new TimerTask() {// 5秒钟之后没有回调说明失败
			@Override
			public void run() {
				System.err.println("YueYouSDKUtil startCountDown  end");
		    	MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_YUEYOU, MyIapUtil.PAY_STATUS_CANCEL);
			}
		}, 5 * 1000);
	}
    
    
    /**
     * Starts the 5 s timer, looks up the product's PayBaseInfo, and after 200 ms calls payFixed on
     * the main thread with a quantity of 1.
     */
    public void buyIAP(final int productType) {
    	System.out.println("点击支付");
    	startTimer();
		
		final PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		// An unknown productType yields null, so no payment starts, but the timer started above
		// still reports a cancel.
		if(info!=null){
			CommonUtil.getRandomNum(20);
			final  String productId = info.productId;//计费点
			final String subject = info.goodsName;//商品名称
			final String goodsDes = info.goodsDes;//商品详情描述
			
			// goodsDes is passed both as the description value and as the pt argument of payFixed.
			final String pt = info.goodsDes;//合作商透传参数
			
			Handler hand = new Handler(Looper.getMainLooper()); 
			hand.postDelayed(new Runnable() {
				public void run() {
				// price is multiplied by 100 before it is passed to payFixed; for example, a price
				// of 6 gives an amount of 600.
				int amount = info.price*100;
				SGGameProxy.instance().payFixed(mActivity,subject, productId, amount, 1,pt,new SGPayCallBackInf() {
					
					@Override
					public void onPay(SGResult result) {
						if(result.isOK()){
							System.out.println("支付成功");
							Handler hand = new Handler(Looper.getMainLooper()); 
							hand.postDelayed(new Runnable() {
								
								@Override
								public void run() {
							    	// Success is reported 200 ms later on the main thread with
							    	// makeBackJson(false, the current millisecond time as a
							    	// string, null).
							    	MyIapUtil.callBuyIAPSuccess(productType, MyIapUtil.PAY_TYPE_YUEYOU,PayBaseUtil.makeBackJson(false,String.valueOf(System.currentTimeMillis()),null));
								}
							}, 200);
							
						}else{
							// A failed payment is only logged here; the only cancel report comes
							// from the timer.
							System.out.println("支付失败");
						}
					}
				});
				}
			}, 200);
			
			
		}
    }
}
