package com.elmetia.model;

/**
 * The answer of game/intersitial/query (InterstitialApi): the point's interstitial notice, which
 * InterstitialManager keeps and shows as the GameInfo it is.
 */
public class InterstitialResult extends GameInfo {
}
