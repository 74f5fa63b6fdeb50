/*
 * Stand-in for the Chartboost ads SDK (com.chartboost.sdk), an ad service that can't be had here. A
 * rewarded video caches once the session has started and is watched to the end when shown.
 */
package com.chartboost.sdk.Libraries;

public class CBLogging {

	public enum Level {
		NONE, INTEGRATION, ALL
	}
}
