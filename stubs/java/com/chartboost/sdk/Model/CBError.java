/*
 * Stand-in for the Chartboost ads SDK (com.chartboost.sdk), an ad service that can't be had here. A
 * rewarded video caches once the session has started and is watched to the end when shown.
 */
package com.chartboost.sdk.Model;

public class CBError {

	public enum CBImpressionError {
		INTERNAL, NO_AD_FOUND, SESSION_NOT_STARTED, TOO_MANY_CONNECTIONS
	}

	public enum CBClickError {
		URI_INVALID, URI_UNRECOGNIZED, INTERNAL
	}
}
