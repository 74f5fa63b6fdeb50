/*
 * Started service that does at most one message fetch per start and then stops itself. onBind
 * returns null, so the service cannot be bound.
 */
package com.dorrevik.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorrevik.fragment.login.MessageManager;

/**
 * 消息轮询服务：登录后由定时器按 "dj_key_fqcy_msg" 分钟的间隔启动，每次拉取一次消息列表
 */
public class PollingService extends Service {
	public static final String ACTION = "action.dorrevik.polling.service";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one with another action skips the fetch but still reaches stopSelf, so
		// the service does not keep running.
		if (intent != null && ACTION.equals(intent.getAction())) {
			MessageManager.fetchMessageList(getApplicationContext());
		}
		// stopSelf(startId) stops only when no later start has arrived in the meantime.
		// START_NOT_STICKY keeps the system from restarting the service after it is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
