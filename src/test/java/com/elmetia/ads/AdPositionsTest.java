/*
 * Exercises PromotionManager positions against the ad service replacement that AdTestHost sets up.
 * It loads a unit through a position and counts its tracking hits, places and fills slots in a
 * long list by the backoff strategy, and checks that a frequency strategy keeps its count when the
 * same config is loaded again. Tracking hits are counted on a copy of the server's list, which may
 * still be growing.
 */
package com.elmetia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elmetia.common.InterstitialAds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the ad slots rest on: a unit from the ad service, its tracking, where slots go, strategies. */
@RunWith(RobolectricTestRunner.class)
public class AdPositionsTest {
	AdTestHost host;

	@Before
	public void start() throws Exception {
		host = new AdTestHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	int count(String hit) {
		return Collections.frequency(new ArrayList<String>(host.server.ads.tracks), hit);
	}

	@Test
	public void aLoadedAdIsTrackedOncePerLoadShowAndClick() throws Exception {
		PromoteManager pm = PromotionManager.getPosition("ad_topic_list");
		assertNotNull(pm);
		final PromoteUnit[] unit = new PromoteUnit[1];
		// The listener keeps the unit only on success, so the wait below lasts until a unit has
		// loaded.
		pm.loadSlot(host.activity, 320, 280, new PromoteManager.UnitListener() {
			@Override
			public void onUnitReady(PromoteUnit u, boolean success) {
				unit[0] = success ? u : null;
			}
		});
		AdTestHost.waitFor(() -> unit[0] != null);
		assertEquals("Community ad", unit[0].getText(1).toString());
		assertEquals("Sponsored", unit[0].getText(2).toString());
		// The loaded unit is now the position's first cached unit.
		assertSame(unit[0], pm.getFirstUnit());

		// Impressions and clicks are each reported twice; tracking must still count one load, one
		// show and one click.
		unit[0].reportImpression();
		unit[0].reportImpression();
		unit[0].onAdClicked();
		unit[0].onAdClicked();
		AdTestHost.waitFor(() -> count("click:1") > 0);
		assertEquals(1, count("load:1"));
		assertEquals(1, count("show:1"));
		assertEquals(1, count("click:1"));
		// the $TS macro of the response is replaced in the tracking urls
		for (String call : new ArrayList<String>(host.server.calls)) {
			if (call.startsWith("ad/track")) {
				assertTrue(call, call.matches(".*ts=\\d+.*"));
			}
		}
		// a clicked unit leaves the cache
		assertFalse(pm.getCache().contains(unit[0]));
	}

	@Test
	public void slotsGoWhereTheBackoffPutsThem() throws Exception {
		final PromoteManager pm = PromotionManager.getPosition("ad_reply_list");
		final List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < 50; i++) {
			list.add("row" + i);
		}
		final PromoteManager.PromoteSlot[] got = new PromoteManager.PromoteSlot[1];
		InterstitialAds.showAdWithCallback(pm, 0, 50, 320, new PromoteManager.SlotListener() {
			@Override
			public void onSlotReady(PromoteManager.PromoteSlot slot) {
				got[0] = slot;
			}
		});
		AdTestHost.waitFor(() -> got[0] != null);
		// Slot positions are indexes in the filled list, 21 apart here: a unit at 0, then 20 rows,
		// a unit at 21, and so on.
		assertEquals(List.of(0, 21, 42), got[0].positions);
		pm.fillList(list, got[0], new PromoteManager.UnitConverter() {
			@Override
			public Class getUnitClass() {
				return PromoteUnit.class;
			}

			@Override
			public Object createItem(PromoteUnit item) {
				return item;
			}
		});
		// 50 rows plus three units. row0 moves to index 1 behind the unit at 0, and row20 to index
		// 22 behind the unit at 21.
		assertEquals(53, list.size());
		assertTrue(list.get(0) instanceof PromoteUnit);
		assertTrue(list.get(21) instanceof PromoteUnit);
		assertTrue(list.get(42) instanceof PromoteUnit);
		assertEquals("row0", list.get(1));
		assertEquals("row20", list.get(22));
	}

	@Test
	public void aFrequencyStrategyGatesAndKeepsItsCountOverANewBaseInfo() throws Exception {
		// A config with one banner space carrying the backoff and frequency strategies. Loading it
		// replaces all positions.
		JSONArray spaces = new JSONArray().put(new JSONObject().put("code", "ad_inbox_list").put("type", 1).put("switch", 1)
				.put("layout", "banner")
				.put("strategies", new JSONArray().put(new JSONObject().put("code", "backoff"))
						.put(new JSONObject().put("code", "frequency").put("times", 1).put("time", 1).put("time_unit", 2)))
				.put("ad_network", new JSONArray().put(new JSONObject().put("code", "ElmeTiaMediation"))));
		PromotionManager.loadConfig(host.activity, spaces);
		// the positions the base info no longer names are gone
		assertEquals(null, PromotionManager.getPosition("ad_topic_list"));
		final List<PromoteManager.PromoteSlot> slots = new ArrayList<PromoteManager.PromoteSlot>();
		PromoteManager.SlotListener listener = new PromoteManager.SlotListener() {
			@Override
			public void onSlotReady(PromoteManager.PromoteSlot slot) {
				slots.add(slot);
			}
		};
		InterstitialAds.showAdWithCallback(PromotionManager.getPosition("ad_inbox_list"), 0, 10, 320, listener);
		AdTestHost.waitFor(() -> slots.size() == 1);
		// The first show falls within the frequency limit and gets units.
		assertTrue(slots.get(0).hasUnits());

		// Loading the same config again builds the position anew. The earlier show still counts,
		// so the second slot comes back without units.
		PromotionManager.loadConfig(host.activity, spaces);
		InterstitialAds.showAdWithCallback(PromotionManager.getPosition("ad_inbox_list"), 0, 10, 320, listener);
		AdTestHost.waitFor(() -> slots.size() == 2);
		assertFalse(slots.get(1).hasUnits());
	}
}
