/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.HashMap;
import java.util.Map;

public final class StreamRequest {

    private final String assetKey;
    private final String apiKey;
    private final Map<String, String> adTagParameters = new HashMap<>();

    StreamRequest(final String assetKey, final String apiKey) {
        this.assetKey = assetKey;
        this.apiKey = apiKey;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public void setAdTagParameters(final Map<String, String> parameters) {
        adTagParameters.clear();
        adTagParameters.putAll(parameters);
    }
}
