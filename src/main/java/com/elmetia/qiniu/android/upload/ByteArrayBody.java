/*
 * Request body over a slice of a byte array. The constructor checks the slice bounds and
 * contentLength reports the slice's length. openStream returns a new stream over just that slice
 * on each call.
 */
package com.elmetia.qiniu.android.upload;

import com.elmetia.qiniu.android.http.RequestBody;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ByteArrayBody extends RequestBody implements Cloneable {

	public final byte[] data;

	public final int offset;

	public final int length;

	public final ProgressCallback2 progressCallback;

	public final Cancellable cancellable;

	public ByteArrayBody(byte[] bytes, int offset, int len, ProgressCallback2 callback, Cancellable isCancelled) {
		// offset + len < 0 catches int overflow. Example: a 10-byte array accepts offset 4 with
		// len 6 but rejects len 7.
		if (offset < 0 || offset > bytes.length || len < 0 || offset + len < 0 || offset + len > bytes.length) {
			throw new IndexOutOfBoundsException("off: " + offset + " len: " + len + " b.length: " + bytes.length);
		}
		this.data = bytes;
		this.offset = offset;
		this.length = len;
		this.progressCallback = callback;
		this.cancellable = isCancelled;
	}

	@Override
	public long contentLength() {
		return length;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(data, offset, length);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
