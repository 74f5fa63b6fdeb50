/*
 * Connects the game to a third-party channel SDK through the Dorrevik class, fitting it into the
 * ChannelSdkBase lifecycle. init creates the shared dorrevik instance and registers a logout
 * listener. Login opens the SDK dialog and sends the returned umid and token through loginVerify.
 * Payment first builds an order with generateOrder, and doChannelPay then opens the SDK payment
 * dialog. Outcomes go back through mHandler messages or loginFailNotify, and init must run before
 * any call that uses dorrevik.
 */
package com.pritatix.sdk.channel.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.InitListener;
import com.dorrevik.LoginInfo;
import com.dorrevik.LogoutListener;
import com.dorrevik.ResultListener;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;
import com.pritatix.sdk.channel.ConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.SdkConfigUtil;

import java.util.Map;

import org.json.JSONObject;

public class DlSdkUser extends ChannelSdkBase {

	/**
	 * Null until init succeeds, and set back to null by onDestroy; every other method reaches the
	 * SDK through this one field.
	 */
	private Dorrevik dorrevik;
	/**
	 * The completion callback is empty, so init goes on configuring the instance right after
	 * getInstance returns, without waiting for it.
	 */
	private InitListener initListener = new InitListener() {

		@Override
		public void onInitComplete() {
			
		}
	};

	public DlSdkUser(Activity activity, String channelid) {
		super(activity, channelid);
	}
	@Override
	public void init() {
		try {
			// If this throws, dorrevik stays null. onResume, onPause and onDestroy skip a null
			// instance, and doSdkLogin's catch turns the failure into a login-failure notice.
			this.dorrevik = Dorrevik.getInstance(mActivity,SdkConfigUtil.getSdkConfig().getCpId(),SdkConfigUtil.getSdkConfig().getAppId(),SdkConfigUtil.getSdkConfig().getServerSeqNum(),SdkConfigUtil.getSdkConfig().getAppKey(),initListener);
			 //你可以通过设置showIcon的值来决定用户登录后是否显示右边悬浮的个人信息窗口
		    boolean showIcon = true;
			dorrevik.showDorrevikIconAfterLogined(showIcon);
			dorrevik.setInitLocation(4);
			dorrevik.setLogoutListener(new LogoutListener() {
								
				@Override
				public void onLogoutSuccess() {
					// Success sends what 7 with no data bundle, then reopens the login dialog with
					// the callback kept from the last call.
					Message msg = mHandler.obtainMessage();
					msg.what = 7;
					mHandler.sendMessage(msg);
					doSdkLogin(mIPritaTixCallback);
					BaseUtil.logDebugMsg(ConstantUtil.TAG,"当乐渠道注销成功");
				}
				
				@Override
				public void onLogoutError(String errorMessage) {
					// Failure sends the same what 7 as success, so the handler can tell them apart
					// only by the status and memo data.
					Message msg = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("status", "2");
					bundle.putString("memo", "注销失败");
					msg.setData(bundle);
					msg.what = 7;
					mHandler.sendMessage(msg);
					BaseUtil.logDebugMsg(ConstantUtil.TAG,"当乐渠道注销失败");
				}
			});
			
		} catch (Exception e) {
			BaseUtil.logErrorMsg(ConstantUtil.TAG,"当乐渠道初始化异常", e);
		}
		
	}
	@Override 
	public void doSdkLogout(IPritaTixCallback mIPritaTixCallback) {
		// The login dialog is reopened right after logout is requested, without waiting for the
		// logout listener to report.
		this.mIPritaTixCallback = mIPritaTixCallback;
		this.dorrevik.logout(mActivity);
		doSdkLogin(mIPritaTixCallback);
	}
	@Override
	public void doSdkLogin(IPritaTixCallback mIPritaTixCallback) {
		this.mIPritaTixCallback = mIPritaTixCallback;
		try {
			// The result arrives later in the callback, not as a return value, so this method
			// returns before login is settled.
			this.dorrevik.openLoginDialog(mActivity, new CallbackListener<LoginInfo>() {
			    @Override
                public void callback(int statusCode, LoginInfo data) {
			        // 2000: login succeeded, 2002: login cancelled
			        if(statusCode == 2000 && data != null) {
			            final String userId = data.getUmid();
	        			// The base verify parameters gain userId (the SDK umid), token and the
	        			// configured appid, and loginFormat serializes them for server
	        			// verification.
	        			Map<String,Object> params = getVerifyParams();
	        			String token = data.getToken();
	        			params.put("userId", userId);
	        			params.put("token", token);
	        			params.put("appid", SdkConfigUtil.getSdkConfig().getAppId());
			        	// The bundle built after verification holds only the userId captured from
			        	// the SDK result; the content map from the server is not read.
			        	loginVerify(loginFormat(params), new IChannelLoginData() {		
			        		
			        		@Override
			        		public Bundle onLoginVerify(Map<String, String> content) {
			        			Bundle bundle= new Bundle();
			        			bundle.putString("userId", userId);
			        			return bundle;
			        		}
			        	});  
			        } else if(statusCode == 2002) {
			            // Cancel reports -2; any other code, or 2000 with null data, reports -1.
			            loginFailNotify(-2, "登录授权取消");
			        } else {
			            loginFailNotify(-1, "登录授权失败");
			        }
                }
            });
		} catch (Exception e) {
			// Exceptions thrown while opening the dialog, including a null dorrevik when init
			// failed, are reported as a -1 login failure.
			BaseUtil.logErrorMsg(ConstantUtil.TAG,"当乐渠道登录异常", e);
			loginFailNotify(-1,"登录授权异常");
		}
	}

