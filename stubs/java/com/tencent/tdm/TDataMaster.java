/*
 * Stand-in for Tencent TDM data reporting (analytics service; not part of this project): only the
 * members the game calls. Each report is logged.
 */
package com.tencent.tdm;

import android.content.Context;
import android.util.Log;

import com.tencent.tdm.defines.UserInfo;

public class TDataMaster {

	private static final TDataMaster INSTANCE = new TDataMaster();

	public static TDataMaster getInstance() {
		return INSTANCE;
	}

	private void report(String event) {
		Log.d("TDataMaster", event);
	}

	public void initialize(Context context) { report("initialize"); }
	public void setUserInfo(UserInfo info) { report("setUserInfo " + info.UserID); }
	public void reportLogin(UserInfo info) { report("login " + info.UserID); }
	public void onResume() { report("resume"); }
	public void onPause() { report("pause"); }
	public void reportLogout() { report("logout"); }
	/**
	 * Only the item and amount are logged, and remain and scene are dropped, whereas the real SDK
	 * sends every argument in its report.
	 */
	public void reportConsume(String item, int amount, int remain, String scene) { report("consume " + item + " " + amount); }
	public void reportReward(String item, int amount, int sum, String scene) { report("reward " + item + " " + amount); }
	public void reportUpgrade(int level, String scene) { report("upgrade " + level); }
	public void taskBegin(String task) { report("taskBegin " + task); }
	public void taskEnd(String task, boolean result, String info) { report("taskEnd " + task + " " + result); }
	public void reportBuy(String item, int amount, int sum, String source, int sourceAmount, int sourceRemain, String scene) { report("buy " + item + " " + amount); }
}
