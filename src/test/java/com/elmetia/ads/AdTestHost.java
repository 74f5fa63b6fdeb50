/*
 * Builds the shared setup for the ad, tagging and analytics tests. It starts the server
 * replacement and makes a Robolectric activity the SDK's current context on a simulated wifi
 * network. Then it registers the ad observers, fetches the base info over HTTP and hands it to
 * SdkConfig. The constructor returns only once the mediation network reports an ad ready, so tests
 * can use positions at once; stop() ends the server.
 */
package com.elmetia.ads;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmetia.common.InterstitialAds;
import com.elmetia.context.SdkCore;
import com.elmetia.model.SdkConfig;
import com.elmetia.server.CommunityServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * What the SDK's start does for the ad, tagging and analytics services, for their rule tests: an
 * activity as the current context, the ad positions observed, and the base info of the community
 * server replacement taken in as SdkConfig takes it.
 */
public class AdTestHost {
	public final CommunityServer server;
	public final Activity activity;

	public AdTestHost() throws Exception {
		server = CommunityServer.start();
		activity = Robolectric.setupActivity(Activity.class);
		// a phone on wifi (the uploads name the network type)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		// Set by reflection so the network info reports a type name for the uploads.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		Shadows.shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		SdkCore.currentContext = activity;
		InterstitialAds.registerObservers(activity);
		SdkConfig.applyBaseInfo(get(server.baseUrl() + "2/game/general/baseinfo?game_key=ads-test"), 1);
		// Runs main-thread work posted while the base info was applied, before waiting on the ad
		// network.
		ShadowLooper.idleMainLooper();
		waitFor(() -> PromotionManager.isAdReady("ElmeTiaMediation"));
	}

	public void stop() {
		server.stop();
	}

	public static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read reports end of stream. Bytes are decoded only at the end, so a UTF-8
		// character split across two reads stays whole.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	public static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}
}
