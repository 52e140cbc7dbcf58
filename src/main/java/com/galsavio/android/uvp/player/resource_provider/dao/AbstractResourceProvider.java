package com.galsavio.android.uvp.player.resource_provider.dao;

import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.VideoAd;

/**
 * Base of the resource providers: keeps the player id the router starts it with and starts the
 * player on the resolved content URL.
 *
 * @exclude
 */
public abstract class AbstractResourceProvider implements ResourceProviderInterface {

    protected String playerId;
    /**
     * volatile, so a value written on one thread is seen by readers on another, such as
     * UVPAPI.isInAd.
     */
    protected volatile boolean inAd;
    /**
     * Once set, startPlayer does nothing. It is never reset here, so a stopped provider cannot
     * start playback again.
     */
    protected volatile boolean stopped;

    @Override
    public void start(final String playerId) {
        this.playerId = playerId;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public boolean isInAd() {
        return inAd;
    }

    @Override
    public boolean isInAdPod() {
        // Pods are not told apart: this returns the same flag as isInAd.
        return inAd;
    }

    @Override
    public VideoAd getCurrentAd() {
        // No ad details exist at this level, so this always returns null.
        return null;
    }

    /*************************************************************************
     * Set the content URL and type of the video data and start the player on it.
     * @param provider the provider id, recorded in the video data (metadata 903).
     *************************************************************************/
    protected void startPlayer(final String playerId, final ResourceConfiguration configuration,
                               final String url, final int provider) {
        // A load that finishes after stop, such as a late ad error callback, must not start
        // playback.
        if (stopped) {
            return;
        }
        final VideoPlayer.VideoData videoData = configuration.getVideoData();
        // The URL, the content type derived from it and the provider id all go into the video data
        // before the player starts. VideoPlayer.startPlayer receives only the video data.
        videoData.setContentUri(Util.getInternalMethodKeyTag(), url);
        videoData.setContentType(Util.getInternalMethodKeyTag(), Util.getContentType(url));
        videoData.setMetadata(Util.getInternalMethodKeyTag(), 903, provider);
        VideoPlayer.startPlayer(playerId, videoData);
    }
}
