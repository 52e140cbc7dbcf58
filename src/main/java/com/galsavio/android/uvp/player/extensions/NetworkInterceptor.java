/*
 * Acts as an OkHttp interceptor for one player: it times each request, keeps a fallback cache of
 * responses for URLs that Util marks cacheable, and reports request and CDN details as player
 * events. intercept sends the request down the chain. When a cacheable request fails, it swaps in
 * a stored copy; when it succeeds, it stores the response and gives the caller a rebuilt body.
 * Next it builds a "timestamp|Cached|latency|url" record and writes latency into the video
 * metadata. At most once per CDN_CHECK_INTERVAL it can look for an X-CDN header, and it ends by
 * sending event 38. The cache map, last CDN and last CDN check time sit in ObjectStore under keys
 * ending in playerId, shared across calls.
 */
package com.galsavio.android.uvp.player.extensions;

import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.galsavio.android.uvp.player.extensions.dao.ResponseCacheElement;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkInterceptor implements Interceptor {
    private final String playerId;
    private static final String logTag = (NetworkInterceptor.class).getName();
    /**
     * Minimum gap in milliseconds (10 000) between two CDN header checks that found a value for
     * one player.
     */
    public static final long CDN_CHECK_INTERVAL = 10 * 1000;

    public NetworkInterceptor(String playerId) {
        this.playerId = playerId;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Exceptions are logged in debug mode and rethrown, so the OkHttp caller still sees the
        // failure. A null request yields a null response.
        try {
            long startTimestamp = System.currentTimeMillis();
            Request request = chain.request();
            if (request != null) {
                String requestUrl = request.url().toString();
                // Whether a request is cacheable is decided before sending, from playerId and the
                // exact URL string.
                boolean cacheableRequest = Util.isCacheableRequest(playerId, requestUrl);
                Response response = chain.proceed(request);
                
                boolean cache = false;
                if (response != null) {
                    // A failed cacheable request is answered from the cache when a stored body
                    // exists for the same URL string. Otherwise the failed response goes back
                    // unchanged.
                    if (!response.isSuccessful() && cacheableRequest) {
                        Object obj = ObjectStore.getInstance().get(Util.concatenate("UVP.requestCache_", playerId));
                        Map<String, ResponseCacheElement> requestCache = null;
                        // The per-player cache map is created on first use and put into
                        // ObjectStore, so later requests share it.
                        if (obj == null) {
                            requestCache = new HashMap<String, ResponseCacheElement>();
                            ObjectStore.getInstance().put(Util.concatenate("UVP.requestCache_",playerId), requestCache);
                        } else {
                            requestCache = (Map<String, ResponseCacheElement>) obj;
                        }
                        
                        if (requestCache.get(requestUrl) != null) {
                            ResponseCacheElement candidateResponse = requestCache.get(requestUrl);
                            if (candidateResponse.getResponseBody() != null) {
                                // The failed response is closed so that its connection is released.
                                response.close();
                                // The stored Response supplies status and headers. Its body is
                                // replaced by a new ResponseBody made from the stored content,
                                // because an OkHttp body can be read only once.
                                response = candidateResponse.getResponse();
                                try {
                                    ResponseBody responseBody = ResponseBody.create(response.body().contentType(),  candidateResponse.getResponseBody());
                                    response = response.newBuilder().body(responseBody).build();
                                    // If rebuilding throws, the stored Response is returned as it
                                    // is and the request is not reported as cached.
                                    cache = true;
                                } catch (Exception ex1) {
                                    if (UVPAPI.getInstance().isDebugMode()) {
                                        LogManager.getInstance().error(logTag, Util.concatenate("Exception (156): ", ex1.getMessage()));
                                    }
                                }
                            }
                        } else {
                            if (response.isSuccessful()) {
                                ResponseCacheElement candidateResponse = new ResponseCacheElement(response);
                                requestCache.put(requestUrl, candidateResponse);
                                try {
                                    ResponseBody responseBody = ResponseBody.create(response.body().contentType(),  candidateResponse.getResponseBody());
                                    response = response.newBuilder().body(responseBody).build();
                                } catch (Exception ex1) {
                                    if (UVPAPI.getInstance().isDebugMode()) {
                                        LogManager.getInstance().error(logTag, Util.concatenate("Exception (157): ", ex1.getMessage()));
                                    }
                                }
                            }
                        }
                    } else {
                        if (cacheableRequest) {
                            Object obj = ObjectStore.getInstance().get(Util.concatenate("UVP.requestCache_", playerId));
                            Map<String, ResponseCacheElement> requestCache = null;
                            if (obj == null) {
                                requestCache = new HashMap<String, ResponseCacheElement>();
                                ObjectStore.getInstance().put(Util.concatenate("UVP.requestCache_",playerId), requestCache);
                            } else {
                                requestCache = (Map<String, ResponseCacheElement>) obj;
                            }
                            // The response handed back to the caller gets a new body made from the
                            // element's stored content.
                            ResponseCacheElement candidateResponse = new ResponseCacheElement(response);
                            requestCache.put(requestUrl, candidateResponse);
                            // If this entry pushes the per-player cache past 1048576 (1024 ×
                            // 1024), as reported by Util.getRequestCacheSize, the new entry is
                            // removed again. Older entries are kept and only the newest response
                            // goes uncached.
                            if (Util.getRequestCacheSize(playerId) > 1048576L) {
                                requestCache.remove(requestUrl);
                            }
                            // Unlike the branch above, a failure here is not caught locally; it
                            // reaches the outer handler, which rethrows it.
                            ResponseBody responseBody = ResponseBody.create(response.body().contentType(),  candidateResponse.getResponseBody());
                            response = response.newBuilder().body(responseBody).build();
                        }
                    }
                    // Latency runs from before proceed until now, so it includes any cache work.
                    // For example, a start of 1000 and a now of 1250 give "1250|Cached|250|url"
                    // for a cached reply, or "1250||250|url" otherwise.
                    long timestamp = System.currentTimeMillis();
                    long latency = timestamp - startTimestamp;
                    Map<String, Object> networkStats = new HashMap<String, Object>();
                    StringBuilder updateStr = new StringBuilder();
                    updateStr.append(timestamp);
                    updateStr.append("|");
                    updateStr.append(cache ? "Cached" : "");
                    updateStr.append("|");
                    updateStr.append(latency);
                    updateStr.append("|");
                    updateStr.append(requestUrl);

                    networkStats.put("Network Request", updateStr.toString());

                    VideoData videoData = Util.getVideoData(playerId);
                    if (videoData != null) {
                        // Metadata key 422 receives this request's latency.
                        videoData.setMetadata(Util.getInternalMethodKeyTag(), 422, latency);
                    }

                    if (UVPAPI.getInstance().isDebugMode()) {
                        StringBuilder logStr = new StringBuilder();
                        logStr.append(latency);
                        logStr.append(" mSecs");
                        LogManager.getInstance().debug(logTag, Util.concatenate("Network Request", (cache ? "-Cached" : ""),"[",logStr.toString(),"]:", requestUrl));
                    }

                    // The CDN check runs only when three things hold: the per-player flag is
                    // present and true, the response succeeded, and more than CDN_CHECK_INTERVAL
                    // ms have passed since the last check that found a CDN. The check time is
                    // stored only when a CDN value is found.
                    Object obj = ObjectStore.getInstance().get(Util.concatenate("UVP.enableCdnHeaderCheck_", playerId));
                    if (obj != null) {
                        boolean enableCdnCheck = (boolean)obj;
                        if (enableCdnCheck) {
                            if (response.isSuccessful()) {
                                Object cdnCheckTime = ObjectStore.getInstance().get(Util.concatenate("UVP.cdnCheckTime_", playerId));
                                if (cdnCheckTime == null || ((timestamp - (long)cdnCheckTime) > CDN_CHECK_INTERVAL)) {
                                    String cdn = null;
                                    // An exact-case lookup is tried first, then header names are
                                    // compared case-insensitively by upper-casing them.
                                    if (response.header("X-CDN") != null) {
                                        cdn = response.header("X-CDN");
                                    } else {
                                        for (String name : response.headers().names()) {
                                            if (name.toUpperCase().equals("X-CDN")) {
                                                cdn = response.header(name);
                                                break;
                                            }
                                        }
                                    }
                                    if (cdn != null) {
                                        // The CDN entry has the form "timestamp|cdn", for example
                                        // "1250|edge-a".
                                        networkStats.put("CDN", Util.concatenate(timestamp,"|",cdn));
                                        ObjectStore.getInstance().put(Util.concatenate("UVP.cdnCheckTime_", playerId), timestamp);
                                        Object currentCdn = ObjectStore.getInstance().get(Util.concatenate("UVP.cdn_",playerId));
                                        // Event 35/7 is sent only when a CDN value is seen for the
                                        // first time or differs from the stored one, so repeated
                                        // checks that find the same CDN send nothing.
                                        if (currentCdn == null) {
                                            UVPEvent event = new UVPEvent(playerId, 35, 7);
                                            event.setValue(Util.getInternalMethodKeyTag(), cdn);
                                            Util.sendEventNotification(event);
                                            ObjectStore.getInstance().put(Util.concatenate("UVP.cdn_",playerId), cdn);
                                        } else if (!((String)currentCdn).equals(cdn)) {
                                            UVPEvent event = new UVPEvent(playerId, 35, 7);
                                            event.setValue(Util.getInternalMethodKeyTag(), cdn);
                                            Util.sendEventNotification(event);
                                            ObjectStore.getInstance().put(Util.concatenate("UVP.cdn_",playerId), cdn);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Event 38 is sent for every non-null response, carrying the request record
                    // and, when one was detected, the CDN entry.
                    UVPEvent event = new UVPEvent(playerId, 38);
                    event.setValue(Util.getInternalMethodKeyTag(), networkStats);
                    Util.sendEventNotification(event);
                }
                return response;
            } else {
                return null;
            }
        } catch (Exception e) {
            if (UVPAPI.getInstance().isDebugMode()) {
                LogManager.getInstance().error(logTag, Util.concatenate("Interceptor Exception: ", e.getMessage()));
            }
            throw e;
        }
    }
}
