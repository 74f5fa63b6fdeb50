/*
 * Sells six fixed products through the Duoku single-game pay center and reports the results to
 * MyIapUtil. buyIAP maps a game product type from 50001 to 50006 onto a Baidu product id and opens
 * the pay center with RechargeCallback. Both that callback and recoverOrder parse a JSON reply and
 * pass the Baidu product id and order id to handlePaySuccess. handlePaySuccess maps the id back to
 * a product type and posts the success report. initPay must store the Activity first, since every
 * SDK call and toast uses it.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrezo.game.util.MyIapUtil;
import com.zenrezo.game.util.ToastUtil;
import com.duoku.platform.single.DKPlatform;
import com.duoku.platform.single.callback.IDKSDKCallBack;
import com.duoku.platform.single.item.GamePropsInfo;

import org.json.JSONObject;

public class BaiDuPayUtil implements PayInterface {
	
	private static final String TAG  = "BaiDuPayUtil";
	
	/**
	 * Each id pairs with one product type in buyIAP and again in the reverse mapping in
	 * handlePaySuccess, so both places must change together.
	 */
	private static final String PAY_BD_PRO_ID1 = "13375";
	private static final String PAY_BD_PRO_ID2 = "13376";
	private static final String PAY_BD_PRO_ID3 = "13377";
	private static final String PAY_BD_PRO_ID4 = "13378";
	private static final String PAY_BD_PRO_ID5 = "13379";
	private static final String PAY_BD_PRO_ID6 = "13380";
	
	private static BaiDuPayUtil mBaiduPay = null;
	private static Activity mActivity = null;
	
	public static BaiDuPayUtil getInstanse() {
		if(mBaiduPay == null) {
			mBaiduPay = new BaiDuPayUtil();
		}
		return mBaiduPay;
	}
	public void initPay(Activity act) {
		mActivity = act;
		
	}
	@Override
	public void buyIAP(final int productType) {
		Log.d(TAG, TAG + "  buyIAP  productType=" + productType);
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		if(info == null) {
			return;
		}
		String mProductId = null;
		switch (productType) {
		case 50001:
			mProductId = PAY_BD_PRO_ID1;
			break;
		case 50002:
			mProductId = PAY_BD_PRO_ID2;
			break;
		case 50003:
			mProductId = PAY_BD_PRO_ID3;
			break;
		case 50004:
			mProductId = PAY_BD_PRO_ID4;
			break;
		case 50005:
			mProductId = PAY_BD_PRO_ID5;
			break;
		case 50006:
			mProductId = PAY_BD_PRO_ID6;
			break;
		// Types outside 50001 to 50006 return without any callback, even when pay info exists.
		default:
			return;
		}
		// The price becomes a string and the product type is passed as the fourth argument, e.g.
		// type 50003 priced 600 gives ("13377", "600", name, "50003").
		GamePropsInfo gamePropsInfo = new GamePropsInfo(
				mProductId,
				String.valueOf(info.price),
				info.goodsName,
				String.valueOf(productType));
		gamePropsInfo.setThirdPay("qpfangshua"); //用于获取不同第三方渠道支付方式和支付信息，缺省返回所有接入的第三方支付方式和信息   
		DKPlatform.getInstance().invokePayCenterActivity(
				mActivity,
				gamePropsInfo,
				null,
				null,
				null,
				null,
				RechargeCallback);
	}

	/**
	 * handleSuccess stays false unless a 3010 reply names a known product. Every other outcome,
	 * including unparsable JSON, therefore sends exactly one failed status.
	 */
	IDKSDKCallBack RechargeCallback=new IDKSDKCallBack() {
		@Override
		public void onResponse(String arg0) {
			Log.d(TAG, TAG + "  IDKSDKCallBack  paramStr=" + arg0);
			//通过返回信息进行游戏道具发放
			boolean handleSuccess = false;
			String failMsg = null;
			try {
				JSONObject jsonObj=new JSONObject(arg0);
				// getInt throws if the key is missing; the catch then reports a plain failure with
				// no toast, because failMsg is still null.
				int mStatusCode = jsonObj.getInt("function_status_code");

				if (mStatusCode==3010) { //购买成功
					String mOrderId = null;
					String mProductId = null;
					if (jsonObj.has("bd_order_id")) {
					  mOrderId= jsonObj.getString("bd_order_id");
					}
					// These reads keep no values; only the order id and the product id are used.
					if (jsonObj.has("bd_order_status")) {
						jsonObj.getString("bd_order_status");
					}
					if (jsonObj.has("bd_order_product_id")) {
					  mProductId= jsonObj.getString("bd_order_product_id");
					}
					if (jsonObj.has("bd_order_pay_channel")) {
					  jsonObj.getString("bd_order_pay_channel");
					}
					if(jsonObj.has("bd_order_price")) {
					  jsonObj.getString("bd_order_price");
					}
					if(jsonObj.has("bd_order_price_original")) {
					  jsonObj.getString("bd_order_price_original");
					}
					// If bd_order_product_id was absent, mProductId stays null and equals throws
					// inside handlePaySuccess. The catch turns that into a failure with no toast.
					handleSuccess = handlePaySuccess(mProductId, mOrderId);
					if (!handleSuccess) {
						failMsg = "商品信息错误";
					}
				} else if (mStatusCode==3015){ //用户透传数据不合法
					failMsg = "用户透传数据不合法";
				} else if(mStatusCode==3014) {//取消支付
					failMsg = "取消支付";
				} else if (mStatusCode==3011) { //购买失败
					failMsg = "购买失败";
				} else if (mStatusCode==3013){//购买出现异常
					failMsg = "购买出现异常";
				} else if(mStatusCode==3012) { //取消支付
					failMsg = "取消支付";
				} else {
					failMsg = "购买失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!handleSuccess) {
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_BAIDU, MyIapUtil.PAY_STATUS_FAILED);
				if (failMsg != null) {
					ToastUtil.showCenterToast(failMsg , mActivity);
				}
				
			}
		}
	};

	//当游戏启动时对本地订单进行一次校验，游戏运行时可不进行调用，以提高运行的流畅性
	public void recoverOrder(){	   
	  // Uses mActivity, so initPay must have run before this.
	  DKPlatform.getInstance().invokeSupplementDKOrderStatus(mActivity, new IDKSDKCallBack() {
		@Override
		public void onResponse(String paramStr) {		
			int mStatusCode=-1;
			String mProductId=null;
			String mOrderId=null;
			try {
				Log.d(TAG, TAG + "  invokeSupplementDKOrderStatus  paramStr=" + paramStr);
				JSONObject jsonObj=new JSONObject(paramStr);
				mStatusCode=jsonObj.getInt("function_code");
				// Only function_code 2010 is acted on, and it delivers the product through
				// handlePaySuccess just like a live purchase. Any other code is ignored, and parse
				// errors are only printed.
				if(mStatusCode==2010){
					// getString throws when either id is missing, which skips delivery.
					mOrderId= jsonObj.getString("bd_order_id");
					mProductId= jsonObj.getString("bd_order_product_id");
					jsonObj.getString("bd_order_price");
					handlePaySuccess(mProductId, mOrderId);
				}	
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	  });
	}
	/**
	 * Reverses the id table. The starting value 50001 is overwritten by every matching branch and
	 * is never used when nothing matches, because isOk is false then.
	 */
	private boolean handlePaySuccess(String productId, final String orderId){
		boolean isOk = true;
		int productType = 50001;
		if(productId.equals(PAY_BD_PRO_ID1)) {
			productType = 50001;
		}
		else if(productId.equals(PAY_BD_PRO_ID2)) {
			productType = 50002;
		}
		else if(productId.equals(PAY_BD_PRO_ID3)) {
			productType = 50003;
		}
		else if(productId.equals(PAY_BD_PRO_ID4)) {
			productType = 50004;
		}
		else if(productId.equals(PAY_BD_PRO_ID5)) {
			productType = 50005;
		}
		else if(productId.equals(PAY_BD_PRO_ID6)) {
			productType = 50006;
		} else {
			isOk = false;
		}
		if (isOk) {
			final int type = productType;
			// The report is posted 200 ms later on the main thread, so the return value reaches
			// the caller before delivery.
			Handler hand = new Handler(Looper.getMainLooper());
			hand.postDelayed(new Runnable() {
				public void run() {
					MyIapUtil.callBuyIAPSuccess(type, MyIapUtil.PAY_TYPE_BAIDU,PayBaseUtil.makeBackJson(false, orderId, null));
				}
			}, 200);
		}
		return isOk;
	}
}
