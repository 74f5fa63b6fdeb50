/*
 * Manages promotional units for one placement. parse fills a PromoteConfig from JSON, isValid
 * gates it, and createUnit picks a network through PromotionManager.selectAd and builds a unit
 * with that network's UnitLoader. loadSlot hands out a single unit, reusing the first cached one
 * when caching is allowed. fillSlot places positions with buildSlot from the backoff strategy,
 * then loadBatch loads units one after another, recursing with a shrinking count. Loaded units go
 * into the synchronized cache, which the pause, resume, clear, trim and refresh methods walk.
 * getAvailableSlots allows up to ten loads in flight, counted in the static loadingCount shared by
 * all managers, and listeners are reached on the main thread.
 */
package com.elmetia.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elmetia.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class PromoteManager {
	/**
	 * Placement codes accepted by isValid; a config whose code is not listed is rejected.
	 */
	static List<String> SUPPORTED_CODES = Arrays.asList("ad_topic_list", "ad_reply_list", "ad_video_pause_pop", "ad_close_window", "ad_view_profile_banner", "ad_inbox_list", "ad_image_slide_list");

	/**
	 * Turns slot units into list items for fillList; getUnitClass is what fillList compares list
	 * entries against when counting regular items or stripping promote items.
	 */
	public interface UnitConverter{
		Class getUnitClass();
		Object createItem(PromoteUnit item);
	}

	/**
	 * Gets the outcome of loadSlot or loadDefault; unit is null with success false when no load
	 * slot is free or the placement has no layout config.
	 */
	public interface UnitListener{
		void onUnitReady(PromoteUnit unit, boolean success);
	}

	/**
	 * Gets the slot built by fillSlot; slot is null when promotion is off or no backoff strategy
	 * is configured.
	 */
	public interface SlotListener {
		void onSlotReady(PromoteSlot slot);
	}

	public static class PromoteSwitches {
		/**
		 * When false, loaded units are handed out without being stored, and loadSlot never answers
		 * from cache.
		 */
		public boolean allowCache = true;
		public boolean preload = false;
		/**
		 * When set and PromotionManager.isEligible accepts a new unit, the unit is treated as
		 * ready without calling its loader.
		 */
		public boolean batchLoad = false;
		/** Expired units are dropped on each resume (PromotionManager.refreshAll). */
		public boolean autoRefresh = true;
		/** InterstitialAds.showAdWithCallback fills slots only while set. */
		public boolean enabled = true;
	}

	/**
	 * Placement settings parsed from one JSON object; networks and strategies are keyed by code,
	 * so a later entry with the same code replaces an earlier one.
	 */
	public static class PromoteConfig {
		public String code;
		public int type;
		public boolean enabled;
		/**
		 * Hashtable rejects null keys, so a network entry whose code is null makes parse throw.
		 */
		public Map<String, NetworkConfig> networks = Collections.synchronizedMap(new Hashtable<String, NetworkConfig>());
		public Map<String, Strategy> strategies = Collections.synchronizedMap(new Hashtable<String, Strategy>());
		public String layout;

		/**
		 * Settings for one ad network inside a placement; onParsed copies the platform unit id and
		 * display name after the base PromotionConfig parsing.
		 */
		public static class NetworkConfig extends PromotionConfig {
			String unitId;
			String displayName;

			@Override
			protected void onParsed() {
				super.onParsed();
				unitId = super.getString("android_unit_id", null);
				displayName = super.getString("display_name", null);
			}

			@Override
			public boolean isEnabled() {
				if (!PromotionManager.isAdMobNative(code)) {
					return true;
				} else {
					return !TextUtils.isEmpty(unitId);
				}
			}
		}

		/**
		 * Accepts the config only when it is switched on, has a non-empty supported code and
		 * layout, a type from 1 to 3, at least one enabled network, and a layout listed in
		 * PromotionManager.adTypes.
		 */
		public boolean isValid() {
			if (!enabled) {
				return false;
			}
			if (TextUtils.isEmpty(code)
					|| TextUtils.isEmpty(layout)
					|| !SUPPORTED_CODES.contains(code)) {
				return false;
			}

			// The empty branch lets types 1, 2 and 3 pass; anything else fails, including the 0
			// that optInt returns for a missing "type".
			if (type >= 1 && type <= 3) {
			} else {
				return false;
			}

			if (networks == null || networks.isEmpty()) {
				return false;
			}
			boolean hasOne = false;
			for (NetworkConfig nw : networks.values()) {
				if (nw.isEnabled()) {
					hasOne = true;
					break;
				}
			}
			if (!hasOne) {
				return false;
			}

			boolean layoutKnown=false;
			for (String adType : PromotionManager.adTypes) {
				if (adType.equals(layout)) {
					layoutKnown=true;
					break;
				}
			}
			if (!layoutKnown) {
				return false;
			}
			return true;
		}

		/**
		 * Uses opt* getters, so missing keys become 0 or an empty string instead of throwing; a
		 * null json leaves the config as it was.
		 */
		public void parse(JSONObject json) {
			if (json != null) {
				Logger.debug("PromotionConfigration", "     ");
				Logger.debug("PromotionConfigration", "name = " + json.optString("name"));
				type = json.optInt("type");
				Logger.debug("PromotionConfigration", "type = " + type);
				code = json.optString("code");
				Logger.debug("PromotionConfigration", "code = " + code);
				// Any positive "switch" value enables the placement; 0 or a missing key disables
				// it.
				enabled = json.optInt("switch") > 0;
				Logger.debug("PromotionConfigration", "switch = " + enabled);
				layout = json.optString("layout");
				Logger.debug("PromotionConfigration", "layout = " + layout);
				// Strategies are cleared before reparsing but networks are not, so networks from
				// an earlier parse remain unless a new entry reuses their code.
				strategies.clear();
				JSONArray filters = json.optJSONArray("strategies");
				if (filters != null) {
					for (int i = 0, n = filters.length(); i < n; ++i) {
						// Entries for which createStrategy gives null are skipped.
						Strategy filter = PromotionManager.createStrategy(filters.optJSONObject(i));
						if (filter != null) {
							strategies.put(filter.code, filter);
						}
					}
				}
				JSONArray networkArray = json.optJSONArray("ad_network");
				if (networkArray != null) {
					for (int i = 0, n = networkArray.length(); i < n; ++i) {
						NetworkConfig networkConfig = new NetworkConfig();
						networkConfig.parse(networkArray.optJSONObject(i));
						networks.put(networkConfig.code, networkConfig);
					}
				}
			}
		}
	}

    /**
     * Static, so it counts loads in flight across every manager; raised before a loader call and
     * lowered in its callbacks.
     */
    public static int loadingCount = 0;
    public PromoteConfig config;
    public PromoteSwitches switches = new PromoteSwitches();
    /**
     * Loaded units kept for reuse; index 0 is the unit that loadSlot, getFirstUnit and refresh
     * pick.
     */
    List<PromoteUnit> cache = Collections.synchronizedList(new ArrayList<PromoteUnit>());
    public List<PromoteUnit> getCache() {
        return cache;
    }

    /**
     * Scans networks linearly for the entry keyed by code and returns null when none matches; a
     * null code throws on equals.
     */
    public String getUnitId(String code) {
		if (config.networks != null) {
			for (Map.Entry<String, PromoteConfig.NetworkConfig> entry : config.networks.entrySet()) {
				if (code.equals(entry.getKey())) {
					return entry.getValue().unitId;
				}
			}
		}
		return null;
    }

    /**
     * True only when the config switch is on and PromotionManager.isAdReady reports at least one
     * network key ready; an empty network map gives false.
     */
    public boolean isPromoteEnabled() {
        boolean networkEnabled = false;
		if (config.networks != null) {
	        for (Map.Entry<String, PromoteConfig.NetworkConfig> entry : config.networks.entrySet()) {
	            if (PromotionManager.isAdReady(entry.getKey())) {
					networkEnabled = true;
					break;
			    }
			}
		}
        return config.enabled && networkEnabled;
    }

    /**
     * E.g. with 7 loads in flight this gives 3; at 10 or more it gives 0, which stops loadSlot and
     * fillSlot from loading.
     */
    public int getAvailableSlots() {
        return Math.max(10 - loadingCount, 0);
    }

    /**
     * Wires the new unit back to this manager, its loader and the chosen network; returns null
     * when selectAd or findProviderForAd finds nothing. The unit id is looked up by the loader's
     * own key, not the chosen network's code.
     */
    public PromoteUnit createUnit(final Context context, int width, int height) {
        PromoteConfig.NetworkConfig network = PromotionManager.selectAd(this);
        if (network != null) {
            UnitLoader loader = PromotionManager.findProviderForAd(network);
            if (loader != null) {
                String unitId = getUnitId(loader.getUnitKey());
                PromoteUnit unit = loader.createUnit(context, width, height, unitId);
                unit.unitKey = unitId;
                unit.loader = loader;
                unit.manager = this;
				unit.networkConfig = network;
                return unit;
            }
        }
        return null;
    }

    /**
     * Uses the height from the placement's layout config; without one the listener gets a null
     * unit and false.
     */
    public void loadDefault(Context context, final int slotWidth, UnitListener listener) {
		LayoutConfig layoutConfig = getSlotConfig();
		if (layoutConfig != null) {
			loadSlot(context, slotWidth, layoutConfig.height, listener);
		} else {
			notifyListener(null, false, listener);
		}
    }

	/**
	 * Three paths: no free load slot fails at once, a non-empty cache with caching allowed returns
	 * its first unit, and otherwise a new unit is either accepted directly (batchLoad plus
	 * isEligible) or loaded through its loader. If createUnit gives null the listener is never
	 * called.
	 */
	public void loadSlot(final Context context, final int slotWidth, final int slotHeight, final UnitListener listener) {
        if (getAvailableSlots() == 0) {
            notifyListener(null, false, listener);
        } else if (switches.allowCache && cache != null && !cache.isEmpty()) {
            notifyListener(cache.get(0), true, listener);
        } else {
            final PromoteUnit unit = createUnit(context, slotWidth, slotHeight);
            if (unit != null) {
                if (switches.batchLoad && PromotionManager.isEligible(unit)) {
                    if (switches.allowCache) {
                        // The contains check keeps one unit from being cached twice.
                        if (!cache.contains(unit)) {
                            cache.add(unit);
                        }
                    }
                    notifyListener(unit, true, listener);
                } else {
                    // Raised before the asynchronous load and lowered in both callbacks, so a
                    // loader that never calls back keeps this slot taken.
                    ++loadingCount;
                    Logger.debug("Ads-ElmeTia", "[PROMOTE]load unit. service=" + unit.getServiceName()
                            + ",position=" + config.code + ",unit=" + unit.unitKey);
					unit.loader.loadUnit(unit, new UnitLoader.LoadCallback() {
						@Override
						public void onLoaded(PromoteUnit unit) {
							Logger.debug("Ads-ElmeTia", "[PROMOTE]load unit success. service=" + unit.getServiceName()
									+ ",position=" + unit.manager.config.code + ",unit=" + getUnitId(unit.getKey()));
                            if (switches.allowCache) {
                                cache.add(unit);
                            }
							--loadingCount;
							notifyListener(unit, true, listener);
						}

						@Override
						public void onFailed(PromoteUnit unit) {
							Logger.debug("Ads-ElmeTia", "[PROMOTE]load unit failed. service=" + unit.getKey()
									+ ",position=" + unit.manager.config.code + ",unit=" + getUnitId(unit.getKey()));
							--loadingCount;
							notifyListener(unit, false, listener);
							// destroy runs as soon as notifyListener returns; on the main thread
							// that is after the listener, but from another thread the listener is
							// posted and receives a unit already destroyed.
							unit.destroy();
						}
					});
				}
			}
		}
	}

	/**
	 * Calls the listener directly on the main thread; from any other thread it packs unit and
	 * listener into msg.obj, success into arg1 as 1 or 0, and posts to a Handler on the main
	 * looper. A null listener is ignored.
	 */
	public void notifyListener(PromoteUnit unit, boolean success, UnitListener listener) {
		if (listener != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				listener.onUnitReady(unit, success);
			} else {
				Message msg = new Message();
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("unit", unit);
				data.put("listener", listener);
				msg.obj = data;
				msg.arg1 = success ? 1 : 0;
				Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
						PromoteUnit unit = (PromoteUnit) data.get("unit");
						UnitListener listener = (UnitListener) data.get("listener");
						listener.onUnitReady(unit, msg.arg1 > 0);
						// Returning false lets Handler.handleMessage run as well, which does
						// nothing for a plain Handler.
						return false;
					}
				});
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Result of fillSlot: positions are offsets from the group start made by buildSlot, and units
	 * holds cached units followed by newly loaded ones.
	 */
	public static class PromoteSlot {
		int start;
		int offset;
		int baseIndex;
		/**
		 * Cap passed to fillSlot; fillUnits repeats units only while it is positive.
		 */
		int maxUnits;
		/**
		 * width and height are what loadBatch passes to createUnit for new units.
		 */
		int width;
		int height;
		public ArrayList<Integer> positions;
		public ArrayList<PromoteUnit> units = new ArrayList<PromoteUnit>();

		public boolean hasUnits() {
			return !units.isEmpty();
		}

		/**
		 * Repeats existing units until there is one per position, doubling while more than the
		 * current count is missing, then copying the first m. E.g. 2 units for 7 positions become
		 * 4, then 7 by appending units 0 to 2.
		 */
		public void fillUnits() {
			if (hasUnits()) {
				if (maxUnits > 0) {
					int n = positions.size();
					while (units.size() < n) {
						int m = n - units.size();
						if (m > units.size()) {
							units.addAll(units);
						} else {
							for (int i = 0; i < m; ++i) {
								units.add(units.get(i));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cached units are copied in first, and loadBatch runs only if they fall short of the needed
	 * count, bounded by maxUnits and free load slots. Strategy checks run only for the first group
	 * (groupStart 0). The listener gets null when promotion is off or no backoff strategy exists,
	 * and an unfilled slot when checks fail or no position falls in the group.
	 */
	public void fillSlot(final Context context, final int groupStart, final int groupOffset, final int slotWidth,
	                     final int slotHeight, final int maxUnits, final SlotListener listener) {
		if (!isPromoteEnabled()) {
			notifySlotListener(null, listener);
			return;
		}
		PromoteSlot slot = buildSlot(groupStart, groupOffset);
		if (slot != null) {
			slot.maxUnits = maxUnits;
			slot.width = slotWidth;
			slot.height = slotHeight;

			boolean proceed = groupStart != 0 || checkStrategies();
			if (!proceed) {
				notifySlotListener(slot, listener);
			} else if (slot.positions == null) {
				notifySlotListener(slot, listener);
			} else {
				if (!cache.isEmpty()) {
					slot.units.addAll(cache);
				}

				// E.g. 5 positions, 1 cached unit and maxUnits 1: needed is min(4, 1) = 1, so the
				// cached unit is enough and no load starts.
				int neededCount = slot.positions.size() - slot.units.size();
				if (maxUnits > 0) {
					neededCount = Math.min(neededCount, maxUnits);
				}
				if (slot.units.size() >= neededCount) {
					notifySlotListener(slot, listener);
				} else {
					int n = getAvailableSlots();
					if (n == 0) {
						notifySlotListener(slot, listener);
					} else {
						// E.g. 4 needed with 3 free load slots loads 3 units, one after another.
						n = Math.min(neededCount, n);
						loadBatch(context, n, slot, listener);
					}
				}
			}
		} else {
			notifySlotListener(null, listener);
		}
	}

	/**
	 * Fills at most one unit at the layout's height; when the placement has no layout config the
	 * listener is never called.
	 */
	public void fillGroup(Context context, int groupStart, int groupOffset, int slotWidth, SlotListener listener) {
		LayoutConfig layoutConfig = getSlotConfig();
		if (layoutConfig != null) {
			fillSlot(context, groupStart, groupOffset, slotWidth, layoutConfig.height, 1, listener);
		}
	}

	/**
	 * fillUnits runs first, on the calling thread, so listeners see units repeated to match
	 * positions; delivery then follows the same main-thread rule as notifyListener.
	 */
	public void notifySlotListener(PromoteSlot slot, SlotListener ts) {
		if (slot != null) {
			slot.fillUnits();
		}
		if (ts != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ts.onSlotReady(slot);
			} else {
				Message msg = new Message();
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("info", slot);
				data.put("listener", ts);
				msg.obj = data;
				Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
						PromoteSlot info = (PromoteSlot) data.get("info");
						SlotListener listener = (SlotListener) data.get("listener");
						listener.onSlotReady(info);
						return false;
					}
				});
				handler.sendMessage(msg);
			}
		}
	}

	// Collects the positions inside [start, start + offset) where promote units go,
	// with the gap between them growing as set by the backoff strategy.
	public PromoteSlot buildSlot(int start, int offset) {
		Strategy.BackoffStrategy strategy = (Strategy.BackoffStrategy) findStrategy(Strategy.BackoffStrategy.class);
		// Without a backoff strategy there is no slot, and callers report null.
		if (strategy != null) {
			PromoteSlot info = new PromoteSlot();
			info.start = start;
			info.offset = offset;
			final int stop = start + offset;

			int interval = strategy.baseInterval;
			// strategy.start is 1-based; pos and unitIndex both begin at its 0-based form, clamped
			// to 0.
			int pos = strategy.start - 1;
			if (pos < 0) {
				pos = 0;
			}

			int unitIndex = strategy.start - 1;
			if (unitIndex < 0) {
				unitIndex = 0;
			}

			int listIndex = 0;
			// pos walks positions among regular items while unitIndex also counts promote units
			// already inserted, hence its extra +1 per step. Positions before start are stepped
			// over but still raise listIndex, so the gap keeps widening across groups.
			while (pos < stop) {
				if (pos >= start) {
					if (info.positions == null) {
						info.positions = new ArrayList<Integer>();
						info.baseIndex = listIndex;
					}
					// Relative to the group start and to baseIndex, the number of steps taken
					// before this group's first position.
					info.positions.add(unitIndex - start - info.baseIndex);
				}

                // E.g. start 1, base 20, incremental 1, max 22, group [0, 50): positions 0, 21 and
                // 43, from gaps 20 then 21, each plus one for the inserted unit.
                interval = Math.min(strategy.baseInterval + strategy.incremental * listIndex, strategy.maxInterval);
                pos += interval;
				unitIndex += interval + 1;
				++listIndex;
			}
			return info;
		}
		return null;
	}

	/**
	 * Loads count units one at a time: each success or failure calls loadBatch again with count -
	 * 1, and count 0 delivers the slot. The index counts back from the end of positions: with 5
	 * positions and count 3 it is 2, so an existing unit at index 2 is used, otherwise a new one
	 * is created.
	 */
	public void loadBatch(final Context context, final int count, final PromoteSlot slot, final SlotListener listener) {
		if (count <= 0) {
			notifySlotListener(slot, listener);
		} else {
			final int idx = slot.positions.size() - count;
			PromoteUnit unit;
			if (idx < slot.units.size()) {
				unit = slot.units.get(idx);
			} else {
				unit = createUnit(context, slot.width, slot.height);
			}
			if (unit != null) {
                Logger.debug("Ads-ElmeTia", "[PROMOTE]batch load unit. service=" + unit.getServiceName()
                        + ",position=" + config.code + ",unit=" + unit.unitKey);
				// Counted as in flight on both paths; onBatchUnitLoaded and the failure callback
				// each lower it again.
				++loadingCount;
                if (switches.batchLoad && PromotionManager.isEligible(unit)) {
                    onBatchUnitLoaded(context, unit, slot, count, listener);
                } else {
					unit.loader.loadUnit(unit, new UnitLoader.LoadCallback() {
						@Override
						public void onLoaded(PromoteUnit unit) {
							onBatchUnitLoaded(context, unit, slot, count, listener);
						}

						@Override
						public void onFailed(PromoteUnit unit) {
							Logger.debug("Ads-ElmeTia", "[PROMOTE]load unit failed. service=" + unit.getKey()
									+ ",position=" + unit.manager.config.code + ",unit=" + getUnitId(unit.getKey()));
							--loadingCount;
							unit.destroy();
							// A failure still lowers count, so the batch makes at most count
							// attempts and may end with fewer units.
							loadBatch(context, count - 1, slot, listener);
						}
					});
				}
			} else {
				// createUnit gave null, so the slot is delivered with whatever units it already
				// has.
				notifySlotListener(slot, listener);
			}
		}
	}

	/**
	 * Reached directly for eligible batchLoad units as well as from the loader callback; frees the
	 * load slot, caches the unit if allowed, appends it to the slot and continues the batch.
	 */
	public void onBatchUnitLoaded(Context context, PromoteUnit unit, PromoteSlot slot, int count, SlotListener listener) {
        Logger.debug("Ads-ElmeTia", "[PROMOTE]load unit success. service=" + unit.getServiceName()
                + ",position=" + unit.manager.config.code + ",unit=" + getUnitId(unit.getKey()));
		--loadingCount;
		if (switches.allowCache) {
            cache.add(unit);
		}
		slot.units.add(unit);
		loadBatch(context, count - 1, slot, listener);
    }

    /**
     * With excludeValid only expired units are removed and destroyed; otherwise every cached unit
     * is destroyed and the cache emptied. Expired units are gathered first so the cache is not
     * changed while it is being iterated.
     */
    public void clearCache(Context context, boolean excludeValid) {
        Logger.debug("Ads-ElmeTia", "[PROMOTE]clear all cache");
        if (excludeValid) {
            ArrayList<PromoteUnit> expiredUnits = new ArrayList<PromoteUnit>();
            for (PromoteUnit unit : cache) {
                if (unit.isExpired()) {
                    expiredUnits.add(unit);
                }
            }
            for (PromoteUnit unit : expiredUnits) {
                cache.remove(unit);
                unit.destroy();
            }
        } else {
            for (PromoteUnit unit : cache) {
                unit.destroy();
            }
            cache.clear();
        }
    }

    /**
     * Removes units oldest first as far as PromotionManager.countActiveItems exceeds 30; e.g. 33
     * active items removes up to 3, fewer if the cache runs out.
     */
    public void trimCache() {
        int threshold = 30 - PromotionManager.countActiveItems();
        if (threshold < 0) {
            int cleared = 0;
            while (cleared < -threshold && !cache.isEmpty()) {
                PromoteUnit unit = cache.remove(0);
                unit.destroy();
                ++cleared;
            }
            Logger.verbose("Ads-ElmeTia", "[PROMOTE]clear cache. cleared = " + cleared);
        }
    }

    public void pauseAll() {
        Logger.debug("Ads-ElmeTia", "[PROMOTE]pause");
        for (PromoteUnit unit : cache) {
            unit.onPause();
        }
    }

    public void resumeAll() {
        Logger.debug("Ads-ElmeTia", "[PROMOTE]resume");
        for (PromoteUnit unit : cache) {
            unit.onResume();
        }
    }

    /**
     * Inserts slot units among regular items, or, when promotion is now off, strips items whose
     * class equals converter.getUnitClass(). Nothing happens when the slot has no units.
     */
    public void fillList(List list, PromoteSlot slot, UnitConverter converter) {
        if (!slot.units.isEmpty()) {
            if (isPromoteEnabled()) {
                int index = 0;
                int count = 0;
                Class clazz = converter.getUnitClass();
                // Find the list index where the slot's start is passed among non-promote items.
                for (int n = list.size(); index < n; ++index) {
                    if (!list.get(index).getClass().isAssignableFrom(clazz)) {
                        ++count;
                    }
                    if (count > slot.start) {
                        break;
                    }
                }
                // Inserts in order at index plus each relative position; since positions already
                // count earlier inserts, each unit lands after the previous one. E.g. index 0 with
                // positions 0, 21, 43 inserts at 0, 21 and 43.
                for (int i = 0, n = slot.positions.size(); i < n; ++i) {
					if (i >= slot.units.size()) {
						break;
					}
                    int pos = index + slot.positions.get(i);
                    // pos equal to list.size() is still allowed and appends at the end; the first
                    // position beyond that ends insertion.
                    if (pos > list.size()) {
	                    break;
                    }
                    list.add(pos, converter.createItem(slot.units.get(i)));
                }
            } else {
                ArrayList<Object> sponsored = new ArrayList<Object>();
                Class clazz = converter.getUnitClass();
                for (Object o : list) {
                    if (o.getClass() == clazz) {
                        sponsored.add(o);
                    }
                }
                list.removeAll(sponsored);
            }
        }
    }

    /**
     * Null when PromotionManager has no layout for config.layout; callers check for it.
     */
    public LayoutConfig getSlotConfig() {
        return PromotionManager.getAdLayout(config.layout);
    }

	/**
	 * Every configured strategy must allow a show, then PromotionManager.canDisplayType must allow
	 * the placement type; the first refusal ends the check.
	 */
	public boolean checkStrategies() {
		if (config.strategies != null) {
			for (Strategy strategy : config.strategies.values()) {
				if (!strategy.canShow(this)) {
					return false;
				}
			}
		}
		return PromotionManager.canDisplayType(config.type);
	}

	/**
	 * Lets each strategy update its counters through onShown, then records the show with
	 * PromotionManager.
	 */
	public void applyStrategies() {
		if (config.strategies != null) {
			for (Strategy strategy : config.strategies.values()) {
				strategy.onShown(this);
			}
		}
		PromotionManager.recordShow(this);
	}

	/**
	 * Returns the first strategy whose runtime class is clazz or one of its superclasses; which
	 * comes first depends on map iteration order.
	 */
	public Strategy findStrategy(Class clazz) {
		for (Strategy strategy : config.strategies.values()) {
			if (strategy.getClass().isAssignableFrom(clazz)) {
				return strategy;
			}
		}
		return null;
	}

	/**
	 * True if a cached unit reports the given unit as both exclusive and duplicate; PromoteUnit's
	 * base versions return false, so only subclasses overriding both can match.
	 */
	public boolean containsEquivalent(PromoteUnit unit) {
		if (cache != null) {
			for (PromoteUnit item : cache) {
				if (item.isExclusive(unit) && item.isDuplicate(unit)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With an empty cache, tries to place one unit in cache without loading it, which works only
	 * when batchLoad is on and isEligible accepts it; returns false for a missing layout, no unit
	 * or an ineligible unit. A non-empty cache returns true at once.
	 */
	public boolean prefetch(Context context, int slotWidth) {
        if (cache == null || cache.isEmpty()) {
	        LayoutConfig layoutConfig = getSlotConfig();
	        if (layoutConfig == null) {
		        return false;
	        }

	        final PromoteUnit unit = createUnit(context, slotWidth, layoutConfig.height);
	        if (unit == null) {
		        return false;
	        } else {
		        if (switches.batchLoad && PromotionManager.isEligible(unit)) {
			        if (switches.allowCache) {
				        if (!cache.contains(unit)) {
					        cache.add(unit);
				        }
			        }
		        } else {
			        return false;
		        }
	        }
        }
		return true;
	}

	/**
	 * Empties the cache without calling destroy, unlike clearCache.
	 */
	void clearUnits() {
		cache.clear();
	}

	/**
	 * Resets each cached unit, keeps only the first, then trims by the global active count; the
	 * dropped units are removed without destroy.
	 */
	public void refresh() {
		for (PromoteUnit unit : cache) {
			unit.onReset();
		}
		if (!cache.isEmpty()) {
			PromoteUnit unit = cache.get(0);
			cache.clear();
			cache.add(unit);
		}

		trimCache();
	}

	public void logWithPosition(String tag) {
		Logger.debug("Ads-ElmeTia", "[" + config.code + "]" + tag);
	}

	/**
	 * The same unit loadSlot would answer from cache; null when the cache is empty.
	 */
	public PromoteUnit getFirstUnit() {
		if (cache != null && !cache.isEmpty()) {
			return cache.get(0);
		}
		return null;
	}
}
