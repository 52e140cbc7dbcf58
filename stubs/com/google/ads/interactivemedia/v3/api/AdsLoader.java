/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Requests ads and DAI streams. Answers arrive on the main thread: an ad request ends with the
 * "no ads" error (VAST response without ads); a stream request hands the stream URL
 * (system property ima.dai.baseUrl, default the DAI live HLS address, + asset key +
 * "/master.m3u8") to the container's stream player.
 */
public final class AdsLoader {

    public static final String DAI_BASE_URL = "https://dai.google.com/linear/hls/event/";

    private final BaseDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean released;

    AdsLoader(final BaseDisplayContainer container) {
        this.container = container;
    }

    public void addAdErrorListener(final AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        handler.post(() -> {
            if (released) {
                return;
            }
            final AdErrorEvent event = new AdErrorEvent(new AdError(AdError.VAST_EMPTY_RESPONSE, "No ads in the VAST response"));
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                listener.onAdError(event);
            }
        });
    }

    public void requestStream(final StreamRequest request) {
        // The API key and ad tag parameters go unused; the real SDK asks the DAI server for the
        // stream URL.
        final String url = System.getProperty("ima.dai.baseUrl", DAI_BASE_URL) + request.getAssetKey() + "/master.m3u8";
        handler.post(() -> {
            if (!released) {
                ((StreamDisplayContainer) container).getVideoStreamPlayer().loadUrl(url, new ArrayList<HashMap<String, String>>());
            }
        });
    }

    public void release() {
        released = true;
    }
}
