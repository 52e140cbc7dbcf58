package com.galsavio.android.uvp.player.resource_provider.dao;

import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.VideoAd;

/**
 * Resolves a resource configuration to playable content and starts the player on it.
 *
 * @exclude
 */
public interface ResourceProviderInterface {

    /**
     * May throw when the configuration cannot be played, e.g. when a required content URL is
     * missing.
     */
    void loadContent(String playerId, ResourceConfiguration configuration) throws Exception;

    /**
     * Gives the provider the player id that startPlayer calls from callbacks will use.
     */
    void start(String playerId);

    void stop();

    boolean isInAd();

    boolean isInAdPod();

    VideoAd getCurrentAd();
}
