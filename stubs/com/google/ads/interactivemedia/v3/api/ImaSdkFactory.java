/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public final class ImaSdkFactory {

    private static ImaSdkFactory instance;

    public static synchronized ImaSdkFactory getInstance() {
        if (instance == null) {
            instance = new ImaSdkFactory();
        }
        return instance;
    }

    public AdDisplayContainer createAdDisplayContainer(final ViewGroup adContainer) {
        return new AdDisplayContainer(adContainer);
    }

    public StreamDisplayContainer createStreamDisplayContainer(final ViewGroup adContainer, final VideoStreamPlayer player) {
        return new StreamDisplayContainer(adContainer, player);
    }

    public AdsLoader createAdsLoader(final Context context, final BaseDisplayContainer container) {
        return new AdsLoader(container);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    public StreamRequest createLiveStreamRequest(final String assetKey, final String apiKey) {
        return new StreamRequest(assetKey, apiKey);
    }
}
