/*
 * Bridges the game's purchase requests to the SingleOperateCenter recharge SDK and reports the
 * results back through MyIapUtil. init must run first: it stores the activity, builds the
 * OperateCenterConfig and registers a listener with the SDK. buyIAP then records the pending
 * product type in mProductType and starts a recharge. The listener's notifyDeliverGoods reads and
 * clears that field to report success or failure. A separate static helper, JNI_IntentActivity,
 * opens a page in an installed app, or shows a toast and then opens a download link.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeOrder;

import com.zenrezo.game.util.MyIapUtil;
import com.zenrezo.game.util.ToastUtil;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class Game4399PayUtil implements PayInterface {
	private final static String TAG = "Game4399PayUtil";

	/**
	 * When true, showToast displays its messages and buyIAP charges 1 instead of the listed price;
	 * init passes it by value to the SDK config, so later changes don't reach that config.
	 */
	public static boolean DEBUG = false;
	protected static Activity mActivity = null;
	private static Game4399PayUtil sharedInstance = null;
	SingleOperateCenter mOpeCenter;
	/**
	 * Product type of the recharge in flight, where 0 means none; buyIAP sets it and the delivery
	 * callback resets it to 0.
	 */
	int mProductType = 0;

	/**
	 * 判斷是否安裝目標應用
	 * 
	 * @param context
	 * @param packageName
	 *            目標應用安裝後的包名
	 * @return 是否已安裝目標應用
	 */
	public static boolean isAvilible(Context context, String packageName) {
		// 獲取packagemanager,
		// 這裏activity繼承自contextWrapper，使用activity.getPackageManager()獲取packageManager
		final PackageManager packageManager = AppActivity.instance.getPackageManager();
		// 獲取所有已安裝程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		// Walks every installed package and compares names case-insensitively; an empty list gives
		// false.
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}

	/**
	 * Everything is posted to the main looper, so the activity starts and the toast shows on the
	 * UI thread whichever thread calls this; mActivity must already be set by init.
	 */
	public static void JNI_IntentActivity() {
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			public void run() {
				if (isAvilible(AppActivity.instance, "com.m4399.gamecenter")) // 先判断是否安装4399游戏盒
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("m4399://activityDetail?id=3750&url=http%3a%2f%2fhuodong3.4399.com%2fcomm%2fsysign%2fblack.php%3fhdid%3d181"));
					mActivity.startActivity(intent);
				} else {
					Toast.makeText(mActivity, "您未安装4399游戏盒\n正在跳转下载链接", 200).show();
					Handler hand = new Handler(Looper.getMainLooper());
					// The browser intent waits 1500 ms so the toast is on screen before the app is
					// left.
					hand.postDelayed(new Runnable() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.4399.cn/app-wap-qd-4399hd.html"));
							mActivity.startActivity(intent);
						}

					}, 1500);
				}
			}
		});

		System.out.println("Game4399PayUtil---->JNI_IntentActivity");
	}

	/**
	 * Shows only non-empty text, and only while DEBUG is set; otherwise nothing is displayed.
	 */
	private void showToast(String toast) {
		if (toast.length() != 0 && DEBUG)
			ToastUtil.showCenterToast(toast, mActivity);
	}

	private void showSDKVersion() {
		String toast = "Game4399PayUtil" + SingleOperateCenter.getVersion();
		showToast(toast);

		Log.d(TAG, toast);
	}

	/**
	 * Lazily creates the single shared instance on the first call and returns the same one
	 * afterwards.
	 */
	public static Game4399PayUtil getInstanse() {
		if (sharedInstance == null) {
			sharedInstance = new Game4399PayUtil();
		}

		return sharedInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
		showSDKVersion();

		mOpeCenter = SingleOperateCenter.getInstance();

		// The config is built before mOpeCenter.init at the end of this method, with debug mode
		// following DEBUG.
		new OperateCenterConfig.Builder(AppActivity.instance).setDebugEnabled(DEBUG).setOrientation(1).setSupportExcess(false)
				.setGameKey("111096").setGameName("贪婪洞窟").build();
		SingleOperateCenter.SingleRechargeListener singleRechargeListener = new SingleOperateCenter.SingleRechargeListener() {
			@Override
			public void onRechargeFinished(boolean success, String msg) {
				String toast = "Pay: [" + success + ", " + msg + "]";
				Log.d(TAG, toast);
				showToast(toast);
				// Only failure is reported here; success is reported from notifyDeliverGoods,
				// which carries the order.
				if (!success) {
					MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_4399GAME, MyIapUtil.PAY_STATUS_FAILED);
				}
			}

			@Override
			public boolean notifyDeliverGoods(boolean isPay, RechargeOrder o) {
				boolean result = false;
				if (isPay) {
					String toast = "Game4399PayUtil" + "单机充值发放物品, [" + o + "], 您花费 " + o.getJe() + "元， 购买了 " + o.getGoods();
					Log.d(TAG, toast);
					showToast(toast);

					String orderId = o.getOrderId();
					// An mProductType of 0 means no buyIAP is pending, so a paid order with no
					// known product is reported as failed rather than delivered.
					if (mProductType != 0) {
						MyIapUtil.callBuyIAPSuccess(mProductType, MyIapUtil.PAY_TYPE_4399GAME, PayBaseUtil.makeBackJson(false, orderId, null));
						mProductType = 0;
					} else {
						MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_4399GAME, MyIapUtil.PAY_STATUS_FAILED);
					}
					// Every paid order returns true, including the case reported as failed above;
					// unpaid orders return false.
					result = true;
				} else {
					mProductType = 0;
					String toast = "单机充值查询到的订单状态不正常，建议不要发放物品";
					Log.d(TAG, toast);
					showToast(toast);
					MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_4399GAME, MyIapUtil.PAY_STATUS_FAILED);

				}
				return result;
			}

		};
		mOpeCenter.init(AppActivity.instance, singleRechargeListener);
	}

	@Override
	public void buyIAP(int productType) {
		// An unknown product type gives null info, and nothing happens: no recharge, no callback,
		// and mProductType keeps its old value.
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		if (info != null) {
			mProductType = productType;
			// In DEBUG every item costs 1; for example, a listed price of 30 is sent as "1",
			// always passed to the SDK as a string.
			int orderPrice = info.price;
			if (DEBUG) {
				orderPrice = 1;
			}

			String price = String.valueOf(orderPrice);
			String goodsName = info.goodsName;

			String toast = TAG + " start pay price " + price + " goodsName " + goodsName;
			showToast(toast);
			Log.d(TAG, toast);

			// 发起充值
			mOpeCenter.recharge(mActivity, price, goodsName);
		}
	}

	/**
	 * Releases the SDK; mOpeCenter is null afterwards, so buyIAP would throw until init runs
	 * again.
	 */
	public void onDestroy() {
		mOpeCenter.destroy();
		mOpeCenter = null;
	}

}
