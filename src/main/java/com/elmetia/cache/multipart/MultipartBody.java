/*
 * Builds a multipart/form-data request body in two passes over the same parts. The measure calls
 * add up the exact UTF-8 byte count that the write calls will later produce. For that to hold,
 * each measureX call must be matched by its writeX call, in the same order and with the same
 * arguments, and measureFinish must be matched by finish. The boundary is fixed at construction
 * and used by every part head and by the tail.
 */
package com.elmetia.cache.multipart;

import com.elmetia.cache.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A request body in two passes: the measure calls add up the byte length first (the connection
 * needs it before it opens), then the write calls stream the same parts to the output set by writeTo.
 */
public class MultipartBody {
	static final String CRLF = "\r\n";
	final String boundary;
	final Request request;
	/**
	 * Running byte total from the measure calls and addLength; it is never reset, so one instance
	 * measures one body.
	 */
	int length;
	/**
	 * Null until writeTo sets it; every write call and finish use it, so writeTo must come first.
	 */
	OutputStream out;

	public MultipartBody(String boundary, Request request) {
		this.boundary = boundary;
		this.request = request;
	}

	public static String generateBoundary() {
		// Gives "----ElmeTia" followed by the 32 hex digits of a random UUID with its dashes
		// removed.
		return "----ElmeTia" + UUID.randomUUID().toString().replace("-", "");
	}

	public static String contentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * UTF-8 makes every count a byte count, not a character count: "ü" adds 2.
	 */
	static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	String fieldHead(String name) {
		return "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF;
	}

	String fileHead(String name, String type, String fileName) {
		return "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"" + CRLF + "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF;
	}

	String tail() {
		return "--" + boundary + "--" + CRLF;
	}

	public void addLength(int n) {
		length += n;
	}

	public int getLength() {
		return length;
	}

	public void measureRaw(String s) {
		addLength(bytes(s).length);
	}

	public void measureField(String name, String value) {
		// The 2 is the CRLF that writeField puts after the value.
		addLength(bytes(fieldHead(name)).length + bytes(value).length + 2);
	}

	public void measureFile(String name, String type, String fileName, byte[] data) {
		addLength(bytes(fileHead(name, type, fileName)).length + data.length + 2);
	}

	/** A missing file adds nothing: writeFile writes no part for it. */
	public void measureFile(String name, String type, File file) {
		// The file's size is read here and its bytes are streamed later, so the file must not
		// change between the two passes; the size is cast to int.
		if (file.exists()) addLength(bytes(fileHead(name, type, file.getName())).length + (int) file.length() + 2);
	}

	public void measureFinish() {
		addLength(bytes(tail()).length);
	}

	public void writeTo(OutputStream out) {
		this.out = out;
	}

	public void writeRaw(byte[] data) throws IOException {
		out.write(data);
	}

	public void writeRaw(String s) throws IOException {
		out.write(bytes(s));
	}

	public void writeField(String name, String value) throws IOException {
		writeRaw(fieldHead(name));
		writeRaw(value);
		writeRaw(CRLF);
	}

	public void writeFile(String name, String type, String fileName, byte[] data) throws IOException {
		writeRaw(fileHead(name, type, fileName));
		writeRaw(data);
		writeRaw(CRLF);
	}

	public void writeFile(String name, String type, File file) throws IOException {
		if (!file.exists()) throw new FileNotFoundException(file.getPath());
		writeRaw(fileHead(name, type, file.getName()));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		} finally {
			in.close();
		}
		writeRaw(CRLF);
	}

	public void finish() throws IOException {
		// Closing out here means no part can be written after finish.
		writeRaw(tail());
		out.flush();
		out.close();
	}
}
