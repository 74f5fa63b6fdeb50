/*
 * Pays for a product through the Dorrevik SDK payment dialog and reports the result to MyIapUtil.
 * buyIAP starts a 5-second timer that reports a cancel, then gets the SDK instance and price info.
 * It opens the dialog with a random transaction number and five fixed extra parameters. The
 * callback stops the timer first; code 2000 posts a success using the returned data as the order
 * id, and every other code reports a failure, with a toast for 2001 and 2002. init must set the
 * Activity first.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;
import com.zenrezo.game.util.ToastUtil;
import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;

import java.util.Timer;
import java.util.TimerTask;

public class DangyuePayUtil implements PayInterface {
	
	
	
	private static final String TAG  = "DangyuePayUtil";
	
	private static DangyuePayUtil mDangyue = null;
	protected static Activity mActivity = null;
	
	public static DangyuePayUtil getInstanse() {
		if(mDangyue == null) {
			mDangyue = new DangyuePayUtil();
		}
		return mDangyue;
	}
	public void init(Activity act) {
		mActivity = act;
	}
	/**
	 * Reuses the existing Timer, and purge drops only cancelled tasks, so a second call adds
	 * another 5-second task beside any still pending. After stopTimer has nulled the field, the
	 * next call creates a new Timer.
	 */
	public static void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		} else {
			mTimer.purge();
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DANGYUE, MyIapUtil.PAY_STATUS_CANCEL);
			}
		}, 5000); // 延时5s
	}
	private static Timer mTimer = null;
	private static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	@Override
	public void buyIAP(final int productType) {
		startTimer();
		 //获取SDK实例
		Dorrevik dorrevik = Dorrevik.getInstance();
		if (null == dorrevik) {
			MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DANGYUE, MyIapUtil.PAY_STATUS_FAILED);
			return;
		}
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		// Missing pay info returns with no report except the timer's cancel after 5 s.
		if (info == null) {
			return;
		}
		// The int price widens to float for the dialog's money argument.
		float money = info.price;
		String productName = info.goodsName;
		String body = info.goodsDes;
		//随机生成交易号
		String transNo = CommonUtil.getRandomNum(20);
		//游戏客户端自定义的游戏服务器区标识
		String extraParams1 = "1";
		
		//游戏客户端自定义的参数值
		String extraParams2 = "1";
		//游戏客户端自定义的参数值
		String extraParams3 = "1";
		//游戏客户端自定义的参数值
		String extraParams4 = "1";
		//游戏客户端自定义的参数值
		String extraParams5 = "1";
		
		dorrevik.openPaymentDialog(
				mActivity, 
		        money, 
		        productName, 
		        body, 
		        transNo, 
		        extraParams1, 
		        extraParams2,
		        extraParams3,
		        extraParams4,
		        extraParams5,
		        new CallbackListener<String>() {
		
					@Override
					public void callback(int code, String data) {
						// Stopping first prevents the 5-second cancel report from following this
						// reply.
						stopTimer();
						String failMsg = null;
						Log.e(TAG, TAG + " status=" + code + "  data=" + data);
						if (2000 == code) {
							// For code 2000 the data string itself is used as the order id.
							final String orderId = data;
							Handler hand = new Handler(Looper.getMainLooper());
							hand.postDelayed(new Runnable() {
								public void run() {
									MyIapUtil.callBuyIAPSuccess(productType, MyIapUtil.PAY_TYPE_DANGYUE, PayBaseUtil.makeBackJson(false, orderId, null));
								}
							}, 200);
							return ;
						} else if ( 2001 == code) {
							failMsg = "支付失败";
						} else if ( 2002 == code) {
							failMsg = "取消支付";
						}
						if (failMsg != null) {
							ToastUtil.showCenterToast(failMsg, mActivity);
						}
						// Every code other than 2000 ends here with a failed status, and unknown
						// codes show no toast.
						MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DANGYUE, MyIapUtil.PAY_STATUS_FAILED);
					}
				});
	}
}
