/*
 * Sends interstitial requests to the server: a query for a placement point, and show and click
 * reports for one interstitial at that point. Each method builds its endpoint URL with
 * RegionConfig, creates a request with the caller's listener, adds its parameters and returns the
 * int that RequestManager.sendRequest returns. Only the query sets a response class,
 * InterstitialResult.
 */
package com.elmetia.interstitial2;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.RegionConfig;
import com.elmetia.model.InterstitialResult;

public class InterstitialApi {

    public static int queryInterstitial(String point, RequestListenerAdapter listenerAdapter) {
        String apiUrl = RegionConfig.buildApiUrl("game/intersitial/query", 3);
        Request request = RequestManager.createRequest(apiUrl, false, listenerAdapter);
        request.putParam("point", point);
        request.setResponseClass(InterstitialResult.class);
        return RequestManager.sendRequest(request);
    }

    public static int showInterstitial(String intersitial_id, String point, RequestListenerAdapter listenerAdapter) {
        String apiUrl = RegionConfig.buildApiUrl("game/intersitial/show");
        Request request = RequestManager.createRequest(apiUrl, false, listenerAdapter);
        request.putParam("intersitial_id", intersitial_id);
        request.putParam("point", point);
        return RequestManager.sendRequest(request);
    }

    public static int clickInterstitial(String intersitial_id, String point, RequestListenerAdapter listenerAdapter) {
        String apiUrl = RegionConfig.buildApiUrl("game/intersitial/click");
        Request request = RequestManager.createRequest(apiUrl, false, listenerAdapter);
        request.putParam("intersitial_id", intersitial_id);
        request.putParam("point", point);
        return RequestManager.sendRequest(request);
    }
}
