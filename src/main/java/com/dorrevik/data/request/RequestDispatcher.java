/*
 * Keeps one Volley queue for the whole process, built on first use, with no disk cache and
 * HttpURLConnection as the transport.
 */
package com.dorrevik.data.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/** The SDK's one request queue (answers are never cached: each asks the server). */
public class RequestDispatcher {

    private static RequestQueue queue;

    /**
     * Synchronized so that two first callers cannot each build and start a queue.
     */
    public static synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            // The queue is started only here and never stopped, so later callers reuse its
            // threads.
            queue.start();
        }
        return queue;
    }

    public static void enqueue(Context context, Request<?> request) {
        getQueue(context).add(request);
    }
}
