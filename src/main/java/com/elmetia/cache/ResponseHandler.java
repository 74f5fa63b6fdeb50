package com.elmetia.cache;

/**
 * handler interface for http network callback.
 * isSuccess decides whether onSuccess or onFailure is called afterwards.
 */
public interface ResponseHandler {
    
    /**
     * Called for every result, including offline misses where resp is null. parsed is null
     * whenever parsing failed or no parser was set.
     */
    boolean isSuccess(Request r,Response resp, Object parsed);

    /**
     * called if isSuccess returned true.
     */
    Object onSuccess(Request r ,Response response, Object parsed);

    /**
     * called if isSuccess returned false.
     */
    Object onFailure(Request r ,Response response, Object parsed);

}
