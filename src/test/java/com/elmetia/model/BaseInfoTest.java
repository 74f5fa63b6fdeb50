/*
 * Runs base info answers through SdkConfig and checks what they switch: the enabled flag, the game
 * id, the feature bits, the FeatureFlags ready flag and the SDK's ready state. It then stores the
 * settings, applies a disabling answer and reloads the stored ones, and finally feeds an
 * unparsable answer. An observer on notification key 3003 records each posted firstInt, so the
 * list shows how many notifications the config posts and with what values. SdkConfig state is
 * static, so the three phases build on one another in order.
 */
package com.elmetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elmetia.context.FeatureFlags;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The game's settings from the base info: what availability, the pollers and the online flags rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseInfoTest {

	@Test
	public void baseInfoSwitchesTheServiceAndIsKeptForTheNextRun() throws Exception {
		final List<Integer> posted = new ArrayList<Integer>();
		NotificationCenter.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				posted.add(((Notification) arg).firstInt);
			}
		}, 3003);
		Context context = RuntimeEnvironment.getApplication();
		// features is 1 << 6, which is 64 with only bit 6 set, so feature 6 reads as on and
		// feature 5 as off.
		JSONObject base = new JSONObject().put("code", 0).put("game_id", 7).put("enabled", true)
				.put("online_count", 1).put("server_address", "http://127.0.0.1:1/").put("features", 1 << 6);

		SdkConfig.applyBaseInfo(base.toString(), 1);
		// Runs what the apply left on the main looper before the state and the posted list are
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(SdkConfig.isEnabled());
		assertEquals(7, SdkConfig.gameId);
		assertTrue(SdkConfig.isFeatureEnabled(6));
		assertFalse(SdkConfig.isFeatureEnabled(5));
		assertTrue(FeatureFlags.ready);
		// ready to show only once the start steps have all run
		assertFalse(SdkConfig.isReady());
		// Set by hand here; with the answer enabled, this flag is what ready still waits for.
		SdkConfig.initialized = true;
		assertTrue(SdkConfig.isReady());
		assertEquals(List.of(1), posted);

		// kept: the next run starts from the stored settings
		SdkConfig.saveConfig(context);
		SdkConfig.applyBaseInfo(base.put("enabled", false).toString(), 1);
		// The disabling answer drops ready although initialized is still true.
		assertFalse(SdkConfig.isReady());
		SdkConfig.loadConfig(context);
		ShadowLooper.idleMainLooper();
		assertTrue(SdkConfig.isEnabled());
		// The reload restores the saved enabled answer; by now two more values have arrived, 1 and
		// then 0, in the order this assertion fixes.
		assertEquals(List.of(1, 1, 0), posted);

		// a broken answer changes nothing and tells nobody
		SdkConfig.applyBaseInfo("not json", 1);
		ShadowLooper.idleMainLooper();
		assertTrue(SdkConfig.isEnabled());
		assertEquals(3, posted.size());
	}
}
