/*
 * Holds one process-wide chat session in static fields: the socket, the heartbeat countdown and
 * the login flag. sendMessage creates the socket lazily, and login sends a login command over it
 * once it is connected. startCountdown arms a timer that calls KTChat.handleHeartbeatTimeout when
 * it runs out. sendPayload and a reset-only startCountdown restart that timer, so ongoing traffic
 * postpones the timeout. The other methods send HTTP requests through RequestManager to chat
 * endpoints for connecting, image upload, block list changes, message and user lookups, and
 * reports.
 */
package com.elmetia.chat.session;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.errors.RequestManager;
import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.ImageContent;
import com.elmetia.chat.ChatKeys;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.socket.ChatMessageListener;
import com.elmetia.chat.socket.ChatNetworkChecker;
import com.elmetia.chat.socket.ChatSocket;
import com.elmetia.chat.socket.ChatSocketException;
import com.elmetia.context.AppConfig;
import com.elmetia.context.RegionConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.page.BasePage;
import com.elmetia.topic.create.TopicReportPage;
import com.elmetia.util.DeviceUtils;
import com.elmetia.af.image.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatConnection {
	/**
	 * Shared by all callers; startCountdown builds it once and reuses it afterwards.
	 */
	public static HeartbeatCountdown timer;
	public static ChatSocket socket;
	/**
	 * Milliseconds left before the heartbeat timeout, refreshed on every tick.
	 */
	public static long remainingTime;
	/**
	 * disconnect clears this flag, and nothing in this class sets it to true.
	 */
	public static boolean loggedIn = false;
	public static int timeoutSeconds;

	public static class HeartbeatCountdown extends CountDownTimer {

		public HeartbeatCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			remainingTime = millisUntilFinished;
		}

		@Override
		public void onFinish() {
			// Runs only when no restart arrived before the countdown reached zero.
			KTChat.handleHeartbeatTimeout(false);
		}

	}

	/**
	 * Dropping the socket reference makes the next sendMessage build a fresh socket.
	 */
	public static void disconnect() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		loggedIn = false;
	}

	public static boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	/**
	 * The shared ChatResponseHandler judges the reply, so success depends on its JSON result code.
	 */
	public static void connect(RequestListener listener) {
		Request request = RequestManager.createRequest(KTChat.buildChatUrl("chat/ws/"), false, listener);
		request.setPostType(0);
		request.handler = ChatResponseHandler.getInstance();
		RequestManager.sendRequest(request);
	}

	public static void sendMessage(String message, ChatMessageListener listener) throws ChatSocketException {
		// The socket is created on first send, and its network checker asks the device for
		// connectivity on every check.
		if (socket == null) {
			socket = new ChatSocket();
			socket.setNetworkChecker(new ChatNetworkChecker() {

				@Override
				public boolean isAvailable() {
					return DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext());
				}
			});
		}
		socket.send(message, listener);
	}

	public static void startCountdown(int timeout, boolean resetOnly) {
		// A reset restarts the timer only while connected and logged in; it relies on a socket and
		// a timer created by earlier calls.
		if (resetOnly) {
			if (socket.isConnected() && loggedIn) {
				timer.cancel();
				timer.start();
			}
		} else if (timeout > 0) {
			// A timeout of 30 gives a 30000 ms countdown ticking every 1000 ms; because the timer
			// is built only once, a later timeout changes timeoutSeconds but not the existing
			// timer's duration.
			timeoutSeconds = timeout;
			if (timer == null) {
				timer = new HeartbeatCountdown(timeoutSeconds * 1000, 1000);
			}
			timer.start();
		}
	}

	public static void login(String authToken, String uid) {
		if (!loggedIn) {
			// When not connected, the call asks KTChat to reconnect and sends nothing.
			if (!isConnected()) {
				KTChat.reconnect();
			} else {
				JSONObject json = new JSONObject();
				try {
					json.put("cmd", "login");
					json.put(ChatKeys.uid, uid);
					json.put("uid", authToken);
					json.put("version", 2);
					// r is a random value from 0 to 999999999.
					json.put("r", new Random().nextInt(1000000000));
					socket.send(json.toString());
				} catch (JSONException e) {
				}
			}
		}
	}

	public static void logout() {
		if (isConnected() || loggedIn) {
			JSONObject json = new JSONObject();
			try {
				json.put("cmd", "logout");
				if (socket != null) {
					socket.send(json.toString());
				}
			} catch (JSONException e) {
			}
		}
	}

	public static void sendPayload(String payload) {
		// With neither a connection nor a login, the payload is not sent; the chat is started
		// instead if the app user is logged in.
		if (!isConnected() && !loggedIn) {
			if (LoginManager.isLoggedIn()) {
				KTChat.start();
			}
		} else {
			// Each send restarts the countdown, pushing the heartbeat timeout back.
			if (timer != null) {
				timer.cancel();
				timer.start();
			}
			socket.send(payload);
		}
	}

	public static void uploadImage(final ChatInfo info, final RequestListener listener) {
		final ImageContent image = (ImageContent) info.content;
		// Missing content or a path starting with "http" ends the call without an upload.
		if (image == null || image.path.startsWith("http")) {
			return;
		}
		final String path = image.path;
		ImageUtil.getDefaultExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<byte[]> buffers = new ArrayList<byte[]>();
				// The image is scaled to fit within 1440 by 1440 and encoded as JPEG at
				// AppConfig.imageQuality, then sent as part "images0". If decoding or encoding
				// fails, the request still goes out with no file parts.
				Bitmap bitmap = ImageUtil.optimizeBitmap(path, 1440, 1440);
				if (bitmap != null) {
					byte[] buffer = ImageUtil.toJpegBytes(bitmap, AppConfig.imageQuality);
					if (buffer != null) {
						buffers.add(buffer);
					}
				}
				Request request = RequestManager.createRequest(KTChat.buildChatUrl("chat/upload_img/"), true, listener);
				int count = buffers == null ? 0 : buffers.size();
				for (int i = 0; i < count; i++) {
					request.putFile("images" + i, buffers.get(i));
				}
				request.setPostType(1);
				RequestManager.sendRequest(request);
			}
		});
		
	}

	/**
	 * Adding and removing (below) share the modify endpoint and differ only in the add_uids or
	 * rm_uids parameter.
	 */
	public static void addToBlockList(UserInfo2 user, String uid, RequestListener listener) {
		Request request = RequestManager.createRequest(KTChat.buildChatUrl("chat/user/blist/modify"), false, listener);
		request.putParam(ChatKeys.uid, uid);
		request.putParam("add_uids", user.getId());
		request.setPostType(0);
		RequestManager.sendRequest(request);
	}

	public static void fetchBlockList(String uid, RequestListener listener) {
		Request request = RequestManager.createRequest(KTChat.buildChatUrl("chat/user/blist"), false, listener);
		request.putParam(ChatKeys.uid, uid);
		request.setPostType(0);
		RequestManager.sendRequest(request);
	}

	public static void removeFromBlockList(String storedUid, String uid, RequestListener listener) {
		Request request = RequestManager.createRequest(KTChat.buildChatUrl("chat/user/blist/modify"), false, listener);
		request.putParam(ChatKeys.uid, uid);
		request.putParam("rm_uids", storedUid);
		request.setPostType(0);
		RequestManager.sendRequest(request);
	}

	public static int reportUser(String reportedUid, String details, String screenshot, RequestListener listener) {
		Request request = RequestManager.createRequest(RegionConfig.buildApiUrl("chat/report/create"), false, listener);
		request.putParam(ChatKeys.reportedUid, reportedUid);
		request.putParam(ChatKeys.details, details);
		request.putParam(ChatKeys.screenshot, screenshot);
		request.setPostType(1);
		return RequestManager.sendRequest(request);
	}

	public static void reportMessage(ChatInfo messageInfo, String uid, BasePage parent) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", parent.getPageConfig().pageId);
		intent.putExtra("isFromChat", true);
		if (PageUtils.requireLoginWithIntent(parent, intent)) {
			HashMap<String, Object> pickerData = new HashMap<String, Object>();
			// Long.valueOf throws NumberFormatException for a non-numeric uid; type 5 is passed
			// through to TopicReportPage.
			pickerData.put("reportId", Long.valueOf(uid));
			pickerData.put("type", 5);
			pickerData.put("reportMessage", messageInfo);
			TopicReportPage reportPage = new TopicReportPage(SdkCore.getCurrentContext(), intent, pickerData);
			parent.openPage(SdkCore.getCurrentContext(), reportPage);
		}
	}

	public static void fetchMessagesByIds(String ids, String uid, RequestListener listener) {
		Request request = RequestManager.createRequest(KTChat.buildChatUrl("chat/msg/byIds"), false, listener);
		request.putParam(ChatKeys.uid, uid);
		request.putParam("mids", ids);
		request.setPostType(0);
		RequestManager.sendRequest(request);
	}
	
	public static void fetchMessages(String ids, RequestListener listener) {
		// Uses the logged-in user's userId as the requesting uid.
		fetchMessagesByIds(ids, LoginManager.getLoginUser().userId, listener);
	}

	public static void fetchLatestUsers(RequestListener listener) {
		Request request = RequestManager.createRequest(KTChat.buildChatUrl("chat/user/latest"), true, listener);
		request.putParam(ChatKeys.uid, LoginManager.getLoginUser().userId);
		request.putParam(ChatKeys.appUserId, LoginManager.getLoginUser().id);
		request.setPostType(0);
		RequestManager.sendRequest(request);
	}

	public static void sendHeartbeat(long delay) {
		// Heartbeats are sent only with a socket and an active login.
		if (socket != null && loggedIn) {
			socket.heartbeat(delay);
		}
	}

	public static void resume() {
		if (socket != null) {
			socket.resume();
		}
	}
}
