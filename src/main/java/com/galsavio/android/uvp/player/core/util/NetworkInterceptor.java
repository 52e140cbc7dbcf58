/*
 * Handles every OkHttp request for one player: it adds DRM headers from the player's video data,
 * records the URL in the shared ObjectStore, announces segment requests, and then proceeds down
 * the chain. After a response arrives, cacheable results are stored in a per-player map kept in
 * ObjectStore. A failed cacheable request is answered from that map when an entry exists. Timing,
 * cache-hit counts and optional debug timings go into the shared statistics, and CDN events fire
 * when the X-CDN header value changes. The per-player lastSegmentDownloaded entry is extended with
 * the outcome: a response code, "->NULL", or the exception with its trace.
 */
package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.PlaybackManager;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration;
import com.galsavio.android.uvp.player.dao.StatisticData;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.exception.PlaybackException;
import com.galsavio.android.uvp.player.extensions.dao.ResponseCacheElement;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class defines a network interceptor for the HTTP request/response
 * processing.
 */
public class NetworkInterceptor implements Interceptor {

  private static final String TAG = NetworkInterceptor.class.getName();

  /**
   * Suffix for every ObjectStore key used here, so interceptors for different players keep
   * separate caches, CDN state and request traces.
   */
  private final String playerId;

  /**
   * Creates an instance of NetworkInterceptor.
   *
   * @param playerId The playerId.
   */
  public NetworkInterceptor(final String playerId) {
    this.playerId = playerId;
  }

