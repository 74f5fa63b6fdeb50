/*
 * Sends a byte range or an UploadData to a URL through a ClientConfig built once in the
 * constructor. Each upload call adds a Host header for the URL's host after the caller's headers
 * and lets the interceptor rewrite the URL. It then creates an UploadHandler on the final URL. The
 * caller's CompleteHandler is wrapped so that every result also reaches the global
 * CompletionListener, which defaults to a no-op.
 */
package com.elmetia.qiniu.android.upload;

import com.elmetia.qiniu.android.http.ClientConfig;
import com.elmetia.qiniu.android.http.Header;
import com.elmetia.qiniu.android.http.HeaderField;
import com.elmetia.qiniu.android.http.StreamBody;
import com.elmetia.qiniu.android.dns.DnsResolver;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Uploader
 * 
 * 可通过拦截器动态改写请求url
 */
public final class Uploader {

	public ClientConfig options;

	public CompletionListener listener;

	public UploadInterceptor interceptor;

	public Uploader(UploadConfig conf) {
		this(conf, null);
	}

	public Uploader(UploadConfig conf, CompletionListener completionListener) {
		// Defaults: a 10 s connect timeout and a 30 s response timeout, no interceptor and no DNS
		// resolver.
		this(conf, completionListener, 10, 30, null, null);
	}

	public Uploader(UploadConfig conf, CompletionListener completionListener, int connTimeout, int recvTimeout,
			UploadInterceptor uploadInterceptor, DnsResolver dnsResolver) {
		this.options = new ClientConfig();
		this.options.dnsResolver = dnsResolver;
		// Timeouts arrive in seconds and are stored in milliseconds, e.g. 10 becomes 10000.
		this.options.setConnectTimeout(connTimeout * 1000);
		this.options.setResponseTimeout(recvTimeout * 1000);
		this.options.setUserAgent(UserAgent.get().toString());
		if (conf != null) {
			this.options.applyConfig(conf);
		}
		this.listener = completionListener;
		// A no-op listener replaces null so that wrapCompletion can call it without checks.
		if (listener == null) {
			this.listener = new CompletionListener() {

				@Override
				public void onSuccess(UploadResult result) {
				}

				@Override
				public void onFailure(UploadResult result) {
				}
			};
		}
		this.interceptor = uploadInterceptor;
	}

	public Uploader() {
		this(null);
	}

	/**
	 * ByteArrayBody checks the range first, so a bad start or length throws
	 * IndexOutOfBoundsException on the caller's thread before anything is sent.
	 */
	public void uploadBytes(URI url, byte[] data, int start, int length, HeaderField[] headers, ProgressCallback2 progressCallback, CompleteHandler completeHandler, Cancellable cancellable) {
		ByteArrayBody body = new ByteArrayBody(data, start, length, progressCallback, cancellable);
		this.uploadBody(url, body, headers, progressCallback, completeHandler, cancellable);
	}

	public void uploadBody(URI url, StreamBody streamBody, HeaderField[] headers, ProgressCallback2 progressCallback, CompleteHandler completeHandler, Cancellable cancellable) {

		completeHandler = wrapCompletion(completeHandler);
		String urlString = url.toString();
		// The Host value is taken before the interceptor runs, so the header keeps the original
		// host even when the request goes to a rewritten URL.
		Header host = new Header("Host", url.getHost());
		HeaderField[] finalHeaders = null;
		if (headers == null) {
			finalHeaders = new HeaderField[] { host };
		} else {
			// The Host header goes last; the caller's array is copied, not changed.
			finalHeaders = new HeaderField[headers.length + 1];
			System.arraycopy(headers, 0, finalHeaders, 0, headers.length);
			finalHeaders[headers.length] = host;
		}
		if (this.interceptor != null) {
			try {
				// A rewrite that is not valid URI syntax is ignored and the original URL is kept.
				url = new URI(this.interceptor.intercept(urlString));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		// The handler gets the final URL, so results report the rewritten host, port and path.
		UploadHandler handler = new UploadHandler(url, completeHandler, progressCallback);
		this.options.upload(null, url.toString(), finalHeaders, streamBody, null, handler, cancellable);
	}

	public void uploadFile(URI url, UploadData callInfo, HeaderField[] headers, ProgressCallback2 progressCallback, CompleteHandler completeHandler, Cancellable cancellable) {

		// Same steps as uploadBody, except that the UploadData itself is passed to
		// ClientConfig.upload as the body.
		completeHandler = wrapCompletion(completeHandler);

		String urlString = url.toString();
		Header host = new Header("Host", url.getHost());
		HeaderField[] finalHeaders = null;
		if (headers == null) {
			finalHeaders = new HeaderField[] { host };
		} else {
			finalHeaders = new HeaderField[headers.length + 1];
			System.arraycopy(headers, 0, finalHeaders, 0, headers.length);
			finalHeaders[headers.length] = host;
		}
		if (this.interceptor != null) {
			try {
				url = new URI(this.interceptor.intercept(urlString));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		UploadHandler handler = new UploadHandler(url, completeHandler, progressCallback);
		this.options.upload(null, url.toString(), finalHeaders, callInfo, null, handler, cancellable);
	}

	public void uploadFileSimple(URI url, UploadData uploadData, ProgressCallback2 progressCallback, CompleteHandler completeHandler, Cancellable cancellable) {
		this.uploadFile(url, uploadData, null, progressCallback, completeHandler, cancellable);
	}

	/**
	 * The caller's handler runs before the listener, so an exception thrown by it means the
	 * listener is not called; isError chooses between onFailure and onSuccess.
	 */
	public CompleteHandler wrapCompletion(final CompleteHandler completeHandler) {
		return new CompleteHandler() {

			@Override
			public void onComplete(UploadResult result, JSONObject rep) {

				completeHandler.onComplete(result, rep);

				if (result.isError()) {
					listener.onFailure(result);
				} else {
					listener.onSuccess(result);
				}
			}
		};
	}
}
