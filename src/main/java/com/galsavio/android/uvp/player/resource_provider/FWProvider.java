/*
 * Resolves a content URL from the configuration and starts the player on it, with a check for the
 * FreeWheel ad library. The URL must be present, or PlaybackAssetAccessException is thrown before
 * anything is registered. The provider is then registered with the router for the player, and the
 * library probe only decides whether a warning is logged. Playback is handed to the inherited
 * startPlayer.
 */
package com.galsavio.android.uvp.player.resource_provider;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.util.Constants;
import com.galsavio.android.uvp.player.dao.FWResourceConfiguration;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.resource_provider.dao.AbstractResourceProvider;

/**
 * FreeWheel provider: plays the content URL (103); ads need the FreeWheel SDK, without it the
 * content plays without ads.
 *
 * @exclude
 */
final class FWProvider extends AbstractResourceProvider {

    @Override
    public void loadContent(final String playerId, final ResourceConfiguration configuration) throws Exception {
        // The value under the FreeWheel URL key is cast to String, so a non-String value there
        // fails with ClassCastException.
        final String url = (String) configuration.getMetadata(FWResourceConfiguration.URL);
        // Checked before registration, so a missing URL leaves the router without this provider
        // for the player.
        if (url == null) {
            throw new PlaybackAssetAccessException("Content URL is required", null);
        }
        // Registration comes before startPlayer, so the router already knows this provider when
        // playback starts.
        ResourceProviderRouter.getInstance().addResourceProvider(playerId, this);
        try {
            // Class.forName only probes for the FreeWheel library. Whether it is found or not,
            // execution reaches the same startPlayer call.
            Class.forName(Constants.FREEWHEEL_AD_LIB_CHECK_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            AviaLog.w("FreeWheel SDK not present: content plays without ads");
        }
        // startPlayer does nothing once stop() has run. Otherwise it writes the URL, its content
        // type and the FW_PROVIDER id into the video data and starts the VideoPlayer.
        startPlayer(playerId, configuration, url, ResourceProviderRouter.FW_PROVIDER);
    }
}
