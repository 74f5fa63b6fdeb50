/*
 * Connects the game's login and purchase flow to the DouyuPlatform SDK, keeping all state in
 * static fields. init stores the activity. onActivityResult gets both login and payment results
 * from the SDK. A login result sets isLogin through postToServer. After that, buyIAP builds an
 * OrderInformation from PayBaseInfo and opens the SDK pay view. Each payment attempt arms a
 * 5-second Timer that reports a cancel through MyIapUtil unless handlePayStatus stops it first by
 * mapping the returned status to a success, cancel or failure callback.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.douyu.gamesdk.act.bean.GameUser;
import com.android.douyu.gamesdk.act.bean.OrderInformation;
import com.android.douyu.gamesdk.act.bean.UserRoleUpgrade;
import com.android.douyu.gamesdk.act.platform.DouyuPlatform;
import com.zenrezo.game.account.AndroidAccount;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;

import java.util.Timer;
import java.util.TimerTask;

public class DouYuPayUtil {
	public static final boolean DEBUG = false;
	private static final String TAG = "DouYuPayUtil";
	private static Activity mActivity;
	private static int mPayProductType;
	private static boolean isLogin = false;
	private static String session;
	static int gameRoleLevel = 100;								//用户等级
	static String gameRoleName = "Role";									//角色名称
	/**
	 * doReward and startGame report these role values. Uid is a random 20-digit string made once
	 * when the class loads, and postToServer checks only that it is non-empty.
	 */
	static String Uid = CommonUtil.getRandomNum(20);									//角色ID


	private static DouYuPayUtil mSharedInstance = null;
	/**
	 * Lazy and unsynchronized. Every field except the instance itself is static, so all instances
	 * share the same activity, login flag and timer.
	 */
	public static DouYuPayUtil getInstanse() {
		if (mSharedInstance == null) {
			mSharedInstance = new DouYuPayUtil();
		}
		return mSharedInstance;
	}

	private static Timer mTimer = null;
	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Arms a 5-second fallback that reports PAY_STATUS_CANCEL. An existing Timer is only purged,
	 * not cancelled, so calling this twice leaves two pending tasks on the same Timer.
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
				System.err.println("DouYuPayUtil startCountDown  end");
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DOUYU, MyIapUtil.PAY_STATUS_CANCEL);
			}

		}, 5000);
	}

	/**
	 * Cancels every pending task and drops the Timer. A cancelled Timer cannot schedule again, so
	 * the next startTimer has to build a fresh one.
	 */
	private static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Requires a prior login result; without it, only a toast is shown and no callback goes out.
	 */
	public void buyIAP(final int productType) {
		if(!isLogin){
            Toast.makeText(mActivity, "未登录", Toast.LENGTH_SHORT).show();
			return;
		}
		startTimer();
        mPayProductType = productType;

		// The timer is already armed here, so when no PayBaseInfo exists for productType, the
		// 5-second cancel is the only callback the caller gets.
		PayBaseInfo info = PayBaseUtil.getPayInfo(mPayProductType);
		if(info != null) {
			String amount = String.valueOf(info.price);
			// A new random 20-digit number per attempt, sent as the order's custom info.
			String transNo = CommonUtil.getRandomNum(20);

			String productId = info.productId;//商品id
			String subject = info.goodsName;
			String desc = info.goodsDes;
			String goodsDes = info.goodsDes;
			OrderInformation orderInformation = new OrderInformation();

			orderInformation.setPayMoney(amount);
		orderInformation.setRoleName(subject);//玩家名称
		orderInformation.setZoneId(productId);//区id
		orderInformation.setUid(productId);//uid 玩家id
		orderInformation.setGameGold("1");//游戏货币
		orderInformation.setRoleLevel(productId);//玩家等级

		orderInformation.setPaySubject(subject);//产品信息
		orderInformation.setPayBody(desc);
		//订单号
		orderInformation.setCustomInfo(transNo);

			DouyuPlatform.showPayView(mActivity,orderInformation);
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a null or non-numeric status. "0" is
	 * success, "2" is cancel and "1" is failure; any other value leaves the timer running, so the
	 * 5-second cancel still fires.
	 */
	private static void handlePayStatus(String status) {
		switch (Integer.parseInt(status)) {
		case 0:
			System.out.println("支付成功");
			stopTimer();
			// The success callback runs on the main thread 200 ms later. Its transaction id is the
			// current time in milliseconds.
			Handler hand = new Handler(Looper.getMainLooper()); // 将消息通知让主线程去处理
			hand.postDelayed(new Runnable() {
				public void run() {
					MyIapUtil.callBuyIAPSuccess(mPayProductType, MyIapUtil.PAY_TYPE_DOUYU, PayBaseUtil.makeBackJson(false, String.valueOf(System.currentTimeMillis()), null));
				}
			}, 200);
			break;
		case 2:
			System.out.println("用户中途取消");
			stopTimer();
			MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DOUYU, MyIapUtil.PAY_STATUS_CANCEL);
			break;
		case 1:
			System.out.println("支付失败");
			stopTimer();
			MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DOUYU, MyIapUtil.PAY_STATUS_FAILED);
        default:
            break;
		}
	}
	/**
	 * 对返回的结果进行处理
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(TAG, "requestCode" +requestCode +",resultCode " +resultCode +",data:" +intent);
		// A resultCode equal to PLAY_RESULT_CODE is a payment result. Any other resultCode that
		// comes with an intent is handled as a login result.
		if(resultCode == DouyuPlatform.PLAY_RESULT_CODE){
			if(intent!=null){
				String status = intent.getExtras().getString(DouyuPlatform.PLAY_RESULT_STATUS);
				handlePayStatus(status);
			}
		}else{ //登录
			if(intent!=null){
				session = intent.getExtras().getString("session");
				String datetime = intent.getExtras().getString("timestamp");
                // An empty session reports login failure (0). Any other session reports success
                // (1), then sends role data and the start-game event. Both callbacks run on the
                // main thread after 1 second.
                if ("".equals(session)) {
					Handler hand = new Handler(Looper.getMainLooper()); // 将消息通知让主线程去处理
					hand.postDelayed(new Runnable() {
						public void run() {
							int isSuccess = 0;
							AndroidAccount.doLoginCallback(isSuccess);
						}
					}, 1000);
				}
                else{
					Handler hand = new Handler(Looper.getMainLooper()); // 将消息通知让主线程去处理
					hand.postDelayed(new Runnable() {
						public void run() {
							int isSuccess = 1;
							AndroidAccount.doLoginCallback(isSuccess);
							//上报角色信息到斗鱼sdk
							doReward();
							startGame();
						}
					}, 1000);
				}
				//登录后，下一步处理
                postToServer(session);
			}
		}
	}

    /**
     * Sets isLogin from Uid alone. It also arms the cancel timer, so a cancel callback follows 5
     * seconds after login unless a payment result stops it.
     */
    private static void postToServer(String mySession){
        if(!TextUtils.isEmpty(Uid)){
            isLogin = true;
            startTimer();
        }
    }

	//上报角色等级信息
	public static void doReward(){
		UserRoleUpgrade userRoleUpgrade = new UserRoleUpgrade();
		userRoleUpgrade.setRoleLevel(String.valueOf(gameRoleLevel));
		userRoleUpgrade.setRoleName(gameRoleName);
		userRoleUpgrade.setUid(Uid);
		DouyuPlatform.doReward(userRoleUpgrade);
        System.out.println("doReward调用成功");
	}

	//将各种信息封装到GameUser中，再将GameUser上报
	public static void startGame(){
		GameUser gameUser = new GameUser();
		gameUser.setUid(Uid);//用户ID
		gameUser.setRoleName(gameRoleName);//角色名称
		gameUser.setZoneID("10");//服务器ID
		gameUser.setRoleLevel(String.valueOf(gameRoleLevel));//角色等级
		// Login time in whole seconds: for example, 12345678 ms divided by 1000 gives "12345".
		gameUser.setLoginTime(System.currentTimeMillis()/1000+"");//登陆时间
		DouyuPlatform.startGame(gameUser);
        System.out.println("startGame调用成功");
	}
}
