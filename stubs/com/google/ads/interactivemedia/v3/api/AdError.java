/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {

    /** VAST response without ads. */
    public static final int VAST_EMPTY_RESPONSE = 1009;

    private final int errorCode;

    public AdError(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCodeNumber() {
        return errorCode;
    }
}
