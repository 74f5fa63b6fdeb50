/*
 * Base class for one promotional unit: a UnitLoader creates and loads it, PromoteManager sets
 * unitKey, manager, loader and networkConfig, and subclasses supply the key, the view and
 * lifecycle hooks. setLoaded stamps loadTime on success, which isExpired checks against
 * getExpiryMillis, and reports the outcome to PromotionManager. Impressions and clicks go through
 * AdEventReporter; a click also posts a notification and removes the unit through
 * PromotionManager.
 */
package com.elmetia.ads;

import android.content.Context;
import android.view.View;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;

import java.util.Map;

public abstract class PromoteUnit implements IdentifiableItem {
	public static int STATUS_IDLE = 0;
    public static int STATUS_LOADED = 1;
    public static int STATUS_SHOWN = 2;

    public String unitKey;
    public PromoteManager manager;
    public UnitLoader loader;
	public PromoteManager.PromoteConfig.NetworkConfig networkConfig;
    public int status;
    public long loadTime;

	/**
	 * Falls back to getKey() when no network config was attached by createUnit.
	 */
	public String getServiceName() {
		if (networkConfig == null) {
			return getKey();
		} else {
			return networkConfig.code;
		}
	}

    public void reportImpression() {
        AdEventReporter.reportAdEvent("ad_impression", manager, this);
    }

    public boolean hasEquivalentCached(boolean mergeResult) {
        return false;
    }

    public abstract String getKey();
    public abstract View createView(Context context, Map params);
    public abstract void onPause();
    public abstract void onResume();
    public abstract void destroy();

    public boolean isDuplicate(PromoteUnit adItem) {
        return false;
    }

    public boolean isExclusive(PromoteUnit adItem) {
        return false;
    }

	@Override
    public String getId() {
        return unitKey;
    }

    public Object getGroupKey() {
		return null;
    }

    public boolean isSameGroup(PromoteUnit other) {
        // Compares group keys by reference, so equal but distinct key objects count as different
        // groups; the base null key groups nothing.
        return getGroupKey() != null && getGroupKey() == other.getGroupKey();
    }

	public CharSequence getText(int number) {
		return null;
	}

    public int getViewType() {
        return 2;
    }

	public long getExpiryMillis() {
        // 30 minutes
        return 1800000L;
	}

	public boolean isExpired() {
		// loadTime stays 0 until setLoaded(true), so a unit never loaded counts as expired.
		return System.currentTimeMillis() - loadTime > getExpiryMillis();
	}

    public void onReset() {
    }

    public void onAdClicked() {
        AdEventReporter.reportAdEvent("ad_click", manager, this);

        // The notification carries the unit and its manager to NotificationCenter observers.
        Notification notification = new Notification(200);
        notification.firstObject = this;
        notification.secondObject = manager;
        NotificationCenter.postNotification(notification);

        PromotionManager.removeAd(this);
    }

    public void setLoaded(boolean loaded) {
        if (loaded) {
            loadTime = System.currentTimeMillis();
        }
        // Both outcomes are reported; only success updates loadTime.
        PromotionManager.recordResult(this, loaded);
    }
}
