/*
 * Signs and checks data with SHA256withRSA, decoding the Base64 key again on every call.
 */
package com.zenrezo.game.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * SHA256withRSA signing and checking for the Huawei log-in sign, with Base64 keys (PKCS#8 private,
 * X.509 public) and a Base64 signature.
 */
public class HuaweiRSAUtil {

	public static String sha256WithRsa(byte[] data, String privateKey) throws Exception {
		// The key must be Base64 PKCS#8. Base64.DEFAULT decoding tolerates line breaks, and a
		// malformed key throws to the caller.
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(data);
		// NO_WRAP keeps the signature on a single line with no line breaks.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(key);
		signature.update(data);
		// Returns false on a mismatch. A signature that is not valid Base64 makes decode throw
		// instead.
		return signature.verify(Base64.decode(sign, Base64.DEFAULT));
	}
}
