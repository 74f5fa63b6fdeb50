/*
 * Keeps process-wide ad state in static synchronized collections: positions by code, network
 * loaders by unit key, the loaders that reported ready, and per-network counters. loadConfig
 * builds or refreshes the positions and registers the loader on first use. Loaders report
 * readiness through onProviderStatusChanged, which lets isAdReady and selectAd choose them and
 * starts preloading. Pages then read positions, record shows and results, and remove used units.
 */
package com.elmetia.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import com.elmetia.ads.mediation.ElmeTiaMediationAdapter;
import com.elmetia.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The ad positions the pages ask for by code (ad_topic_list, ad_reply_list, ad_video_pause_pop, ...):
 * their settings come from the base info ("ad_spaces", see loadConfig), their units from the
 * registered network loaders (the SDK's own mediation, ElmeTiaMediationAdapter). All state is
 * static.
 */
public class PromotionManager {
	static final String TAG = "Ads-ElmeTia";

	/** The layouts a position may use, as AdViewBuilder draws them. */
	public static String[] adTypes = {"banner", "card", "popup", "fullscreen", "page"};
	/** The slot height in dp of each layout of adTypes. */
	static final int[] layoutHeights = {80, 280, 320, 480, 480};

	/** Per network code: its loads and shows, sent with each ad request. */
	public static Map<String, AdStat> adStats = Collections.synchronizedMap(new LinkedHashMap<String, AdStat>());

	/**
	 * Insertion-ordered, so loops over managers() and getDisplayName visit positions in the order
	 * they were first added.
	 */
	static final Map<String, PromoteManager> positions = Collections.synchronizedMap(new LinkedHashMap<String, PromoteManager>());
	/**
	 * Keyed by each loader's getUnitKey, which has to equal the network code in the config, since
	 * selectAd and isAdReady look loaders up by network code.
	 */
	static final Map<String, UnitLoader> loaders = Collections.synchronizedMap(new LinkedHashMap<String, UnitLoader>());
	/**
	 * Filled and emptied only by onProviderStatusChanged; a registered loader that is not in this
	 * set is never chosen.
	 */
	static final Set<String> readyLoaders = Collections.synchronizedSet(new HashSet<String>());

	public static class AdStat {
		public int loads, failures, shows;
	}

	/**
	 * Takes in the positions of the base info: each valid one gets (or keeps, with its cached units
	 * and its strategies' counters) a PromoteManager; the others are dropped. The loaders are
	 * registered and initialized on the first call.
	 */
	public static synchronized void loadConfig(Context context, JSONArray spaces) {
		// Nothing here removes a loader, so after the first call the registry is non-empty and
		// later calls skip registration.
		if (loaders.isEmpty()) {
			register(context, ElmeTiaMediationAdapter.getInstance());
		}
		ArrayList<String> kept = new ArrayList<String>();
		// A null array counts as empty, which drops every existing position.
		for (int i = 0, n = spaces == null ? 0 : spaces.length(); i < n; i++) {
			PromoteManager.PromoteConfig config = new PromoteManager.PromoteConfig();
			config.parse(spaces.optJSONObject(i));
			if (!config.isValid()) {
				Logger.debug(TAG, "[PROMOTE]invalid position " + config.code);
				continue;
			}
			PromoteManager pm = positions.get(config.code);
			if (pm == null) {
				pm = new PromoteManager();
				positions.put(config.code, pm);
			} else {
				for (Strategy strategy : config.strategies.values()) {
					// The new strategies take over the old ones' state by code; a strategy new to
					// this position merges from null.
					strategy.mergeFrom(pm.config.strategies.get(strategy.code));
				}
			}
			// The manager object and its cache survive, and only its config is replaced. If the
			// same code appears twice in spaces, the later entry wins and merges from the earlier
			// one.
			pm.config = config;
			kept.add(config.code);
		}
		// Iterates a copy of the keys so entries can be removed during the loop. For example, a
		// load with [a, b] followed by one with [b] drops a and clears its cache, while b keeps
		// its manager.
		for (String code : new ArrayList<String>(positions.keySet())) {
			if (!kept.contains(code)) {
				positions.remove(code).clearCache(context, false);
			}
		}
	}

	static void register(Context context, UnitLoader loader) {
		loaders.put(loader.getUnitKey(), loader);
		loader.initialize(context);
	}

	/** The position of this code, or null when the base info gave none (or an invalid one). */
	public static PromoteManager getPosition(String code) {
		return code == null ? null : positions.get(code);
	}

	/** Loads a unit for the position into its cache when it has none. */
	public static void preload(Context context, String code) {
		PromoteManager pm = getPosition(code);
		if (pm != null && pm.getCache().isEmpty()) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// The width is passed in dp, so 1080 px at density 3 gives 360. No callback is given.
			pm.loadDefault(context, (int) (dm.widthPixels / dm.density), null);
		}
	}

	/** On each resume: drops the expired units of the positions that refresh on their own. */
	public static void refreshAll(Context context) {
		for (PromoteManager pm : managers()) {
			if (pm.switches.autoRefresh) {
				pm.clearCache(context, true);
				pm.trimCache();
			}
		}
	}

	public static void pauseAll() {
		for (PromoteManager pm : managers()) {
			pm.pauseAll();
		}
	}

	public static void resumeAll() {
		for (PromoteManager pm : managers()) {
			pm.resumeAll();
		}
	}

	static ArrayList<PromoteManager> managers() {
		synchronized (positions) {
			// Iterating a synchronized map's view needs the map's lock. Copying under that lock
			// gives callers a snapshot they can loop over while other threads add or remove
			// positions.
			return new ArrayList<PromoteManager>(positions.values());
		}
	}

	/** The name a network's config gives for the ad flag, or null. */
	public static String getDisplayName(String code) {
		// The first position in insertion order whose config names this network wins.
		for (PromoteManager pm : managers()) {
			PromoteManager.PromoteConfig.NetworkConfig nc = pm.config.networks.get(code);
			if (nc != null && nc.displayName != null) {
				return nc.displayName;
			}
		}
		return null;
	}

	public static boolean isAdMobNative(String code) {
		return "admob_native".equals(code);
	}

	/** AdMob native ads take clicks on their own views only, never on the whole row. */
	public static boolean isFullClickDisabled(String code) {
		return isAdMobNative(code);
	}

	/** The strategy of the JSON's code, parsed; null for an unknown code. */
	public static Strategy createStrategy(JSONObject json) {
		if (json == null) {
			return null;
		}
		String code = json.optString("code");
		Strategy strategy;
		// An unknown code returns null before any parsing, so callers must skip nulls.
		if ("frequency".equals(code)) {
			strategy = new Strategy.FrequencyStrategy();
		} else if ("cooldown".equals(code)) {
			strategy = new Strategy.CooldownStrategy();
		} else if ("limit".equals(code)) {
			strategy = new Strategy.LimitStrategy();
		} else if ("duration".equals(code)) {
			strategy = new Strategy.DurationStrategy();
		} else if ("seconds".equals(code)) {
			strategy = new Strategy.SecondsStrategy();
		} else if ("start_interval".equals(code)) {
			strategy = new Strategy.StartIntervalStrategy();
		} else if ("backoff".equals(code)) {
			strategy = new Strategy.BackoffStrategy();
		} else {
			return null;
		}
		strategy.parse(json);
		return strategy;
	}

	/** Of the position's enabled networks whose loader is ready, the one of the highest priority. */
	public static PromoteManager.PromoteConfig.NetworkConfig selectAd(PromoteManager pm) {
		PromoteManager.PromoteConfig.NetworkConfig best = null;
		int bestPriority = Integer.MIN_VALUE;
		// Loops over a copy of the networks. Only a strictly higher priority replaces the current
		// pick, so ties keep the earlier network: priorities 5, 9, 9 pick the first 9. Returns
		// null when no network is both enabled and ready.
		for (PromoteManager.PromoteConfig.NetworkConfig nc : new ArrayList<PromoteManager.PromoteConfig.NetworkConfig>(pm.config.networks.values())) {
			if (nc.isEnabled() && isAdReady(nc.code)) {
				// isAdReady has just confirmed the loader is registered.
				int priority = loaders.get(nc.code).getPriority();
				if (priority > bestPriority) {
					best = nc;
					bestPriority = priority;
				}
			}
		}
		return best;
	}

	public static UnitLoader findProviderForAd(PromoteManager.PromoteConfig.NetworkConfig network) {
		return network == null ? null : loaders.get(network.code);
	}

	/** A unit that its loader may hand out without a network load (given an equivalent cached one). */
	public static boolean isEligible(PromoteUnit unit) {
		return unit.hasEquivalentCached(unit.manager != null && unit.manager.containsEquivalent(unit));
	}

	/** The network's loader is registered, has reported itself ready and is loaded. */
	public static boolean isAdReady(String code) {
		UnitLoader loader = loaders.get(code);
		// All three conditions must hold, so a loader that reported ready but is not yet loaded is
		// skipped.
		return loader != null && readyLoaders.contains(code) && loader.isLoaded();
	}

	public static LayoutConfig getAdLayout(String layout) {
		// adTypes and layoutHeights are parallel, with index i of one matching index i of the
		// other, so "card" gives 280. An unknown name gives null, and each hit builds a new
		// object.
		for (int i = 0; i < adTypes.length; i++) {
			if (adTypes[i].equals(layout)) {
				return new LayoutConfig(layout, layoutHeights[i]);
			}
		}
		return null;
	}

	/** Position types 1 to 3 are shown. */
	public static boolean canDisplayType(int type) {
		return type >= 1 && type <= 3;
	}

	/** Counts a show for the network of the position's first unit. */
	public static void recordShow(PromoteManager pm) {
		// Only the network of the first cached unit is counted; a position with nothing cached
		// counts nothing.
		PromoteUnit unit = pm.getFirstUnit();
		if (unit != null) {
			stat(unit.getServiceName()).shows++;
		}
	}

	static AdStat stat(String network) {
		// Holding the map's lock makes the look-up and the insert one step, so two threads asking
		// for a new network share one AdStat.
		synchronized (adStats) {
			AdStat s = adStats.get(network);
			if (s == null) {
				adStats.put(network, s = new AdStat());
			}
			return s;
		}
	}

	/** Units cached over all positions. */
	public static int countActiveItems() {
		int n = 0;
		for (PromoteManager pm : managers()) {
			n += pm.getCache().size();
		}
		return n;
	}

	/** Takes a used (clicked) unit out of its position's cache, so the next show loads a new one. */
	public static void removeAd(PromoteUnit unit) {
		if (unit.manager != null) {
			unit.manager.getCache().remove(unit);
		}
	}

	public static void recordResult(PromoteUnit unit, boolean loaded) {
		AdStat s = stat(unit.getServiceName());
		if (loaded) {
			s.loads++;
		} else {
			s.failures++;
		}
	}

	/** A loader reports its state; once ready (status above 0) the preloading positions load. */
	public static void onProviderStatusChanged(Context context, UnitLoader loader, int status) {
		// Any positive status marks the loader ready and preloads every position whose preload
		// switch is on; preload itself skips positions that already hold a unit. Zero or below
		// removes the loader, so isAdReady fails until it reports again.
		if (status > 0) {
			readyLoaders.add(loader.getUnitKey());
			for (PromoteManager pm : managers()) {
				if (pm.switches.preload) {
					preload(context, pm.config.code);
				}
			}
		} else {
			readyLoaders.remove(loader.getUnitKey());
		}
	}
}
