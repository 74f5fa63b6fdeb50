package com.elmetia.cache;

/**
 * Any class implements this interface will be a response parser.
 */
public interface ResponseParser {

    /**
     * @param response - raw response got from network or cache
     * @return Not null if parse succeeded, Null if failed.
     */
    public Object parse(Request request, Response response);

    
}
