/*
 * Plays the content URL that the configuration holds under metadata key 103. If it is missing,
 * PlaybackAssetAccessException is thrown before the provider is registered. Otherwise it registers
 * with the router and hands the URL to startPlayer with the PLATFORM_PROVIDER id.
 */
package com.galsavio.android.uvp.player.resource_provider;

import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.resource_provider.dao.AbstractResourceProvider;

/**
 * Platform provider: plays the content URL (103) the platform gave for the video id.
 *
 * @exclude
 */
final class PlatformProvider extends AbstractResourceProvider {

    @Override
    public void loadContent(final String playerId, final ResourceConfiguration configuration) throws Exception {
        // A non-String value under key 103 fails with ClassCastException on this cast.
        final String url = (String) configuration.getMetadata(103);
        if (url == null) {
            throw new PlaybackAssetAccessException("Platform content URL is required", null);
        }
        ResourceProviderRouter.getInstance().addResourceProvider(playerId, this);
        // The provider id passed here is written into the video data by startPlayer, under
        // metadata key 903.
        startPlayer(playerId, configuration, url, ResourceProviderRouter.PLATFORM_PROVIDER);
    }
}
