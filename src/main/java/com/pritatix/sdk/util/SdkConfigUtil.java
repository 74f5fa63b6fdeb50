/*
 * Loads the properties asset once into a static SdkConfig that every getter reads.
 * ChannelSdkBase's constructor calls init, so a channel always finds the config loaded.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.pritatix.sdk.channel.ConstantUtil;

import java.io.InputStream;
import java.util.Properties;

/**
 * The channel settings that ship with the game in the asset pritatix_sdk.properties. The system
 * property "pritatix.server" (a test's) takes the place of its serverUrl.
 */
public class SdkConfigUtil {

	public static final String CONFIG_ASSET = "pritatix_sdk.properties";

	private static SdkConfig sConfig;

	public static void init(Context context) {
		// Later calls keep the config from the first context, even if another context is passed.
		if (sConfig != null) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
			p.load(new java.io.InputStreamReader(in, "UTF-8"));
		} catch (Exception e) {
			// A missing or unreadable asset is only logged. The empty Properties then make every
			// getter return "".
			BaseUtil.logErrorMsg(ConstantUtil.TAG, "no " + CONFIG_ASSET, e);
		}
		sConfig = new SdkConfig(p);
	}

	public static SdkConfig getSdkConfig() {
		// Null until init has run.
		return sConfig;
	}

	public static class SdkConfig {
		private final Properties p;

		SdkConfig(Properties p) {
			this.p = p;
		}

		public String getCpId() {
			return p.getProperty("cpId", "");
		}

		public String getAppId() {
			return p.getProperty("appId", "");
		}

		public String getServerSeqNum() {
			return p.getProperty("serverSeqNum", "");
		}

		public String getAppKey() {
			return p.getProperty("appKey", "");
		}

		public String getProductName() {
			return p.getProperty("productName", "");
		}

		public String getServerUrl() {
			// Read on every call, so setting the system property later still takes effect.
			return System.getProperty("pritatix.server", p.getProperty("serverUrl", ""));
		}
	}
}
