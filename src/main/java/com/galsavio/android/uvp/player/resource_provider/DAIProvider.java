/*
 * Plays a Google DAI live stream: loadContent builds an IMA stream request and sends it through an
 * AdsLoader. The IMA SDK then calls loadUrl on this object, the VideoStreamPlayer of the display
 * container, with the stream URL, and loadUrl starts playback with the stored configuration. stop
 * releases the loader.
 */
package com.galsavio.android.uvp.player.resource_provider;

import android.view.ViewGroup;

import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.DAIResourceConfiguration;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.exception.UnSupportedException;
import com.galsavio.android.uvp.player.resource_provider.dao.AbstractResourceProvider;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google DAI provider: requests the live stream of the asset key (102, or 100) with the API key
 * (201) and the ad parameters, then plays the stream URL the DAI SDK hands back.
 *
 * @exclude
 */
final class DAIProvider extends AbstractResourceProvider implements VideoStreamPlayer {

    private ResourceConfiguration configuration;
    private AdsLoader adsLoader;

    @Override
    public void loadContent(final String playerId, final ResourceConfiguration configuration) throws Exception {
        // The check runs before the configuration is stored or the provider registered, so a
        // rejected VoD request leaves this provider unregistered and without an AdsLoader.
        if (!configuration.getVideoData().getLiveFlag()) {
            throw new UnSupportedException("DAI VoD is not supported", null);
        }
        this.configuration = configuration;
        ResourceProviderRouter.getInstance().addResourceProvider(playerId, this);

        // The DAI_ID value wins when present, otherwise P_ID is used; whichever is chosen must be
        // a String or the cast throws ClassCastException.
        final String assetKey = (String) (configuration.getMetadata(DAIResourceConfiguration.DAI_ID) != null ? configuration.getMetadata(DAIResourceConfiguration.DAI_ID) : configuration.getMetadata(DAIResourceConfiguration.P_ID));
        // An AD_UI_CONTAINER given in the configuration takes precedence over the container stored
        // in ObjectStore under the player's key.
        final ViewGroup adContainer = (ViewGroup) (configuration.getMetadata(DAIResourceConfiguration.AD_UI_CONTAINER) != null ? configuration.getMetadata(DAIResourceConfiguration.AD_UI_CONTAINER)
                : ObjectStore.getInstance().get(Util.concatenate("AVIA.adContainer_", playerId)));
        final ImaSdkFactory factory = ImaSdkFactory.getInstance();
        // Passing this as the VideoStreamPlayer is what routes the stream URL back to loadUrl.
        final StreamDisplayContainer container = factory.createStreamDisplayContainer(adContainer, this);
        adsLoader = factory.createAdsLoader(Util.getContext(playerId), container);
        final StreamRequest request = factory.createLiveStreamRequest(assetKey, (String) configuration.getMetadata(DAIResourceConfiguration.API_KEY));
        final Map<String, String> adParams = ResourceProviderRouter.getInstance().getAdParams(playerId);
        // Ad tag parameters are set only when the router holds some for this player.
        if (adParams != null) {
            request.setAdTagParameters(adParams);
        }
        adsLoader.requestStream(request);
    }

    @Override
    public void loadUrl(final String url, final List<HashMap<String, String>> subtitles) {
        // Subtitles from the SDK are not used; playerId comes from the base class and
        // configuration is the one stored by loadContent, so this call must follow it.
        startPlayer(playerId, configuration, url, ResourceProviderRouter.DAI_PROVIDER);
    }

    @Override
    public void stop() {
        super.stop();
        // adsLoader is still null when loadContent threw before creating it, as for VoD content.
        if (adsLoader != null) {
            adsLoader.release();
        }
    }
}
