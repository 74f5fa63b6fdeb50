/*
 * Both directions derive the AES key the same way, so text encrypted here decrypts only with the
 * same key string and the same base64 flag; any failure is logged and returns null.
 */
package com.elmetia.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES (ECB, PKCS5) over a key string; base64 text when the flag is set, else ISO-8859-1 text. */
public class AesCipher {
	static SecretKeySpec keyOf(String key) throws Exception {
		// The MD5 digest is always 16 bytes, giving an AES-128 key for any key string.
		byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(k, "AES");
	}

	public static String encrypt(String content, String key, boolean base64) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, keyOf(key));
			byte[] out = c.doFinal(content.getBytes("UTF-8"));
			// ISO-8859-1 maps each byte to one char and back, so the raw text survives decrypt's
			// getBytes.
			return base64 ? Base64.encodeToString(out, Base64.NO_WRAP) : new String(out, "ISO-8859-1");
		} catch (Exception e) {
			Logger.error("AesCipher", "", e);
			return null;
		}
	}

	public static String decrypt(String content, String key, boolean base64) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, keyOf(key));
			byte[] in = base64 ? Base64.decode(content.trim(), Base64.NO_WRAP) : content.getBytes("ISO-8859-1");
			return new String(c.doFinal(in), "UTF-8");
		} catch (Exception e) {
			Logger.error("AesCipher", "", e);
			return null;
		}
	}
}
