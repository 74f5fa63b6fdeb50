/*
 * Contract for a per-network factory and loader of PromoteUnits; PromoteManager finds a unit id by
 * getUnitKey and awaits a LoadCallback.
 */
package com.elmetia.ads;

import android.content.Context;

public interface UnitLoader {
	String getUnitKey();
	int getPriority();

	PromoteUnit createUnit(Context context, int width, int height, String unitId);
	void initialize(Context context);
	boolean isLoaded();
	void loadUnit(PromoteUnit unit, LoadCallback listener);

	/**
	 * PromoteManager frees its load slot only in these callbacks, so loadUnit needs to end in one
	 * of them.
	 */
	interface LoadCallback {
		void onLoaded(PromoteUnit unit);
		void onFailed(PromoteUnit unit);
	}

	class NoOpLoader {
	}
}
