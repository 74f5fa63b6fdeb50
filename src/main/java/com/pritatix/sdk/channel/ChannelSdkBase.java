/*
 * Base class for one channel adapter. A subclass runs the channel's own SDK. It passes a login to
 * loginVerify and a purchase to generateOrder, and both POST a form to the configured server on a
 * worker thread and answer on the main thread. A created order goes straight into the subclass's
 * doChannelPay, and its id waits in mOrderNo until the subclass posts MSG_PAY_SUCCESS or
 * MSG_PAY_FAIL to mHandler. Every outcome becomes an IPritaTixCallback call, and it is dropped
 * while no callback is set.
 */
package com.pritatix.sdk.channel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.SdkConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One channel SDK behind the Pritatix layer. A subclass drives its channel's SDK; this base
 * verifies the channel's login and creates the order on the Pritatix server, and turns the
 * subclass's handler messages into IPritaTixCallback results on the main thread.
 */
public abstract class ChannelSdkBase {

	/** Handler messages a subclass posts: pay done, pay failed (resultMsg), logout (status "2" = failed, memo), quit confirmed. */
	public static final int MSG_PAY_SUCCESS = 5;
	public static final int MSG_PAY_FAIL = 6;
	public static final int MSG_LOGOUT = 7;
	public static final int MSG_QUIT = 8;

	/**
	 * Turns the verify server's content map into the bundle for onLoginResult. It must return a
	 * bundle, because loginVerify reads userId from it at once.
	 */
	public interface IChannelLoginData {
		Bundle onLoginVerify(Map<String, String> content);
	}

	/**
	 * Turns the order server's content map into the bundle for doChannelPay. generateOrder adds
	 * pritatixNo to that bundle, so it must not be null.
	 */
	public interface IChannelPayData {
		Bundle onGenerateOrder(Map<String, String> content);
	}

	protected Activity mActivity;
	protected String mChannelId;
	/**
	 * Read by the handler and by every reply. While it is null, all results are discarded.
	 */
	protected IPritaTixCallback mIPritaTixCallback;
	/** The order of the payment under way; its id goes with the pay result. */
	protected String mOrderNo;

	/**
	 * Bound to the main looper, so a subclass may post from any thread and the callback still runs
	 * on the main thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mIPritaTixCallback == null) {
				return;
			}
			// getData creates an empty bundle when none was set, so the reads below give null for
			// missing keys instead of failing.
			Bundle data = msg.getData();
			switch (msg.what) {
			case MSG_PAY_SUCCESS:
				// The order id comes from mOrderNo, not from the message data.
				Bundle order = new Bundle();
				order.putString("pritatixNo", mOrderNo);
				mIPritaTixCallback.onPayResult(IPritaTixCallback.CODE_SUCCESS, "", order);
				break;
			case MSG_PAY_FAIL:
				mIPritaTixCallback.onPayResult(IPritaTixCallback.CODE_FAIL, data.getString("resultMsg"), null);
				break;
			case MSG_LOGOUT:
				// Only status "2" is a failure. Any other value, or no status, reports a
				// successful logout.
				if ("2".equals(data.getString("status"))) {
					mIPritaTixCallback.onLogoutResult(IPritaTixCallback.CODE_FAIL, data.getString("memo"));
				} else {
					mIPritaTixCallback.onLogoutResult(IPritaTixCallback.CODE_SUCCESS, "");
				}
				break;
			case MSG_QUIT:
				mIPritaTixCallback.onQuitResult(IPritaTixCallback.CODE_SUCCESS);
				break;
			default:
				break;
			}
		}
	};

	public ChannelSdkBase(Activity activity, String channelId) {
		this.mActivity = activity;
		this.mChannelId = channelId;
		SdkConfigUtil.init(activity);
	}

	public abstract void init();

	public abstract void doSdkLogin(IPritaTixCallback callback);

	public abstract void doSdkLogout(IPritaTixCallback callback);

	/** param: JSON with amount (in fen), zoneId, userName, roleId, roleName. */
	public abstract void doSdkPay(String param, IPritaTixCallback callback);

	/** Pays the order that generateOrder created; the bundle holds the order id as pritatixNo. */
	public abstract void doChannelPay(Bundle param);

	public abstract void doSdkQuit(IPritaTixCallback callback);

	public void doSdkAccountCenter() {
		BaseUtil.logDebugMsg(ConstantUtil.TAG, "doSdkAccountCenter " + mChannelId);
	}

	public abstract void loginReport(String jsonRole);

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	protected Map<String, Object> getVerifyParams() {
		// Returns a new mutable map on each call, holding only channelId and cpId.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("channelId", mChannelId);
		params.put("cpId", SdkConfigUtil.getSdkConfig().getCpId());
		return params;
	}

	protected String loginFormat(Map<String, Object> params) {
		return formBody(params);
	}

