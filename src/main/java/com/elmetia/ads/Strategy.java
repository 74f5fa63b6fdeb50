/*
 * Display rules for a placement, each parsed by the PromotionConfig base, whose onParsed hook
 * reads its numbers. PromoteManager.checkStrategies asks every strategy's canShow and
 * applyStrategies calls onShown, so counters changed in onShown shape the next canShow. mergeFrom
 * copies runtime counters from a strategy of exactly the same class. BackoffStrategy only supplies
 * spacing for PromoteManager.buildSlot.
 */
package com.elmetia.ads;

import com.elmetia.util.Logger;

public class Strategy extends PromotionConfig {
	protected void onShown(PromoteManager manager) {
	}

	protected boolean canShow(PromoteManager manager) {
		return true;
	}

	/**
	 * True only for the same runtime class; subclasses call it before casting.
	 */
	protected boolean mergeFrom(Strategy strategy) {
		return strategy != null && strategy.getClass() == getClass();
	}

	/**
	 * Allows at most maxTimes shows per window of windowMillis, with a window opened by the first
	 * show after a reset.
	 */
	public static class FrequencyStrategy extends Strategy {
		public int shownCount;
		public long windowStart;
		protected int maxTimes;
		protected int windowMillis;

		@Override
		protected void onShown(PromoteManager manager) {
			super.onShown(manager);

			if (shownCount == 0) {
				windowStart = System.currentTimeMillis();
			}
			++shownCount;
		}

		@Override
		public boolean canShow(PromoteManager manager) {
			final long now = System.currentTimeMillis();
			// A zero windowStart is set to now, so the first check opens a window instead of
			// resetting at once.
			if (windowStart == 0) {
				windowStart = now;
			}
			// Past the window the count resets, while windowStart stays until the next onShown
			// with a zero count moves it.
			if (now - windowStart > windowMillis) {
				shownCount = 0;
			}
			boolean canShow = shownCount < maxTimes;
			if (!canShow) {
				Logger.verbose("KTPromoteStrategy", "[PROMOTE]strategy check failed,type=" + code + ",times=" + maxTimes);
			}
			return canShow;
		}

		@Override
		protected void onParsed() {
			// time is scaled by time_unit: 0 keeps milliseconds, 1 minutes, 2 hours, 3 days. E.g.
			// time 5 with unit 1 gives 300000 ms; in int arithmetic, unit 3 with time above 24
			// overflows.
			windowMillis = getInt("time", 5);
			maxTimes = getInt("times", 5);

			int unit = getInt("time_unit", 0);
			switch (unit) {
				case 1: {
					windowMillis *= 60 * 1000;
				}
				break;
				case 2: {
					windowMillis *= 60 * 60 * 1000;
				}
				break;
				case 3: {
					windowMillis *= 24 * 60 * 60 * 1000;
				}
				break;
				case 0:
				default:
					break;
			}
		}

		@Override
		protected boolean mergeFrom(Strategy strategy) {
			if (super.mergeFrom(strategy)) {
				FrequencyStrategy item = (FrequencyStrategy) strategy;
				shownCount = item.shownCount;
				windowStart = item.windowStart;
				return true;
			}
			return false;
		}
	}

	/**
	 * Blocks shows until more than cooldownMillis has passed since the last onShown; a
	 * lastShownTime of 0 lets the first check pass.
	 */
	public static class CooldownStrategy extends Strategy {
		public long lastShownTime;
        protected int cooldownMillis;

        @Override
        public boolean canShow(PromoteManager manager) {
            boolean canShow = System.currentTimeMillis() - lastShownTime > cooldownMillis;
            if (!canShow) {
                Logger.verbose("KTPromoteStrategy", "[PROMOTE]strategy check failed,type=" + code + ",time=" + (cooldownMillis / 100));
            }
            return canShow;
        }

        @Override
        protected void onParsed() {
            // time is read in seconds; e.g. the default 5 becomes 5000 ms.
            cooldownMillis = getInt("time", 5);
            cooldownMillis *= 1000;
        }

        @Override
        protected void onShown(PromoteManager manager) {
            lastShownTime = System.currentTimeMillis();
        }

        @Override
        protected boolean mergeFrom(Strategy strategy) {
            if (super.mergeFrom(strategy)) {
                CooldownStrategy item = (CooldownStrategy) strategy;
                lastShownTime = item.lastShownTime;
            }
            return false;
        }
    }

	public static class LimitStrategy extends Strategy {
		int limit;

		@Override
		protected void onParsed() {
			// Floored at 3: a configured 1 becomes 3, and a missing key gives 5.
			limit = getInt("limit", 5);
			limit = Math.max(3, limit);
		}
	}

    public static class DurationStrategy extends Strategy {
        public int millis;

        @Override
        protected void onParsed() {
            // Keeps the raw "time" value, default 3, with no unit conversion.
            millis = getInt("time", 3);
        }
    }

	public static class SecondsStrategy extends Strategy {
		public int seconds;

		@Override
		protected void onParsed() {
			// Integer division: e.g. 2500 gives 2, and the default 3 gives 0.
			seconds = getInt("time", 3) / 1000;
		}
	}

	public static class StartIntervalStrategy extends Strategy {
		// Allows showing once count reaches start, then again each time
		// count has grown by interval since the last show.
		public boolean isFirst = true;
		public int count;
		public int lastCount;
		public int start;
		public int interval;

		@Override
		public boolean canShow(PromoteManager manager) {
			// E.g. start 5, interval 20: allowed from count 5, and after a show at count 7 not
			// again until count 27.
			boolean canShow = isFirst ? count >= start : count - lastCount >= interval;
			return canShow;
		}

		@Override
		protected void onParsed() {
			start = getInt("start", 5);
			interval = getInt("interval", 20);
		}

		@Override
		public void onShown(PromoteManager manager) {
			isFirst = false;
			lastCount = count;
		}

		@Override
		protected boolean mergeFrom(Strategy strategy) {
			if (super.mergeFrom(strategy)) {
				StartIntervalStrategy item = (StartIntervalStrategy) strategy;
				lastCount = item.lastCount;
				count = item.count;
				isFirst = item.isFirst;
			}
			return false;
		}
	}

	/**
	 * Spacing read by PromoteManager.buildSlot: start is the 1-based first position, baseInterval
	 * the first gap, which grows by incremental per step up to maxInterval.
	 */
	public static class BackoffStrategy extends Strategy {
		protected int start;
		protected int baseInterval;
		protected int maxInterval;
		protected int incremental;

		@Override
		protected void onParsed() {
			// Floors: start at least 1, baseInterval at least 20, incremental at least 1, and
			// maxInterval raised to baseInterval when lower, so with the defaults 20 and 8 the gap
			// stays at 20.
			start = super.getInt("start", 1);
			start = Math.max(1, start);
			baseInterval = super.getInt("base_interval", 20);
            baseInterval = Math.max(20, baseInterval);
			maxInterval = super.getInt("max_interval", 8);
            maxInterval = baseInterval > maxInterval ? baseInterval : maxInterval;
			incremental = super.getInt("interval_incremental", 1);
			incremental = Math.max(1, incremental);
		}
	}
}
