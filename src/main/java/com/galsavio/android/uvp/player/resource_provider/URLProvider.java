/*
 * Registers itself for the player and passes the value under metadata key 103 to startPlayer
 * exactly as stored, recorded with the URL_PROVIDER id.
 */
package com.galsavio.android.uvp.player.resource_provider;

import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.resource_provider.dao.AbstractResourceProvider;

/**
 * Plays the content URL of the configuration (URL 103) as it is.
 *
 * @exclude
 */
final class URLProvider extends AbstractResourceProvider {

    @Override
    public void loadContent(final String playerId, final ResourceConfiguration configuration) {
        ResourceProviderRouter.getInstance().addResourceProvider(playerId, this);
        // No check is made on the value. startPlayer sets it as the content URI and derives the
        // content type from it.
        startPlayer(playerId, configuration, (String) configuration.getMetadata(103), ResourceProviderRouter.URL_PROVIDER);
    }
}
