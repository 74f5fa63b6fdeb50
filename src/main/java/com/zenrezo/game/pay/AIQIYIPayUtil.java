/*
 * Sends an in-game purchase to the iQiyi single-game SDK and reports the outcome to MyIapUtil. The
 * shared instance must get init with the Activity before buyIAP, since that static Activity is
 * used both for the payment screen and for debug toasts. buyIAP looks up the product's price,
 * starts the SDK payment, and the callback turns success into callBuyIAPSuccess carrying the SDK
 * order id, or failure into a failed status.
 */
package com.zenrezo.game.pay;

import android.app.Activity;

import com.zenrezo.game.util.MyIapUtil;
import com.zenrezo.game.util.ToastUtil;
import com.iqiyigame.single.sdk.GameSingleSDKPlatform;
import com.iqiyigame.single.sdk.SDKPayCallback;

public class AIQIYIPayUtil {

	public static boolean DEBUG = false;
	private static final String TAG  = "AIQIYIPayUtil";
	private static AIQIYIPayUtil mSharedInstance = null;
	private static Activity mActivity = null;
	private void showToast(String str)  {
		if (str.length() != 0 && DEBUG) {
			ToastUtil.showCenterToast(str, mActivity);
		}
	}
	
	public static AIQIYIPayUtil getInstanse() {
		if (mSharedInstance == null) {
			mSharedInstance = new AIQIYIPayUtil();
		}
		return mSharedInstance;
	}
	
	public void init(Activity _activity) { 		
		mActivity = _activity;
	}
	
	public void buyIAP(int productType) {
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		// An unknown product type returns silently, with no callback to MyIapUtil.
		if (info == null) {
			return;
		}
		int orderPrice = info.price;
		// In DEBUG the SDK is charged 1 whatever the configured price, e.g. a price of 600 still
		// sends 1.
		if (DEBUG) {
			orderPrice = 1;
		}
		String orderRemark = "cp developer";
		GameSingleSDKPlatform gameSingleSDKPlatform = GameSingleSDKPlatform.getInstance();
		gameSingleSDKPlatform.payment(mActivity, orderPrice, orderRemark, new SDKPayCallback() {
			
			@Override
			public void onSuccess(String orderId, int money, String developerInfo) {
				String toastStr = TAG + orderId + " 支付成功 : " + developerInfo;
				showToast(toastStr);
				// productType is the buyIAP argument captured by the callback, so the success
				// report names the product that was bought.
				MyIapUtil.callBuyIAPSuccess(productType, MyIapUtil.PAY_TYPE_AIQIYI, PayBaseUtil.makeBackJson(false, orderId, null));
			}
			
			@Override
			public void onFail(String developerInfo, String errorMsg) {
				String toastStr = TAG + errorMsg;
				showToast(toastStr);
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_AIQIYI, MyIapUtil.PAY_STATUS_FAILED);
			}
		});
	}
}
