/*
 * Receives the callbacks of one upload request and turns its outcome into an UploadResult for the
 * CompleteHandler. onStart stamps the start time, onProgress adds to bytesSent and forwards
 * progress, and onResult routes to handleSuccess or handleFailure. Both handlers read the headers,
 * look up the server address and call buildResult with the seconds elapsed since onStart. Host,
 * port and path come from the URI given to the constructor, which Uploader sets to the URI
 * actually requested. Uploader makes a new instance for each call, and bytesSent is never reset.
 */
package com.elmetia.qiniu.android.upload;

import android.text.TextUtils;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.cache.Response;
import com.elmetia.qiniu.android.http.Header;
import com.elmetia.qiniu.android.http.HeaderField;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHandler extends RequestListenerAdapter {

	public String remoteIp = null;

	public String host;

	/**
	 * -1 when the URI has no explicit port, as URI.getPort returns.
	 */
	public int port = -1;

	public String path = null;

	/**
	 * Set by onStart in milliseconds; the handlers divide the elapsed time by 1000, so 1500 ms
	 * becomes a duration of 1.5.
	 */
	public long startTime;

	/**
	 * Running sum of the offset values reported to onProgress.
	 */
	public volatile long bytesSent = 0;

	public CompleteHandler completeHandler;

	public ProgressCallback2 progressCallback;

	public UploadHandler(URI url, CompleteHandler completeHandler, ProgressCallback2 progress) {
		this.host = url.getHost();
		this.port = url.getPort();
		this.path = url.getPath();
		this.completeHandler = completeHandler;
		this.progressCallback = progress;
	}

	/**
	 * @param path
	 *            请求路径
	 * @param ip
	 *            服务器ip
	 * @param port
	 *            port for host
	 */
	public static UploadResult buildResult(int responseCode, HeaderField[] resp, byte[] respBody, String host, String path, String ip, final int port, double duration, long bytesSent, Throwable error) {
		// A CancelException overrides everything else, including the status code.
		if (error != null && error instanceof Cancellable.CancelException) {
			return UploadResult.cancelled();
		}

		String reqId = null;
		String xlog = null;
		String xvia = null;
		// Header names are matched case-sensitively; X-Via, X-Px and Fw-Via all fill xvia, so the
		// last of them in header order wins.
		if (resp != null) {
			for (HeaderField kv : resp) {
				if ("X-Reqid".equals(kv.getName())) {
					reqId = kv.getValue();
				} else if ("X-Log".equals(kv.getName())) {
					xlog = kv.getValue();
				} else if ("X-Via".equals(kv.getName())) {
					xvia = kv.getValue();
				} else if ("X-Px".equals(kv.getName())) {
					xvia = kv.getValue();
				} else if ("Fw-Via".equals(kv.getName())) {
					xvia = kv.getValue();
				}
			}
		}

		int statusCode = responseCode;
		String message = null;
		// For a non-200 code a body takes precedence over error. The raw body text becomes the
		// message, replaced by the JSON error field when the body parses as an object. Example: a
		// body with error set to bad token gives the message bad token, while a plain text body
		// stays as it is. error's message is used only when there is no body.
		if (statusCode != 200) {
			if (respBody != null) {
				try {
					String errorMsg = new String(respBody, "utf-8");
					message = errorMsg;
					JSONObject errorJson = new JSONObject(errorMsg);
					message = errorJson.optString("error", errorMsg);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (error != null) {
				message = error.getMessage();
				if (message == null) {
					message = error.toString();
				}
			}
		} else {
			// A 200 response without an X-Reqid header still gets a fixed message saying the
			// remote is not the expected server.
			if (reqId == null) {
				message = "remote is not qiniu server!";
			}
		}

		// Status 0 with an error marks a failure before any response. The code becomes -1, or a
		// specific negative code chosen in order: the two message checks need the text at index 0
		// and run before the type checks.
		if (statusCode == 0 && error != null) {

			statusCode = -1;
			String errorMessage = error.getMessage();

			if (error instanceof IOException) {
				if (errorMessage != null && errorMessage.indexOf("UnknownHostException") == 0) {
					statusCode = -1003;
				} else if (errorMessage != null && errorMessage.indexOf("Broken pipe") == 0) {
					statusCode = -1005;
				} else if (error instanceof SocketTimeoutException) {
					statusCode = -1001;
				} else if (error instanceof SocketException) {
					statusCode = -1004;
				}
			}
		}

		UploadResult rr = new UploadResult(statusCode, reqId, xlog, xvia, host, path, ip, port, duration, bytesSent, message);
		return rr;
	}

	/**
	 * Keeps one HeaderField per name with only its first value, skipping empty names and names
	 * with no values. Returns null instead of an empty array when nothing is kept, which
	 * buildResult accepts.
	 */
	public static HeaderField[] parseHeaders(Response httpResp) {
		HeaderField[] resp = null;
		if (httpResp != null && httpResp.headers != null) {

			Iterator<String> iter = httpResp.headers.keySet().iterator();
			ArrayList<HeaderField> tmp = new ArrayList<HeaderField>();
			while (iter.hasNext()) {

				String key = iter.next();
				if (TextUtils.isEmpty(key)) {
					continue;
				}
				List<String> values = httpResp.headers.get(key);
				if (values == null || values.isEmpty()) {
					continue;
				}
				HeaderField header = new Header(key, values.get(0));
				tmp.add(header);
			}
			if (!tmp.isEmpty()) {
				resp = new HeaderField[tmp.size()];
				tmp.toArray(resp);
			}
		}
		return resp;
	}

	/**
	 * Looks up the request URL's host again on the calling thread to record an address; a bad URL
	 * or a failed lookup leaves remoteIp as it was, null at first.
	 */
	public void resolveRemoteIp(Request request) {
		if (request != null) {
			try {
				URL url = new URL(request.url);
				this.remoteIp = InetAddress.getByName(url.getHost()).getHostAddress();
			} catch (MalformedURLException e) {
				// ignore
			} catch (UnknownHostException e) {
				// ignore
			}
		}
	}

	/**
	 * data must be an Object[] with the parsed JSON body at index 0 and the Response at index 1;
	 * the JSON goes unchanged to the complete handler.
	 */
	public void handleSuccess(Request request, Object data) {

		Object[] result = (Object[]) data;
		Response httpResp = (Response) result[1];
		byte[] body = httpResp != null ? httpResp.data : null;
		double duration = (System.currentTimeMillis() - startTime) / 1000.0;
		int statusCode = httpResp.code;
		HeaderField[] resp = parseHeaders(httpResp);

		// 成功回调
		resolveRemoteIp(request);

		UploadResult rr = buildResult(statusCode, resp, body, this.host, this.path, this.remoteIp, this.port, duration, bytesSent, null);
		completeHandler.onComplete(rr, (JSONObject) result[0]);
	}

	/**
	 * Index 0, if present, is a JSON object with code and error, and index 1, if present, is a
	 * Response. A Response overrides the JSON code, but a JSON error message takes precedence over
	 * the Response's exception. With neither, the code stays 0 and error stays null. The complete
	 * handler always gets null JSON here.
	 */
	public void handleFailure(Request request, Object data) {

		Object[] result = (Object[]) data;
		double duration = (System.currentTimeMillis() - startTime) / 1000.0;
		int statusCode = 0;
		Throwable error = null;

		String message = "";
		if (result.length > 0 && result[0] != null) {
			statusCode = ((JSONObject) result[0]).optInt("code");
			message = ((JSONObject) result[0]).optString("error");
		}
		if (message.length() > 0) {
			error = new Throwable(message);
		}
		HeaderField[] resp = null;
		byte[] body = null;

		if (result.length > 1 && result[1] != null) {
			Response httpResp = (Response) result[1];
			if (httpResp != null) {
				body = httpResp.data;
				statusCode = httpResp.code;
				if (error == null) {
					error = httpResp.exception;
				}

			}
			resp = parseHeaders(httpResp);
		}

		// 失败回调
		resolveRemoteIp(request);

		UploadResult rr = buildResult(statusCode, resp, body, this.host, this.path, this.remoteIp, this.port, duration, bytesSent, error);
		completeHandler.onComplete(rr, null);
	}

	@Override
	public void onStart(Request request) {
		startTime = System.currentTimeMillis();
	}

	/**
	 * On failure the exception argument, not data, carries the Object[] that handleFailure reads.
	 */
	@Override
	public void onResult(Request request, boolean completed, Object data, Object exception) {
		if (completed) {
			handleSuccess(request, data);
		} else {
			handleFailure(request, exception);
		}
	}

	/**
	 * offset is taken as this step's byte count: it is added to bytesSent and passed as sent, with
	 * totalSize as total.
	 */
	@Override
	public void onProgress(Request request, int totalSize, int offset, int currentSent, int currentTotal) {
		bytesSent += offset;
		if (progressCallback != null) {
			progressCallback.onProgress(offset, totalSize);
		}
	}
}