	/** Checks the channel's login with the Pritatix server; a good answer goes to the callback with the verified userId. */
	protected void loginVerify(final String body, final IChannelLoginData loginData) {
		// The reply arrives on the main thread. A failed request becomes a CODE_FAIL login
		// carrying the server's msg or "network error".
		request("/login/verify", body, new Reply() {
			@Override
			public void onReply(Map<String, String> content) {
				Bundle bundle = loginData.onLoginVerify(content);
				BaseUtil.logDebugMsg(ConstantUtil.TAG, "login verified, userId " + bundle.getString("userId"));
				if (mIPritaTixCallback != null) {
					mIPritaTixCallback.onLoginResult(IPritaTixCallback.CODE_SUCCESS, "", bundle);
				}
			}

			@Override
			public void onError(String msg) {
				loginFailNotify(IPritaTixCallback.CODE_FAIL, msg);
			}
		});
	}

	/** code: -1 failed, -2 cancelled. */
	protected void loginFailNotify(int code, String msg) {
		BaseUtil.logDebugMsg(ConstantUtil.TAG, "login failed " + code + " " + msg);
		if (mIPritaTixCallback != null) {
			mIPritaTixCallback.onLoginResult(code, msg, null);
		}
	}

	protected Map<String, Object> getPayParams(String json) {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// If the JSON does not parse, nothing is copied and only channelId and cpId go out.
			JSONObject o = new JSONObject(json);
			for (Iterator<String> keys = o.keys(); keys.hasNext();) {
				String key = keys.next();
				params.put(key, o.get(key));
			}
		} catch (Exception e) {
			BaseUtil.logErrorMsg(ConstantUtil.TAG, "bad pay params " + json, e);
		}
		// Added after the copy, so the config's channelId and cpId replace same-named keys from
		// the game's JSON.
		params.put("channelId", mChannelId);
		params.put("cpId", SdkConfigUtil.getSdkConfig().getCpId());
		return params;
	}

	protected String payFormat(Map<String, Object> params) {
		return formBody(params);
	}

	/** Creates the order on the Pritatix server, then pays it through the channel (doChannelPay). */
	protected void generateOrder(final String body, final IChannelPayData payData) {
		// Cleared first, so a pay success posted before this order's reply reports null rather
		// than the previous order's id.
		mOrderNo = null;
		request("/order/create", body, new Reply() {
			@Override
			public void onReply(Map<String, String> content) {
				Bundle bundle = payData.onGenerateOrder(content);
				// Taken from the server's content, so it replaces any pritatixNo the subclass put
				// in the bundle.
				mOrderNo = content.get("pritatixNo");
				bundle.putString("pritatixNo", mOrderNo);
				doChannelPay(bundle);
			}

			@Override
			public void onError(String msg) {
				// A failed order creation is reported as a pay failure, and doChannelPay is never
				// called.
				if (mIPritaTixCallback != null) {
					mIPritaTixCallback.onPayResult(IPritaTixCallback.CODE_FAIL, msg, null);
				}
			}
		});
	}

	/**
	 * Exactly one of the two methods is called per request, always on the main thread.
	 */
	private interface Reply {
		void onReply(Map<String, String> content);

		void onError(String msg);
	}

	/** POSTs the form to the server off the main thread; the answer {code, msg, content} comes back on the main thread. */
	private void request(final String path, final String body, final Reply reply) {
		// The base URL is read when the request starts, from the pritatix.server system property
		// or else the config.
		final String url = SdkConfigUtil.getSdkConfig().getServerUrl() + path;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error;
				Map<String, String> content = null;
				try {
					JSONObject answer = new JSONObject(post(url, body));
					// Only code 0 is a success. A missing code counts as -1, and a failure without
					// msg reports "error".
					error = answer.optInt("code", -1) == 0 ? null : answer.optString("msg", "error");
					if (error == null) {
						content = new HashMap<String, String>();
						JSONObject c = answer.optJSONObject("content");
						// Values are copied with optString, so numbers become text: content
						// {"userId":123} gives "123". A missing content object gives an empty map.
						for (Iterator<String> keys = c == null ? null : c.keys(); keys != null && keys.hasNext();) {
							String key = keys.next();
							content.put(key, c.optString(key));
						}
					}
				} catch (Exception e) {
					BaseUtil.logErrorMsg(ConstantUtil.TAG, "request " + url, e);
					// Any exception, an unreadable answer body included, is reported as "network
					// error".
					error = "network error";
				}
				final String err = error;
				final Map<String, String> result = content;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (err == null) {
							reply.onReply(result);
						} else {
							reply.onError(err);
						}
					}
				});
			}
		}).start();
	}

	private static String post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Status 400 and above reads the error stream, so a JSON error body from the server still
		// reaches the code and msg check in request.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// in is null when there is no error stream, which gives an empty body. The loop stops when
		// read returns -1.
		for (int n; in != null && (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		conn.disconnect();
		return buf.toString("UTF-8");
	}

	/**
	 * Keys and values are URL-encoded as UTF-8. Values pass through String.valueOf, so null
	 * becomes "null". Pair order follows the HashMap's iteration.
	 */
	private static String formBody(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
