/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdErrorEvent {

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError error;

    AdErrorEvent(final AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }
}