  @Override
  public Response intercept(final Chain chain) throws IOException {
    try {
      // Taken before header handling and the network call, so the elapsed time covers the whole
      // interception up to the end of cache handling.
      long start = System.currentTimeMillis();
      final Request request = chain.request();
      // With no request, nothing is proceeded; the existing trace only gains "->NULL" and null is
      // returned to the chain.
      if (request == null) {
        final Object lastSegmentDownloaded =
            ObjectStore.getInstance().get(Util
                .concatenate("AVIA.lastSegmentDownloaded_", playerId));
        if (lastSegmentDownloaded != null) {
          ObjectStore.getInstance().put(Util
                  .concatenate("AVIA.lastSegmentDownloaded_", playerId),
              Util.concatenate(lastSegmentDownloaded, "->NULL"));
        }
        return null;
      }

      final String requestUrl = request.url().toString();

      VideoPlayer.VideoData videoData = Util.getVideoData(playerId);
      Request finalRequest = request;
      // Headers are added only when video data exists, its DRM header map is non-null, and the DRM
      // type is clear-key or standard.
      if (videoData != null && videoData.getDrm().getDrmHeaders() != null
          && (videoData.getDrm().getType() == BaseResourceConfiguration.DRM_TYPE_CLEARKEY
              || videoData.getDrm().getType() == BaseResourceConfiguration.DRM_TYPE_STANDARD)) {
        Request.Builder builder = request.newBuilder();
        Map <String, String> headerMap = videoData.getDrm().getDrmHeaders();
        for (String key : headerMap.keySet()) {
          // A header already on the request wins, and null values are skipped. For example, if
          // both the request and the map carry "Authorization", the request's own value is sent.
          if (headerMap.get(key) != null && request.header(key) == null) {
            builder.addHeader(key, headerMap.get(key));
            AviaLog.d("Network Header:" + key);
          }
        }
        finalRequest = builder.build();
      }

      // The URL is recorded before proceeding, so an exception thrown by the network call still
      // leaves this URL as the last request in the trace.
      ObjectStore.getInstance().put(Util
          .concatenate("AVIA.lastSegmentDownloaded_", playerId), requestUrl);
      AviaLog.d("Network Request Start:" + requestUrl);
      // Any URL that Util.isManifest rejects is treated as a segment and announced with the URL as
      // event data.
      if (!Util.isManifest(requestUrl)) {
        final UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_SEGMENT);
        event.setData(Util.getInternalMethodKeyTag(), () -> requestUrl);
        Util.sendEventNotification(event);
      } else {
        AviaLog.d("Manifest Request: " + requestUrl);
      }

      // Cacheability is decided from the URL before the call, so it does not depend on the
      // response.
      final boolean cacheableFlag = Util.isCacheableRequest(playerId, requestUrl);
      Response response = chain.proceed(finalRequest);
      if (response != null) {
        boolean cached = false;
        // The first branch handles successful or redirect responses and every non-cacheable
        // response. The else branch is reached only by a cacheable response that neither succeeded
        // nor redirected, and it tries to replace that response with a cached copy.
        if (response.isSuccessful() || response.isRedirect() || !cacheableFlag) {
          // Non-cacheable responses pass through unchanged; only cacheable ones are stored and
          // rebuilt.
          if (cacheableFlag) {
            Object requestCache =
                ObjectStore.getInstance().get(Util
                    .concatenate("AVIA.requestCache_", playerId));
            // The cache map is created on first use and stored per player. A ConcurrentHashMap
            // lets parallel requests read and write it.
            if (requestCache == null) {
              requestCache = new ConcurrentHashMap <String, ResponseCacheElement>();
              ObjectStore.getInstance().put(Util
                  .concatenate("AVIA.requestCache_", playerId), requestCache);
            }
            final Map <String, ResponseCacheElement> responseCache =
                (Map <String, ResponseCacheElement>) requestCache;
            // The response is later rebuilt from this element's body, because an OkHttp body can
            // be read only once; the caller receives the bytes the element holds.
            final ResponseCacheElement element = new ResponseCacheElement(response);
            responseCache.put(requestUrl, element);
            final long requestCacheSize = Util.getRequestCacheSize(playerId);
            // The limit is checked after insertion. If the size reported by
            // Util.getRequestCacheSize exceeds MAX_REQUEST_CACHE_SIZE, the entry just added is
            // dropped and older entries stay.
            if (requestCacheSize > Constants.MAX_REQUEST_CACHE_SIZE) {
              responseCache.remove(requestUrl);
            }
            try {
              final ResponseBody responseBody = response.body();
              if (responseBody != null) {
                final MediaType mediaType = responseBody.contentType();
                final ResponseBody newBody = ResponseBody.create(element.getResponseBody(), mediaType);
                if (newBody != null) {
                  response = response.newBuilder()
                      .body(newBody)
                      .build();
                } else {
                  responseCache.remove(requestUrl);
                }
              }
            } catch (Exception e) {
              // If the body cannot be rebuilt, the error is only logged and the response goes on
              // as it was.
              AviaLog.e("Interceptor Exception: " + e.getMessage(), e);
            }
          }
        } else {
          Object requestCache =
              ObjectStore.getInstance().get(Util
                  .concatenate("AVIA.requestCache_", playerId));
          if (requestCache == null) {
            requestCache = new ConcurrentHashMap <String, ResponseCacheElement>();
            ObjectStore.getInstance().put(Util
                .concatenate("AVIA.requestCache_", playerId), requestCache);
          }
          final Map <String, ResponseCacheElement> responseCache =
              (Map <String, ResponseCacheElement>) requestCache;
          // Lookup uses the exact URL string, so a URL that differs only in its query string
          // misses the cache.
          final ResponseCacheElement element = responseCache.get(requestUrl);
          if (element != null) {
            if (element.getResponseBody() != null) {
              // The failed network response is closed before the cached response replaces it. The
              // cached flag is set only once the body has been rebuilt, so a failed rebuild is not
              // counted as a hit.
              response.close();
              response = element.getResponse();
              try {
                final ResponseBody responseBody = response.body();
                if (responseBody != null) {
                  final MediaType mediaType = responseBody.contentType();
                  final ResponseBody newBody = ResponseBody.create(element.getResponseBody(), mediaType);
                  response = response.newBuilder()
                      .body(newBody)
                      .build();
                  cached = true;
                }
              } catch (Exception e) {
                AviaLog.e("Exception (156): " + e.getMessage(), e);
              }
            }
          } else if (response.isSuccessful()) {
            final ResponseCacheElement newElement = new ResponseCacheElement(response);
            responseCache.put(requestUrl, newElement);
            try {
              final ResponseBody responseBody = response.body();
              if (responseBody != null) {
                final MediaType mediaType = responseBody.contentType();
                final ResponseBody newBody = ResponseBody.create(newElement.getResponseBody(), mediaType);
                response = response.newBuilder()
                    .body(newBody)
                    .build();
              }
            } catch (Exception e) {
              AviaLog.e("Exception (157): " + e.getMessage(), e);
            }
          }
        }

        // Stop time is taken after cache handling. It also serves as the CDN check timestamp.
        long stop = System.currentTimeMillis();
        final long elapsed = stop - start;
        final StatisticData statisticData = Util.getStatisticData();
        // The counter is seeded with 0 so the long cast used on cache hits never meets a null.
        if (statisticData.getMetadata(StatisticData.CACHED_REQUEST_COUNT) == null) {
          statisticData.setMetadata(StatisticData.CACHED_REQUEST_COUNT, (long) 0);
        }

        if (cached) {
          long value = (long) statisticData.getMetadata(StatisticData.CACHED_REQUEST_COUNT);
          value = value + 1;
          statisticData.setMetadata(StatisticData.CACHED_REQUEST_COUNT, value);
        }
        videoData = Util.getVideoData(playerId);
        if (videoData != null) {
          videoData.setMetadata(Util.getInternalMethodKeyTag(), 422, elapsed);
        }

        if (cached) {
          // Cache hits are reported as manifest events with the cache sub-type, whatever kind of
          // URL was requested.
          final UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_MANIFEST, UVPEvent.EVENT_SUB_CACHE);
          event.setData(Util.getInternalMethodKeyTag(), () -> requestUrl);
          Util.sendEventNotification(event);
        }

        if (UVPAPI.getInstance().isDebugMode()) {
          final Map <String, Object> requestTimeMap = new HashMap <String, Object>();
          requestTimeMap.put("URL", requestUrl);
          requestTimeMap.put("TIME", elapsed);
          requestTimeMap.put("CACHE", cached);
          // Locking statisticData keeps concurrent interceptors from both creating the timing list
          // or appending to it at once.
          synchronized (statisticData) {
            List <Map <String, Object>> requestTiming =
                (List <Map <String, Object>>) statisticData.getMetadata(StatisticData.NETWORK_REQUEST);
            if (requestTiming == null) {
              requestTiming = new ArrayList <Map <String, Object>>();
              statisticData.setMetadata(StatisticData.NETWORK_REQUEST, requestTiming);
            }
            requestTiming.add(requestTimeMap);
          }
          String msg = Util.concatenate(elapsed, " mSecs");
          AviaLog.d("Network Request" + (cached ? "-Cached" : "") + " Complete [" + msg + "]:" + requestUrl);
        }

        final Object enableCdnHeaderCheck =
            ObjectStore.getInstance().get(Util.concatenate("AVIA.enableCdnHeaderCheck_", playerId));
        // The CDN check runs only when the per-player flag is stored as true and the response
        // succeeded, whether it came from the network or from the cache.
        if (enableCdnHeaderCheck != null && (Boolean) enableCdnHeaderCheck && response.isSuccessful()) {
          final Object cdnCheckTime =
              ObjectStore.getInstance().get(Util.concatenate("AVIA.cdnCheckTime_", playerId));
          // Throttle: a check runs when none has been recorded yet, or when more than
          // CDN_CHECK_INTERVAL milliseconds have passed since the last one. Because the time is
          // stored only when a header is found, responses without X-CDN do not delay the next
          // attempt.
          if (cdnCheckTime == null || stop - (long) cdnCheckTime > Constants.CDN_CHECK_INTERVAL) {
            // The exact name is tried first, then a case-insensitive scan of header names takes
            // the first match.
            String currentCdn = response.header("X-CDN");
            if (currentCdn == null) {
              Set <String> responseHeaders = response.headers().names();
              for (String header : responseHeaders) {
                if (header.equalsIgnoreCase("X-CDN")) {
                  currentCdn = response.header(header);
                  break;
                }
              }
            }
            if (currentCdn != null) {
              final String cdn = currentCdn;
              statisticData.setMetadata(StatisticData.CDN, cdn);
              ObjectStore.getInstance().put(Util.concatenate("AVIA.cdnCheckTime_", playerId), stop);
              final Object storedCdn = ObjectStore.getInstance().get(Util.concatenate("AVIA.cdn_", playerId));
              // An event fires on the first detected value and whenever the value differs from the
              // stored one. A repeated identical value refreshes the statistic and check time but
              // sends no event.
              if (storedCdn == null) {
                final UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_CDN, UVPEvent.EVENT_SUB_DATA);
                event.setData(Util.getInternalMethodKeyTag(), () -> cdn);
                Util.sendEventNotification(event);
                ObjectStore.getInstance().put(Util.concatenate("AVIA.cdn_", playerId), cdn);
              } else if (!storedCdn.equals(cdn)) {
                final UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_CDN, UVPEvent.EVENT_SUB_DATA);
                event.setData(Util.getInternalMethodKeyTag(), () -> cdn);
                Util.sendEventNotification(event);
                ObjectStore.getInstance().put(Util.concatenate("AVIA.cdn_", playerId), cdn);
              }
            }
          }
        }
      }
      // On normal completion the trace becomes, for example, "url->200". It is only extended if an
      // entry exists.
      final Object lastSegmentDownloaded =
          ObjectStore.getInstance().get(Util
              .concatenate("AVIA.lastSegmentDownloaded_", playerId));
      if (lastSegmentDownloaded != null) {
        ObjectStore.getInstance().put(Util
                .concatenate("AVIA.lastSegmentDownloaded_", playerId),
            Util.concatenate(lastSegmentDownloaded, "->", response.code()));
      }
      return response;
    } catch (InterruptedIOException e) {
      AviaLog.w("Interceptor Warning: " + e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      AviaLog.e("Interceptor Exception: " + e.getMessage(), e);
      final Object lastSegmentDownloaded =
          ObjectStore.getInstance().get(Util
              .concatenate("AVIA.lastSegmentDownloaded_", playerId));
      if (lastSegmentDownloaded != null) {
        ObjectStore.getInstance().put(Util
                .concatenate("AVIA.lastSegmentDownloaded_", playerId),
            Util.concatenate(lastSegmentDownloaded, "->Exception:", e.getMessage(),
                "->Trace:", Util.getCallStack(e)));
      }
      PlaybackManager.getInstance().setWarning(playerId, "Playback Error",
          e.getMessage(), new PlaybackException("Playback Error", e), Constants.NO_ERROR_CODE);
      throw e;
    }
  }
}
