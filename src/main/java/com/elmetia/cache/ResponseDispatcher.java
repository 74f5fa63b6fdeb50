/*
 * Queues requests on worker threads and runs each through a fixed pipeline. enqueue records the
 * request in pendingTasks and hands a RequestTask to an executor, whose run calls process. process
 * asks the interceptors, then the cache, then the network client for a Response, parses it, lets
 * the request's handler judge it, and reports the outcome to the cache, the listeners and the
 * request. The static thread pool is shared by every dispatcher, while pendingTasks belongs to
 * each instance and is pruned in enqueue and cancel. When a stale-allowed cached result is served,
 * process enqueues the same request again to refresh the cache.
 */
package com.elmetia.cache;

import android.annotation.SuppressLint;

import com.elmetia.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ResponseDispatcher {
    public static ThreadPoolExecutor threadPool;
    public NetCache cacheStore = new NetCache();
    public CacheDelegate client;
    public ArrayList<RequestInterceptor> interceptors = new ArrayList<RequestInterceptor>();
    public ArrayList<ResponseHandler2> listeners = new ArrayList<ResponseHandler2>();
    public CopyOnWriteArrayList<Request> pendingTasks = new CopyOnWriteArrayList<Request>();

    public ResponseDispatcher() {
    }

    public synchronized CacheDelegate getClient() {
        if (client == null) {
            // Built lazily, so the connector comes into being only when a request first misses the
            // interceptors and the cache.
            client = new CacheDelegate(new ApacheNetConnector());
        }
        return client;
    }

    @SuppressLint("NewApi")
    public static ThreadPoolExecutor getThreadPool() {
        if (threadPool == null) {
            // Because the queue is bounded, a third thread starts only once 50 tasks are waiting.
            // With 3 threads busy and 50 queued, the next execute is rejected, and enqueue turns
            // that into offline processing.
            threadPool = new ThreadPoolExecutor(2, 3, 10, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(50));
            // allowCoreThreadTimeOut needs API level 9; with it, every thread ends after 10 idle
            // seconds instead of two staying alive.
            if (android.os.Build.VERSION.SDK_INT > 8) {
                threadPool.allowCoreThreadTimeOut(true);
            }
            threadPool.setThreadFactory(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "ElmeTia Network Thread");
                }
            });
        }
        return threadPool;
    }

    /**
     * Returns true for any non-null request, including one the executor rejected and that was then
     * processed offline on the caller's thread.
     */
    public boolean enqueue(final Request request) {
        boolean requested = false;
        if (request != null) {
            ExecutorService threadpool;
            // A request's own executor overrides the shared pool. cancel scans only the shared
            // pool's queue, so such requests are reached only through pendingTasks.
            if (request.executor != null) {
                threadpool = request.executor;
            } else {
                threadpool = getThreadPool();
            }
            final RequestTask task = new RequestTask(request);
            synchronized (pendingTasks) {
                try {
                    // The request is listed before execute, so a cancel that arrives while the
                    // task is being handed over already finds it.
                    pendingTasks.add(request);
                    NetLog.logRequest(request, "addedTask");
                    threadpool.execute(task);
                } catch (Exception e) {
                    pendingTasks.remove(request);
                    NetLog.logRequest(request, "removedTask-QueueOverFlow");
                    // The queue is full, so the request runs now on the calling thread with
                    // offLine true, and only the interceptors and the cache can answer it.
                    process(request, true);
                }
                removeFinished();
            }
            requested = true;
        }
        return requested;
    }

    /**
     * Collects finished or canceled requests first and removes them afterwards, so the scan and
     * the removals stay separate.
     */
    public synchronized void removeFinished() {
        ArrayList<Request> finisheds = null;

        for (Request r : pendingTasks) {
            if (r.finished || r.canceled) {
                if (finisheds == null) {
                    finisheds = new ArrayList<Request>();
                }
                finisheds.add(r);
            }
        }
        if (finisheds != null) {
            for (Request r : finisheds) {
                pendingTasks.remove(r);
            }
        }
    }

    /**
     * Runs one request to completion on the current thread. It returns false except on a
     * cache-refresh pass, which returns true right after the cache is told.
     */
    public boolean process(final Request request, boolean offLine) {
        boolean requested = false;
        request.prepare();
        if (null == request.handler) {
            // Without a handler nothing is fetched; the request is told of a failure with null
            // results.
            request.notifyResponse(false, null, null);
        } else {
            Response resp = null;
            boolean networked = false;
            if (interceptors != null) {
                for (RequestInterceptor interceptor : interceptors) {
                    // Interceptors are asked in the order they were added. The first non-null
                    // Response ends the search and skips both the cache and the network.
                    resp = interceptor.interceptRequest(request);
                    if (resp != null) {
                        break;
                    }
                }
            }
            if (resp == null && cacheStore != null) {
                resp = cacheStore.interceptRequest(request);
            }
            // Offline processing never touches the network, so resp can still be null below.
            if (resp == null && !offLine) {
                NetLog.logRequest(request, "connect");
                final long start = System.currentTimeMillis();
                resp = getClient().interceptRequest(request);
                final long end = System.currentTimeMillis();
                if (Logger.loggable) {
                    NetLog.logRequest(request, "duration", (end - start) + "ms");
                }
                NetLog.logRequest(request, "response");
                // Marks a network answer so that the stale-cache refresh at the end is not started
                // for it.
                networked = true;
            }
            Object obj = null;
            Object successResult = null;
            Object failureResult = null;
            final ResponseParser parser = request.parser;
            if (parser != null) {
                // The parser receives resp even when it is null; JsonResponseParser, for one,
                // returns null in that case.
                obj = parser.parse(request, resp);
            }
            final ResponseHandler handler = request.handler;
            // The handler decides success even for a null resp, and that choice picks whether
            // onSuccess or onFailure produces a result.
            final boolean success = handler.isSuccess(request, resp, obj);
            // an offline request without a cached response has no response object
            if (resp != null) {
                resp.success = success;
            }
            if (success) {
                successResult = handler.onSuccess(request, resp, obj);
            } else {
                failureResult = handler.onFailure(request, resp, obj);
            }
            // the cache sees every result first
            if (cacheStore != null) {
                // The cache hears the outcome before the listeners and the request do.
                cacheStore.onResponse(request, resp, obj, success, successResult, failureResult);
                // A refresh pass stops here, so listeners and the request's callback are told only
                // once, on the first pass.
                if (request.getExtraBoolean("DefaultHandler.updateForCache", false)) {
                    // this is a request object only generated to update cache,
                    // should only be used to notify cache.
                    return true;
                }
            }
            if (listeners != null) {
                for (ResponseHandler2 handler2 : listeners) {
                    handler2.onResponse(request, resp, obj, success, successResult, failureResult);
                }
            }

            // This check matters only when cacheStore is null, because otherwise a refresh pass
            // has already returned above.
            if (!request.getExtraBoolean("DefaultHandler.updateForCache", false)) {
                request.notifyResponse(success, successResult, failureResult);
            }
            // Example: a CacheableRequest with an expire time and useStaleCache gets a cache hit.
            // It is answered from the cache now, then flagged updateForCache with clearCache set
            // and queued again, and that second pass stops once the cache is updated.
            if (success && !networked) {
                if (request instanceof CacheableRequest) {
                    final CacheableRequest cr = (CacheableRequest) request;
                    if (cr.expireTimeSet && cr.useStaleCache) {
                        request.putExtra("DefaultHandler.updateForCache", Boolean.valueOf(true));
                        cr.clearCache = true;
                        enqueue(request);
                    }
                }

            }
        }
        return requested;
    }

    /**
     * Wraps a request for the executor; cancel reads the request back from queued tasks by casting
     * to this type.
     */
    class RequestTask implements Runnable {
        Request request;

        RequestTask(Request req) {
            request = req;
        }

        @Override
        public void run() {
            // Worker runs always allow the network.
            process(request, false);
        }
    }

    public void addInterceptor(final RequestInterceptor interceptor) {
        // Null and already-present interceptors, compared by equals, are ignored, so each one is
        // asked at most once per request.
        if (interceptor != null && !interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
        }
    }

    public void addListener(final ResponseHandler2 listener) {
        // Null and duplicate listeners are ignored, so each is notified once per result.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Cancels every request with this tag in two steps. Matching tasks in the shared pool's queue
     * are cancelled and pulled out so they never run, and then matching entries in pendingTasks
     * are cancelled and unlisted.
     */
    public void cancel(final int tag) {
        // when this function is called, we take it that previous request is no
        // longer valid,
        // cancel previous request task and triger its following flow.

        // first cancel all waiting tasks in pool
        final ThreadPoolExecutor threadpool = getThreadPool();
        ArrayList<Runnable> toremove = null;
        for (Runnable r : threadpool.getQueue()) {
            final RequestTask t = (RequestTask) r;
            final Request request = t.request;
            // Matching is by tag equality, so one call can cancel several requests.
            if (request.tag == tag) {
                NetLog.logRequest(request, "cancelFromWaitingQueue");
                request.cancel();
                if (toremove == null) {
                    toremove = new ArrayList<Runnable>();
                }
                toremove.add(r);
            }
        }
        if (toremove != null) {
            for (Runnable r : toremove) {
                // Removed after the loop rather than during it, so the queue is not changed while
                // it is being iterated.
                threadpool.remove(r);
            }
            toremove.clear();
        }

        ArrayList<Request> canceledrequest = null;
        synchronized (pendingTasks) {
            Logger.debug("KTNetResponseDispatcher", "KTNet- debug cancel task");
            for (Request request : pendingTasks) {
                if (request.tag == tag) {
                    request.cancel();
                    NetLog.logRequest(request, "cancelFromTaskList");
                    if (canceledrequest == null) {
                        canceledrequest = new ArrayList<Request>();
                    }
                    canceledrequest.add(request);
                }
            }
            if (canceledrequest != null) {
                for (Request t : canceledrequest) {
                    pendingTasks.remove(t);
                }
            }
        }
    }

}
