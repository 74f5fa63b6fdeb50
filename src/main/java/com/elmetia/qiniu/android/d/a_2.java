package com.elmetia.qiniu.android.d;

import com.elmetia.qiniu.android.region.b;

/** The settings of an upload manager, made with its builder {@link a}. */
public class a_2 {
	public final int chunkSize;
	public final int putThreshold;
	public final int connectTimeout;
	public final int responseTimeout;
	public final com.elmetia.qiniu.android.d.a.a recorder;
	public final c keyGenerator;
	public final b zone;

	a_2(a builder) {
		chunkSize = builder.chunkSize;
		putThreshold = builder.putThreshold;
		connectTimeout = builder.connectTimeout;
		responseTimeout = builder.responseTimeout;
		recorder = builder.recorder;
		keyGenerator = builder.keyGenerator;
		zone = builder.zone == null ? b.a : builder.zone;
	}

	public static class a {
		int chunkSize = 256 * 1024;
		int putThreshold = 512 * 1024;
		int connectTimeout = 10;
		int responseTimeout = 60;
		com.elmetia.qiniu.android.d.a.a recorder;
		c keyGenerator;
		b zone;

		/** Bytes per chunk. */
		public a a(int size) {
			chunkSize = size;
			return this;
		}

		/** Files up to this many bytes go in one request. */
		public a b(int size) {
			putThreshold = size;
			return this;
		}

		/** Seconds to connect. */
		public a c(int seconds) {
			connectTimeout = seconds;
			return this;
		}

		/** Seconds to wait for the answer. */
		public a d(int seconds) {
			responseTimeout = seconds;
			return this;
		}

		public a a(com.elmetia.qiniu.android.d.a.a recorder) {
			this.recorder = recorder;
			return this;
		}

		public a a(com.elmetia.qiniu.android.d.a.a recorder, c keyGenerator) {
			this.recorder = recorder;
			this.keyGenerator = keyGenerator;
			return this;
		}

		public a a(b zone) {
			this.zone = zone;
			return this;
		}

		public a_2 a() {
			return new a_2(this);
		}
	}
}