	@Override
	public void doSdkPay(String param, IPritaTixCallback mIPritaTixCallback) {
		this.mIPritaTixCallback = mIPritaTixCallback;
		Map<String,Object> content = getPayParams(param);
		// A missing amount becomes the string "null", which Float.valueOf rejects with
		// NumberFormatException.
		final float amount =  Float.valueOf(String.valueOf(content.get("amount")));
		// String.valueOf turns a missing key into the text "null", not a null reference.
		final String zoneId = String.valueOf(content.get("zoneId"));
		final String userName = String.valueOf(content.get("userName"));
		final String roleId = String.valueOf(content.get("roleId"));
		final String roleName = String.valueOf(content.get("roleName"));
		// The keys set in this bundle match the ones doChannelPay reads. pritatixNo is not set
		// here.
		generateOrder(payFormat(content), new IChannelPayData() {
			
			@Override
			public Bundle onGenerateOrder(Map<String, String> content) {
				Bundle bundle = new Bundle();
				bundle.putFloat("amount", amount);
				bundle.putString("zoneId", zoneId);
				bundle.putString("userName", userName);
				bundle.putString("roleId", roleId);
				bundle.putString("roleName", roleName);
				return bundle;
			}
		});
	}

	
	@Override
	@SuppressLint("NewApi")
	public void doChannelPay(Bundle param) {
		String productName = SdkConfigUtil.getSdkConfig().getProductName();
		// The defaults apply only when a key is absent from the bundle.
		String zoneId = param.getString("zoneId", "1");
		String roleId = param.getString("roleId", "1");
		String roleName = param.getString("roleName","001");
		// No default here; the same order id is passed both as the order number and as its extra
		// info.
		String orderId = param.getString("pritatixNo");
		// The stored amount is divided by 100 before it goes to the dialog, so 600 becomes 6.0; a
		// missing amount gives 0.0.
		float amount = param.getFloat("amount")/100;
		//调用SDK的支付接口，若用户已登录，将直接进入支付流程
		//orderid是由游戏CP的后台系统产生的交易流水号
		dorrevik.openPaymentDialog(
			//产生该订单所属的Activity
			mActivity,
			//订单的价格
			amount,	
			//产品的名称
			productName,
			//产品的描述，可以修改为自己产品的描述
			productName,
			//游戏CP的交易流水号，必须提供，并确保该值保持在一个足够长的时间范围内唯一，并确保该值不超过64个字节
			orderId,
			//游戏CP的交易流水号，订单的附属信息
			orderId, 
			zoneId, 
			"001",
			//角色id
			roleId,
			//角色名
			roleName,
			//订单回调监听者CallbackListener<String> 
			new CallbackListener<String>() {

			    @Override
			    public void callback(int statusCode, String data) {
		    		
			        // Code 2000 sends what 5 with no data, and any other code sends what 6 with
			        // the SDK's message under resultMsg.
			        if (statusCode == 2000) {
			    		Message msg = mHandler.obtainMessage();
						msg.what = 5;
						mHandler.sendMessage(msg);
			        } else {
			        	Message msg = mHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("resultMsg", data);
						msg.setData(bundle);
						msg.what = 6;
						mHandler.sendMessage(msg);
			        }
			    }
		    }
		);
	}
	  @Override 
    public void doSdkQuit(IPritaTixCallback mIPritaTixCallback)
    {  
        this.mIPritaTixCallback = mIPritaTixCallback;
        this.dorrevik.openExitDialog(mActivity, new CallbackListener<String>() {

			@Override
			public void callback(int statusCode, String data) {
				// Only code 2000 sends what 8; other codes send nothing, so the game keeps
				// running.
				if(2000 == statusCode)
				{
					Message msg = mHandler.obtainMessage();
					msg.what = 8;
					mHandler.sendMessage(msg);
				}
			}});
    }
    @Override
    public void doSdkAccountCenter() {
    	// The base behaviour runs first, then the SDK member center opens.
    	super.doSdkAccountCenter();
    	this.dorrevik.openMemberCenterDialog(mActivity);
    }
    @Override
	public void loginReport(String jsonRole) {
		BaseUtil.logDebugMsg(ConstantUtil.TAG,"doSdkLoginReport:" + jsonRole);
		// Captured in milliseconds before parsing, so it marks when the report was made.
		long loginTime = System.currentTimeMillis();
		try {

			JSONObject role = new JSONObject(jsonRole);
			String zoneId = role.optString("zoneId");
			String zoneName = role.optString("zoneName");
			String roleId = role.optString("roleId");
			String roleName = role.optString("roleName");
			String roleCTime = role.optString("roleCTime");
			String roleLevel = role.optString("roleLevel");

			// optString returns an empty string for a missing key, so missing and empty fields
			// both take these defaults.
			zoneId = TextUtils.isEmpty(zoneId) ? "1" : zoneId;
			zoneName = TextUtils.isEmpty(zoneName) ? "001": zoneName;
			roleId = TextUtils.isEmpty(roleId) ? "1" : roleId;
			roleName = TextUtils.isEmpty(roleName) ? "测试角色名" : roleName;
			roleCTime = TextUtils.isEmpty(roleCTime)? String.valueOf(System.currentTimeMillis()): roleCTime;
			roleLevel = TextUtils.isEmpty(roleLevel) ? "1" : roleLevel;
			
			// a 10-digit creation time is in seconds; convert it to milliseconds
			long nRoleCTime = Long.parseLong(roleCTime);
			// Only exactly 10 digits is scaled, so "1500000000" becomes 1500000000000. The default
			// above (the current time in milliseconds) is already 13 digits and is left as is.
			if (roleCTime.length() == 10) {
				nRoleCTime = Long.parseLong(roleCTime) * 1000;
			}

			// A JSON error or a non-numeric creation time above throws before this submit and
			// lands in the catch; the result listener ignores the outcome.
			this.dorrevik.submitGameRoleData(zoneId,zoneName,roleId,roleName,nRoleCTime,loginTime,roleLevel,new ResultListener() {
				@Override
				public void onResult(Object result) {

				}
			});
		} catch (Exception e) {
			// Failures are only printed; nothing is reported back to the game.
			e.printStackTrace();
		}
		
	}
	@Override
	public void onResume() {
		// The null check covers a failed init and calls that come after onDestroy.
		if (null != this.dorrevik) {
			this.dorrevik.resume(mActivity);
		}
	}

	@Override
	public void onPause() {
	    if (null != this.dorrevik) {
	    	this.dorrevik.pause();
	    }
	}

	@Override
	public void onDestroy() {
		if (null != this.dorrevik) {
	    	this.dorrevik.destroy();
	    	// Cleared so that later lifecycle calls skip the destroyed instance; using the SDK
	    	// again needs a fresh init.
	    	this.dorrevik = null;
	    }
	}

}
