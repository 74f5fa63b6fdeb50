/*
 * Loads native ads from the mediation server and fires their tracking URLs. The singleton adapter
 * creates ElmeTiaAd units, passes load requests to them, and reports itself ready to
 * PromotionManager once the advertising ID fetch calls back on the main thread. Each ElmeTiaAd
 * requests one ad with its size and per-network show counts, keeps the first returned AdItem, and
 * builds its view from templates. It fires the item's load, show and click URLs through one static
 * executor and response handler, created on first send and shared by all units. A failed tracking
 * request loses one retry and is kept in a shared retry list until its retries run out.
 */
package com.elmetia.ads.mediation;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.elmetia.ads.PromoteUnit;
import com.elmetia.ads.PromotionManager;
import com.elmetia.ads.UnitLoader;
import com.elmetia.ad.identifier.AdTracking;
import com.elmetia.ads.mediation.response.AdResponse;
import com.elmetia.ad.view.AdViewBuilder;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.cache.Response;
import com.elmetia.cache.ResponseDispatcher;
import com.elmetia.cache.ResponseHandler;
import com.elmetia.common.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ElmeTiaMediationAdapter implements UnitLoader {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    public static ElmeTiaMediationAdapter instance;
    /**
     * Stays 0 until the advertising ID callback runs, then becomes 1; getPriority returns it, so
     * the adapter reports priority 0 until initialization finishes.
     */
    public int initStatus;

    /**
     * Synchronized so that concurrent first calls still create only one adapter.
     */
    public static synchronized ElmeTiaMediationAdapter getInstance() {
        if (instance == null) {
            instance = new ElmeTiaMediationAdapter();
        }
        return instance;
    }

    @Override
    public String getUnitKey() {
        return "ElmeTiaMediation";
    }

    @Override
    public PromoteUnit createUnit(Context context, int width, int height, String adId) {
        ElmeTiaAd ad = new ElmeTiaAd(context);
        // The size is stored on the unit and sent later by load as ad_unit_width and
        // ad_unit_height.
        ad.adWidth = width;
        ad.adHeight = height;
        return ad;
    }

    @Override
    public void loadUnit(PromoteUnit unit, LoadCallback callback) {
        // A null unit is ignored; a non-null unit is cast, so it must be an ElmeTiaAd created by
        // createUnit.
        if (unit != null) {
            ((ElmeTiaAd) unit).load(callback);
        }
    }

    @Override
    public int getPriority() {
        return initStatus;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public void initialize(final Context context) {
        // The handler is bound to the main looper, so the status change and the PromotionManager
        // notice run on the main thread whenever the ID fetch posts its message.
        AdTracking.fetchAdvertisingId(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                initStatus = 1;
                PromotionManager.onProviderStatusChanged(context, ElmeTiaMediationAdapter.this, initStatus);
                return false;
            }
        }));
    }

    /**
     * One ad slot. It holds at most one AdItem at a time and tracks whether its impression and
     * click URLs have already fired for the current load.
     */
    public static class ElmeTiaAd extends PromoteUnit {
        public Context context;
        public View adView;
        public int adWidth, adHeight;
        public AdResponse.AdItem adData;
        /**
         * Both flags are cleared by every setLoaded call, so each fresh load fires its show and
         * click URLs at most once.
         */
        public boolean impressionTracked;
        public boolean clickTracked;

        public ElmeTiaAd(Context context) {
            this.context = context;
        }

        @Override
        public long getExpiryMillis() {
            // 30分钟
            return 30 * 60 * 1000;
        }

        @Override
        public String getServiceName() {
            // Once data has loaded, this is the network code from the server response; before
            // that, the value comes from PromoteUnit.
            return adData == null ? super.getServiceName() : adData.networkCode;
        }

        @Override
        public synchronized View createView(Context context, Map templates) {
            // The built view is cached; onReset and a successful setLoaded clear the cache so that
            // the next call builds a fresh view.
            if (adView != null) {
                return adView;
            }

            // A view is built only when the unit is loaded and has data; in every other case the
            // result is null.
            if (this.status == STATUS_LOADED && adData != null) {
                final View[] views = AdViewBuilder.getInstance().buildViews(context, this, templates);
                if (views != null && views.length > 0) {
                    adView = views[0];
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAdClicked();
                        }
                    };

                    // Normally the whole root view is clickable. When full click is disabled for
                    // the network, the listener goes on every other returned view instead. For
                    // example, views of [root, title, button] give title and button the listener
                    // and leave root without one. Null entries are skipped.
                    if (!PromotionManager.isFullClickDisabled(adData.networkCode)) {
                        adView.setOnClickListener(listener);
                    } else {
                        for (View view : views) {
                            if (adView != view && view != null) {
                                view.setOnClickListener(listener);
                            }
                        }
                    }
                    return adView;
                }
            }
            return null;
        }

        /**
         * Static, so it is shared by all units. Failed tracking requests that still have retries
         * left are kept here, and the list is synchronized because callbacks may add to it from
         * other threads.
         */
        public static List<TrackingRequest> retryQueue = Collections.synchronizedList(new ArrayList());
        public static ResponseHandler responseHandler;
        public static ThreadPoolExecutor requestExecutor;

        public static class TrackingRequest {
            String url;
            Map<String, String> headers;
            /**
             * isValid accepts retries down to 0. So 3 becomes 2, 1 and then 0 after the first
             * three failures, and the request is still kept; the fourth failure takes it to -1 and
             * drops it.
             */
            int retries = 3;

            public boolean isValid() {
                return retries >= 0 && !TextUtils.isEmpty(url);
            }
        }

        /**
         * Synchronized so that the lazy creation of the shared executor and handler happens only
         * once. A request that is already invalid is not sent at all.
         */
        public static synchronized void sendTrackingRequest(final TrackingRequest request) {
            if (!request.isValid()) {
                return;
            }

            try {
                if (requestExecutor == null) {
                    BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(30);
                    // One worker thread, with at most 30 tasks waiting in its bounded queue; core
                    // and maximum size are both 1.
                    requestExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, queue);
                }

                if (responseHandler == null) {
                    responseHandler = new ResponseHandler() {
                        @Override
                        public boolean isSuccess(Request request, Response executeResult, Object parseResult) {
                            // Only HTTP 200 counts as success. Both outcomes pass the parsed
                            // result through unchanged.
                            return executeResult.statusCode == 200;
                        }

                        @Override
                        public Object onSuccess(Request request, Response executeResult, Object parseResult) {
                            return parseResult;
                        }

                        @Override
                        public Object onFailure(Request request, Response executeResult, Object parseResult) {
                            return parseResult;
                        }
                    };
                }

                Request req = new Request();
                req.setUrl(request.url);
                req.executor = requestExecutor;
                req.handler = responseHandler;

                // The response's HTTP header map is passed to the request through putParam, one
                // entry per key.
                if (request.headers != null) {
                    for (String key : request.headers.keySet()) {
                        req.putParam(key, request.headers.get(key));
                    }
                }

                req.addListener(new RequestListenerAdapter() {
                    @Override
                    public void onResult(Request originRequest, boolean success, Object data, Object extraMessage) {
                        if (!success) {
                            retryOrDrop(request);
                        }
                    }
                });

                new ResponseDispatcher().enqueue(req);
            } catch (Exception e) {
                // An exception while building or enqueueing the request also counts as a failed
                // attempt.
                retryOrDrop(request);
            }
        }

        public static void retryOrDrop(TrackingRequest request) {
            // The retry count is decreased before the check. contains compares this exact request
            // object, so one request never appears twice in the list.
            request.retries -= 1;
            if (request.isValid()) {
                if (!retryQueue.contains(request)) {
                    retryQueue.add(request);
                }
            } else {
                // Once its retries are used up, the request is taken out of the shared list.
                retryQueue.remove(request);
            }
        }

        /**
         * Each macro works on the text returned by the one before it, in list order. Null data or
         * a null macro list returns the text unchanged.
         */
        public static String replaceMacros(Context context, String text, AdResponse.AdItem data) {
            if (data != null && data.replacements != null) {
                for (AdResponse.AdItem.Macro macro : data.replacements) {
                    text = macro.resolve(context, text);
                }
            }
            return text;
        }

        /**
         * Sends one tracking request per URL, after macro substitution. adData must be set,
         * because its headers are read for every URL.
         */
        public void trackUrls(Context context, List<String> urls) {
            if (urls != null) {
                for (String url : urls) {
                    TrackingRequest request = new TrackingRequest();
                    request.url = replaceMacros(context, url, adData);
                    request.headers = adData.headers;
                    sendTrackingRequest(request);
                }
            }
        }

        @Override
        public void setLoaded(boolean loaded) {
            // The flags are reset on both success and failure. On success, the cached view is
            // dropped and the load URLs are fired, so adData must already hold the new item.
            super.setLoaded(loaded);

            clickTracked = impressionTracked = false;
            if (loaded) {
                adView = null;
                trackUrls(context, adData.loadUrls);
            }
        }

        @Override
        public void reportImpression() {
            super.reportImpression();

            // super.reportImpression runs on every call, but the show URLs fire only on the first
            // call after each load.
            if (!impressionTracked) {
                impressionTracked = true;
                trackUrls(context, adData.showUrls);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

            // The landing URL opens on every click unless the item asks for in-app opening; click
            // URLs still fire only on the first click.
            if (!adData.inAppOpen) {
                AppUtils.openUrl(adData.landingUrl);
            }

            if (!clickTracked) {
                clickTracked = true;
                trackUrls(context, adData.clickUrls);
            }
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public String getKey() {
            // Null when no loader is attached to the unit.
            return loader != null ? loader.getUnitKey() : null;
        }

        @Override
        public void destroy() {
            adData = null;
            context = null;
        }

        @Override
        public Object getGroupKey() {
            // The AdItem serves as the group key, so units that share one item (see isDuplicate)
            // fall into the same group.
            return adData;
        }

        @Override
        public boolean isDuplicate(PromoteUnit unit) {
            // When this unit has data, the other ElmeTia unit is given the same AdItem and counts
            // as a duplicate. A unit without data never matches.
            if (adData != null && unit instanceof ElmeTiaAd) {
                ElmeTiaAd new_unit = (ElmeTiaAd) unit;
                new_unit.adData = adData;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Requests exactly one ad for this space, then fills adData and calls back through the
         * callback, which may be null.
         */
        public void load(final LoadCallback callback) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("ad_unit_width", String.valueOf(adWidth));
            params.put("ad_unit_height", String.valueOf(adHeight));
            params.put("ad_num", String.valueOf(1));
            params.put("ad_space_code", manager.config.code);

            Map<String, PromotionManager.AdStat> statMap = PromotionManager.adStats;
            StringBuilder builder = new StringBuilder(statMap.size());
            // Builds key:shows pairs joined by commas, skipping keys for which isAdMobNative is
            // true. For example, networks a with 3 shows and b with 0 give "a:3,b:0". When no key
            // is left, the parameter is left out.
            for (String key : statMap.keySet()) {
                if (!PromotionManager.isAdMobNative(key)) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(key);
                    builder.append(':');
                    builder.append(statMap.get(key).shows);
                }
            }
            if (builder.length() > 0) {
                params.put("adnetwork_load_statistics", builder.toString());
            }

            AdTracking.sendAdRequest(params, new RequestListenerAdapter() {

                @Override
                public void onResult(Request request, boolean success, Object adResponse, Object extraMessage) {
                    if (success) {
                        AdResponse response = (AdResponse) adResponse;
                        // A successful reply that contains no ads is treated as a failed load.
                        if (response.ads.isEmpty()) {
                            setLoaded(false);
                            if (callback != null) callback.onFailed(ElmeTiaAd.this);
                        } else {
                            // Only the first ad is used. adData must be set before
                            // setLoaded(true), which reads its load URLs. The status is then set
                            // to STATUS_LOADED, which createView requires before it builds a view.
                            adData = response.ads.get(0);
                            setLoaded(true);
                            status = STATUS_LOADED;
                            if (callback != null) callback.onLoaded(ElmeTiaAd.this);
                        }
                    } else {
                        setLoaded(false);
                        if (callback != null) callback.onFailed(ElmeTiaAd.this);
                    }
                }
            });
        }

        @Override
        public void onReset() {
            // Clearing the cache makes the next createView call build a new view from the current
            // data.
            adView = null;
        }

        @Override
        public CharSequence getText(int id) {
            if (adData != null) {
                // Ids 1 to 5 return title, extra text, description, icon URL and image URL. Any
                // other id, or a unit without data, returns null.
                switch (id) {
                    case 1:
                        return adData.title;
                    case 2:
                        return adData.extraText;
                    case 3:
                        return adData.description;
                    case 4:
                        return adData.iconUrl;
                    case 5:
                        return adData.imageUrl;
                }
            }
            return null;
        }

        @Override
        public int getViewType() {
            // Returns 2 when the unit has no data.
            return adData != null ? adData.adType : 2;
        }
    }
}
