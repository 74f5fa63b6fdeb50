package com.elmetia.qiniu.android.b;

import org.json.JSONObject;

/**
 * How one upload request went: the HTTP status (or a negative code of its own: -1 network error,
 * -2 cancelled, -4 bad argument), the server's request id and host, the error text, and what the
 * caller adds after: n the file's size, o the seconds it took, p the network type.
 */
public class j {
	public static final int NETWORK_ERROR = -1;
	public static final int CANCELLED = -2;
	public static final int INVALID_ARGUMENT = -4;

	public final int statusCode;
	public final String reqId;
	public final String host;
	public final String error;
	public final long sent;

	public long n;
	public double o;
	public String p;

	public j(int statusCode, String reqId, String host, String error, long sent) {
		this.statusCode = statusCode;
		this.reqId = reqId;
		this.host = host;
		this.error = error;
		this.sent = sent;
	}

	/** The upload is stored: status 200 and no error. */
	public boolean d() {
		return statusCode == 200 && error == null;
	}

	public boolean isCancelled() {
		return statusCode == CANCELLED;
	}

	/** All of it as a JSON text. */
	public String j() {
		try {
			return new JSONObject().put("status", statusCode).put("reqId", reqId).put("host", host)
					.put("error", error).put("sent", sent).put("size", n).put("duration", o).put("network", p)
					.toString();
		} catch (Exception e) {
			return String.valueOf(statusCode);
		}
	}

	@Override
	public String toString() {
		return j();
	}
}
