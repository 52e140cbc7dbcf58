/*
 * Stand-in for the Google IMA SDK (interactivemedia v3, not served by Maven Central): ad requests
 * answer with no ads, DAI stream requests resolve the asset key to a stream URL under a base URL.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public final class StreamDisplayContainer extends BaseDisplayContainer {

    private final VideoStreamPlayer videoStreamPlayer;

    StreamDisplayContainer(final ViewGroup adContainer, final VideoStreamPlayer videoStreamPlayer) {
        super(adContainer);
        this.videoStreamPlayer = videoStreamPlayer;
    }

    public VideoStreamPlayer getVideoStreamPlayer() {
        return videoStreamPlayer;
    }
}
