/*
 * Requests Google IMA ads for the ad tag, after URL substitution, then starts the content when the
 * request reports an error. loadContent keeps the configuration and the AdsLoader in fields,
 * because the content is started later from the onAdError callback and the loader is released in
 * stop(). Without an ad tag, the content starts at once. The content start reads the inherited
 * playerId field, which only start(playerId) sets, so start must run before content can play.
 */
package com.galsavio.android.uvp.player.resource_provider;

import android.view.ViewGroup;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.UrlSubstition;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.ApplicationData;
import com.galsavio.android.uvp.player.dao.IMAResourceConfiguration;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.SessionData;
import com.galsavio.android.uvp.player.resource_provider.dao.AbstractResourceProvider;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

/**
 * Google IMA provider: requests the ads of the ad tag (600, after URL substitutions) in the ad
 * container, then plays the content URL (103). Content plays when the ad request ends without ads.
 *
 * @exclude
 */
final class IMAProvider extends AbstractResourceProvider implements AdErrorEvent.AdErrorListener {

    /**
     * Saved by loadContent so that startContent, called later from onAdError, can still reach the
     * content URL and video data.
     */
    private ResourceConfiguration configuration;
    /**
     * Stays null when no ad tag was given, which is why stop() checks it before calling release.
     */
    private AdsLoader adsLoader;

    @Override
    public void loadContent(final String playerId, final ResourceConfiguration configuration) {
        // Stored before anything else, because startContent, including the immediate call made
        // when there is no ad tag, reads this field.
        this.configuration = configuration;
        ResourceProviderRouter.getInstance().addResourceProvider(playerId, this);

        // With no ad tag, no IMA objects are created and the content starts right away.
        final String adTagUrl = (String) configuration.getMetadata(IMAResourceConfiguration.AD_TAG_URL);
        if (adTagUrl == null) {
            startContent();
            return;
        }
        // When the store has no application or session data, an empty new instance is passed
        // instead, so the substitution always receives non-null objects.
        final Object appData = ObjectStore.getInstance().get("AVIA.applicationData");
        final Object sessionData = ObjectStore.getInstance().get("AVIA.sessionData");
        final String url = UrlSubstition.applySubstitutions(playerId, adTagUrl,
                appData != null ? (ApplicationData) appData : new ApplicationData(),
                sessionData != null ? (SessionData) sessionData : new SessionData(),
                configuration.getVideoData(), "ima.", configuration,
                ResourceProviderRouter.getInstance().getAdParams(playerId));

        // A container in the configuration metadata takes priority. Otherwise the one that
        // UVPAPI.setAdContainer stored for this player id is used.
        final ViewGroup adContainer = (ViewGroup) (configuration.getMetadata(IMAResourceConfiguration.AD_UI_CONTAINER) != null ? configuration.getMetadata(IMAResourceConfiguration.AD_UI_CONTAINER)
                : ObjectStore.getInstance().get(Util.concatenate("AVIA.adContainer_", playerId)));
        final ImaSdkFactory factory = ImaSdkFactory.getInstance();
        final AdDisplayContainer container = factory.createAdDisplayContainer(adContainer);
        // The loader is kept in a field so that stop() can release it.
        adsLoader = factory.createAdsLoader(Util.getContext(playerId), container);
        // The listener is attached before requestAds, so an error raised by the request reaches
        // onAdError and the content still starts.
        adsLoader.addAdErrorListener(this);
        final AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(url);
        adsLoader.requestAds(request);
    }

    @Override
    public void onAdError(final AdErrorEvent event) {
        // The error code and message are only logged. The error itself ends the ad attempt.
        AviaLog.d(Util.concatenate("Ad Error (", event.getError().getErrorCodeNumber(), "): ", event.getError().getMessage()));
        // Cleared so that isInAd reports false before the content starts.
        inAd = false;
        // If stop() has already run, startPlayer returns without starting anything.
        startContent();
    }

    private void startContent() {
        // Uses the inherited playerId field and the saved configuration, not the loadContent
        // arguments. The IMA content URL is passed as stored, and the IMA_PROVIDER id is recorded
        // in the video data.
        startPlayer(playerId, configuration, (String) configuration.getMetadata(IMAResourceConfiguration.URL), ResourceProviderRouter.IMA_PROVIDER);
    }

    @Override
    public void stop() {
        // super.stop() sets the stopped flag first, so an ad error that arrives afterwards cannot
        // start the content.
        super.stop();
        if (adsLoader != null) {
            adsLoader.release();
        }
    }
}
