/*
 * Sends one request through Volley and turns the UTF-8 body of the reply into an instance of type,
 * using a shared Gson. Volley calls getParams to build the form body and parseNetworkResponse on a
 * worker thread, then calls deliverResponse with the parsed object; failures go to the error
 * listener handed to super.
 */
package com.dorrevik.data.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request to the platform server whose JSON answer is read with Gson into the given class.
 * Method 0 is GET, 1 is POST; postParams (may be null) are sent as the form body.
 */
public class JsonRequest<T> extends Request<T> {

    /**
     * One Gson serves every request, since a Gson instance can be shared across Volley's worker
     * threads.
     */
    private static final Gson GSON = new Gson();

    private final Response.Listener<T> listener;
    private final Map<String, String> postParams;
    private final Class<T> type;

    public JsonRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener,
            Map<String, String> postParams, Class<T> type) {
        super(method, url, errorListener);
        this.listener = listener;
        this.postParams = postParams;
        this.type = type;
        // Each reply is fetched afresh, which matches the cache-less queue in RequestDispatcher.
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads this only for methods that carry a body, such as POST; for GET (0) the map
        // is ignored, and null gives an empty body.
        return postParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the Content-Type header names.
            String json = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(GSON.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            // Malformed JSON becomes a ParseError, which Volley hands to the error listener
            // instead of the listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener the parsed reply is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
