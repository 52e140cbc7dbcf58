/*
 * Prepares a player for a new piece of content and hands the request to the matching resource
 * provider. The route method gives each ResourceConfiguration a fresh request id and then runs
 * four phases in order. The first phase resets state shared by every request and returns early
 * when no VideoData is given. The second releases the old player and stops for NO_PROVIDER. The
 * third clears and seeds per-player entries in the shared ObjectStore under
 * "AVIA.<name>_<playerId>" keys, plus a few global keys, and copies configuration metadata into
 * the VideoData and its DRM settings. The fourth switches on the provider constant to start a
 * provider's loadContent. The singleton also keeps the active provider and any custom ad
 * parameters for each player id, and failures reach the caller through
 * PlaybackManager.setException instead of as thrown exceptions.
 */
package com.galsavio.android.uvp.player.resource_provider;

import android.content.Context;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.config.DeviceConfigManager;
import com.galsavio.android.uvp.player.core.PlaybackManager;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration;
import com.galsavio.android.uvp.player.dao.CustomResourceConfiguration;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.event.EventDistributor;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.exception.PlaybackDRMException;
import com.galsavio.android.uvp.player.exception.ResourceProviderException;
import com.galsavio.android.uvp.player.exception.UnSupportedException;
import com.galsavio.android.uvp.player.exception.dao.ExceptionProperties;
import com.galsavio.android.uvp.player.resource_provider.dao.AbstractResourceProvider;
import com.galsavio.android.uvp.player.resource_provider.dao.ResourceProviderInterface;
import com.galsavio.android.uvp.player.track.TrackerManager;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides provider contents.
 *
 * @exclude
 */
public final class ResourceProviderRouter {

    /**
     * Provider codes compared with configuration.getProvider() in routeInternal's switch.
     * NO_PROVIDER ends routing after the common reset. Any value with no matching case passes
     * through the switch without loading a provider.
     */
    public static final int NO_PROVIDER = 0;
    public static final int URL_PROVIDER = 1;
    public static final int PLATFORM_PROVIDER = 2;
    public static final int IMA_PROVIDER = 3;
    public static final int DAI_PROVIDER = 4;
    public static final int FW_PROVIDER = 5;
    public static final int CUSTOM_PROVIDER = 9;

    private final String TAG = ResourceProviderRouter.class.getName();
    /**
     * Lazily created single instance, assigned only inside the class-level lock in getInstance.
     */
    private static ResourceProviderRouter thisInstance;

    /**
     * Active resource provider for each player id. Every read and write in this class synchronizes
     * on the map itself, so concurrent add, get and remove calls do not interleave.
     */
    private final Map<String, ResourceProviderInterface> resourceProviderMap = new HashMap<String, ResourceProviderInterface>();

    /**
     * Running request counter, pre-incremented for every route call, so the first request gets id
     * 1. routeInternal later passes getId() - 1 when deleting preloaded thumbnail files, which
     * points at the id of the previous request.
     */
    private long resourceId = 0;

    /**
     * Holding the class lock for the null check and the construction means two threads calling
     * this for the first time at once still produce one instance.
     */
    public static ResourceProviderRouter getInstance() {
        synchronized (ResourceProviderRouter.class) {
            if (thisInstance == null) {
                thisInstance = new ResourceProviderRouter();
            }
        }
        return thisInstance;
    }

    /**
     * Public entry point for loading content into the player with this id. No exception leaves
     * this method: anything thrown while assigning the id or routing is caught, including a
     * NullPointerException from a null configuration and the PlaybackAssetAccessException built by
     * routeInternal. It is reported for this player as "Resource Provider Load Error" with code
     * 31.
     */
    public void route(final String playerId, final ResourceConfiguration configuration) {

        // The id must be set before routeInternal runs, because that method derives the previous
        // request's id from it. For example, a counter at 4 gives this configuration id 5, and
        // thumbnails are then cleaned up for id 4.
        try {
            // Set resource request id
            configuration.setId(++resourceId);

            // Route to appropriate resource provider
            routeInternal(playerId, configuration);

        } catch (Exception err) {
            // The caught exception is passed as the cause and its message as the detail text, so a
            // wrapped PlaybackAssetAccessException keeps the message of the failure inside it.
            PlaybackManager.getInstance().setException(playerId, "Resource Provider Load Error", err.getMessage(), err, 31);
        }
    }

    /**
     * Applies one configuration to one player id. Steps before the inner try run for every
     * request, and anything they throw, such as a ClassCastException from a metadata cast, reaches
     * route unwrapped. Everything inside the inner try is rewrapped as a
     * PlaybackAssetAccessException with the original message. Routing ends early, without a
     * load-end event, when there is no VideoData or the provider is NO_PROVIDER.
     */
    private void routeInternal(final String playerId, final ResourceConfiguration configuration) throws PlaybackAssetAccessException {

        final Context context = configuration.getContext();
        // The context is checked first because the steps below need it for the temporary file
        // path, for tracker setup and for media capabilities. A missing context stops routing
        // before any per-player state is touched.
        if (context == null) {
            throw new PlaybackAssetAccessException("Playback Error", null);
        }

        // Cache temporary file path
        ObjectStore.getInstance().put("AVIA.temporaryFilePath", Util.getTemporaryFilePath(context));

        // Process device configurations
        DeviceConfigManager.getInstance().process(playerId, configuration);

        // Persist the current context
        ObjectStore.getInstance().put(Util.concatenate("AVIA.context_", playerId), context);

        // Set VideoData
        Util.setVideoData(playerId, null);

        // Set load time
        ObjectStore.getInstance().put(Util.concatenate("AVIA.loadTime_", playerId), System.currentTimeMillis());

        // Reset critical error flag
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.hadCriticalError_", playerId));

        // Reset player position
        Util.setPlayerPosition(playerId, -1L);

        // Check video data object, if null nothing to do
        final VideoPlayer.VideoData videoData = configuration.getVideoData();
        // Without VideoData, routing stops after the minimal reset. The cached video data is
        // cleared, the critical error flag is removed and the position is set to -1. No player is
        // released and no events are sent.
        if (videoData == null) {
            return;
        }

        // Reclaim allocated memory
        Util.reclaimAllocatedMemory(playerId);

        // Enable/disable auto play
        if (configuration.getMetadata(BaseResourceConfiguration.AUTO_PLAY) != null) {
            // The AUTO_PLAY metadata is cast to Boolean, so a value of another type throws here,
            // outside the inner try, and route reports it directly.
            videoData.setAutoPlay(Util.getInternalMethodKeyTag(), (Boolean) configuration.getMetadata(BaseResourceConfiguration.AUTO_PLAY));
        } else {
            // Auto play is disabled by default
            videoData.setAutoPlay(Util.getInternalMethodKeyTag(), false);
        }

        // Initialize trackers
        final Object disabledTrackers = configuration.getMetadata(BaseResourceConfiguration.DISABLED_TRACKERS);
        // The disabled trackers value is passed through as a raw object and may be null.
        TrackerManager.getInstance().initializeTrackers(playerId, context, disabledTrackers);

        // Clear resource context, after player instance
        configuration.clearContext();

        // Cache video data
        Util.setVideoData(playerId, videoData);

        // Notify
        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_RESOURCE_PROVIDER, UVPEvent.EVENT_SUB_START));

        // Notify
        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_START));

        // Release / remove existing player instance
        final VideoPlayer videoPlayer = Util.getPlayer(playerId);
        // Exactly one branch runs. An existing player is released. When none exists, any custom
        // player stored for this id is removed, so no old playback object for the player id is
        // left behind.
        if (videoPlayer != null) {
            videoPlayer.release();
        } else {
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.customPlayer_", playerId));
        }

        // Reset start player flag
        Util.setStartPlayer(playerId, false);

        // Reset 'player' thread flag
        Util.setPlayerThreadFlag(playerId, false);

        // Set player Id
        videoData.setPlayerId(Util.getInternalMethodKeyTag(), playerId);

        // No provider, nothing to do
        if (configuration.getProvider() == NO_PROVIDER) {
            // NO_PROVIDER stops here, after the old player has been released and the
            // resource-provider and load start events have gone out. No load end event follows for
            // this request.
            return;
        }

        // VR360 support indicator
        if (configuration.isVr360() && Util.getAPILevel() < 17) {
            // VR360 content needs API level 17 or higher. This check sits outside the inner try,
            // so route receives this exception as thrown.
            throw new PlaybackAssetAccessException("Not Supported", null);
        }

        // Reset event counters
        EventDistributor.getInstance().resetCounters(playerId);

        // Reset spherical surface indicator
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.setSphericalSurface_", playerId));

        // Reset ad count
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.adCount_", playerId));
        // Both ad counters are removed together, so the new content starts with no ad or ad pod
        // counts from the previous one.
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.adPodCount_", playerId));

        // Reset done event flag
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.doneSent_", playerId));

        // Remove video decoder name
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.videoDecoder_", playerId));

        // Remove audio decoder name
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.audioDecoder_", playerId));

        // Remove content start flag
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.contentStart_", playerId));

        // Remove multiple period dash indicator
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.multuPeriodDash_", playerId));

        // Remove drm key rotation indicator
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.drmKeyRotation_", playerId));

        // Remove pending seek position
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.pendingSeekPositions_", playerId));

        // Remove playback start time
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.playbackStartTime_", playerId));

        // Remove Live to vod flag
        ObjectStore.getInstance().remove(Util.concatenate("AVIA.liveToVod_", playerId));

        // Reset seek operation count
        ObjectStore.getInstance().put(Util.concatenate("AVIA.seekOperationCount_", playerId), 0L);

        // Reset discontinuity count
        ObjectStore.getInstance().put(Util.concatenate("AVIA.discontinuityCount_", playerId), 0L);

        // Reset position discontinuity flag
        ObjectStore.getInstance().put(Util.concatenate("AVIA.positionDiscontinuity_", playerId), true);

        // Reset current playback state flag
        ObjectStore.getInstance().put(Util.concatenate("AVIA.currentPlayState_", playerId), true);

        // Reset temporary cached seek thumbnail
        ObjectStore.getInstance().put(Util.concatenate("AVIA.seekThumbnailPreloaded_", playerId), new ArrayList<Object>());

        // User requested provider
        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProvider_", playerId), configuration.getProvider());

        // Promo flag
        if (configuration.getMetadata(667) != null) {
            // The value under key 667 is stored as given. When it is absent, false is stored, so
            // readers of "AVIA.hasPromo_" always find a value for this player after routing.
            ObjectStore.getInstance().put(Util.concatenate("AVIA.hasPromo_", playerId), configuration.getMetadata(667));
        } else {
            ObjectStore.getInstance().put(Util.concatenate("AVIA.hasPromo_", playerId), false);
        }

        // Non live embedded caption
        if (configuration.getMetadata(BaseResourceConfiguration.ENABLE_EMBEDDED_CAPTIONS_FOR_NON_LIVE) != null) {
            // Same pattern: the supplied value is stored as given, and false is stored when the
            // option is absent.
            ObjectStore.getInstance().put(Util.concatenate("AVIA.enableEmbeddedCaptionsForNonLive_", playerId), configuration.getMetadata(BaseResourceConfiguration.ENABLE_EMBEDDED_CAPTIONS_FOR_NON_LIVE));
        } else {
            ObjectStore.getInstance().put(Util.concatenate("AVIA.enableEmbeddedCaptionsForNonLive_", playerId), false);
        }

        // The live flag defaults to false. It is read early because the caption option below
        // depends on it, before VideoData's own live flag is updated inside the try.
        boolean isLiveVideo = false;
        if (configuration.getMetadata(400) != null) {
            // The metadata is cast to a primitive boolean, so a non-Boolean value throws
            // ClassCastException outside the inner try.
            isLiveVideo = (boolean)configuration.getMetadata(400);
        }

        // Live non-embedded caption
        if (isLiveVideo) {
            // The option to disable non-embedded captions is honoured only for live content. For
            // non-live content false is stored whatever the configuration says: a VoD request
            // carrying true still stores false.
            if (configuration.getMetadata(BaseResourceConfiguration.DISABLE_NON_EMBEDDED_CAPTIONS_FROM_LIVE) != null) {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.disableNonEmbeddedCaptionsForLive_", playerId), configuration.getMetadata(BaseResourceConfiguration.DISABLE_NON_EMBEDDED_CAPTIONS_FROM_LIVE));
            } else {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.disableNonEmbeddedCaptionsForLive_", playerId), false);
            }
        } else {
            ObjectStore.getInstance().put(Util.concatenate("AVIA.disableNonEmbeddedCaptionsForLive_", playerId), false);
        }

        // local / offline asset indicator
        videoData.setLocalAssetFlag(configuration.isLocalAsset());

        // Force 'URLProvider' in case of an offline asset
        if (configuration.getMetadata(BaseResourceConfiguration.OFFLINE_PLAYBACK) != null) {
            // Whenever offline playback is true, the provider is changed to URL_PROVIDER, whatever
            // was requested. The "AVIA.resourceProvider_" entry stored above keeps the originally
            // requested provider, while the switch below reads the changed one.
            if ((boolean) configuration.getMetadata(BaseResourceConfiguration.OFFLINE_PLAYBACK)) {
                if (configuration.getMetadata(BaseResourceConfiguration.EXTERNAL_DOWNLOADER) != null &&
                    ((boolean) configuration.getMetadata(BaseResourceConfiguration.EXTERNAL_DOWNLOADER))) {
                    configuration.setProvider(ResourceProviderRouter.URL_PROVIDER);
                } else {
                    configuration.setProvider(ResourceProviderRouter.URL_PROVIDER);
                }
            }
        }

        // Auto reload state, if not set yet
        if (ObjectStore.getInstance().get(Util.concatenate("AVIA.autoReload_", playerId)) == null) {
            // The auto-reload setting is written only when no value exists for this player yet,
            // and this method never removes it. The first configuration that supplies it keeps its
            // value across later loads for the same player id.
            if (configuration.getMetadata(BaseResourceConfiguration.AUTO_RELOAD) != null) {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.autoReload_", playerId), configuration.getMetadata(BaseResourceConfiguration.AUTO_RELOAD));
            }
        }

        // Reload interval, if not set yet
        if (ObjectStore.getInstance().get(Util.concatenate("AVIA.retryInterval_", playerId)) == null) {
            // Same first-value-wins rule as auto reload: an interval already stored for this
            // player is never replaced here.
            if (configuration.getMetadata(BaseResourceConfiguration.AUTO_RELOAD_INTERVAL) != null) {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.retryInterval_", playerId), configuration.getMetadata(BaseResourceConfiguration.AUTO_RELOAD_INTERVAL));
            }
        }

        // Downloader
        if (configuration.getMetadata(BaseResourceConfiguration.EXTERNAL_DOWNLOADER) != null) {
            // Stored only when supplied, and not removed here. A downloader value from an earlier
            // load of this player stays in place when the new configuration omits it.
            ObjectStore.getInstance().put(Util.concatenate("AVIA.downloader_", playerId), configuration.getMetadata(BaseResourceConfiguration.EXTERNAL_DOWNLOADER));
        }

        // Route
        try {

            // VR360 enabling flag, for internal usage
            if (configuration.isVr360()) {
                // For VR360 content the value under configuration key 900 is copied into VideoData
                // key 703, defaulting to false. The VR360 step further down reads key 703 back
                // under the same isVr360 condition.
                if (configuration.getMetadata(900) != null) {
                    videoData.setMetadata(Util.getInternalMethodKeyTag(), 703, configuration.getMetadata(900));
                } else {
                    // Writing false explicitly guarantees key 703 holds a Boolean whenever isVr360
                    // is true, so the boolean cast further down does not meet null.
                    videoData.setMetadata(Util.getInternalMethodKeyTag(), 703, false);
                }
            }

            // VR360 flag, for internal usage
            videoData.setVR360Flag(Util.getInternalMethodKeyTag(), configuration.isVr360());

            // Load device config and map those paramater:values into videoData only if was not done before
            if (!videoData.isConfigLoaded()) {
                // Device configuration is mapped into this VideoData only once. A VideoData reused
                // for another load keeps the values loaded the first time.
                Util.loadConfigurations(videoData);
            }

            // Extract and set drm related configuration, if any
            final VideoPlayer.VideoData.DRM drm = videoData.getDrm();

            // Must be set, even if null
            drm.setUri(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(BaseResourceConfiguration.DRM_URL));

            // DRM
            if (configuration.getMetadata(BaseResourceConfiguration.DRM_TYPE) == null) {
                // With no DRM type supplied, the standard type is used. DRM parameters and headers
                // are read only in the else branch, so they are ignored in this case.
                drm.setType(Util.getInternalMethodKeyTag(), BaseResourceConfiguration.DRM_TYPE_STANDARD);
            } else {
                // Is DRM supported
                if (!Util.isDrmSupported((int) configuration.getMetadata(BaseResourceConfiguration.DRM_TYPE))) {
                    // This is thrown inside the inner try, so the caller sees a
                    // PlaybackAssetAccessException that carries "Unsupported DRM Configuration
                    // Error" as its message.
                    throw new PlaybackDRMException("Unsupported DRM Configuration Error", null);
                }
                // The type was already checked by isDrmSupported with the same unboxed int, so
                // only supported types reach the DRM object.
                drm.setType(Util.getInternalMethodKeyTag(), (int) configuration.getMetadata(BaseResourceConfiguration.DRM_TYPE));

                // DRM parameter(s), if any
                Object drmParams = configuration.getMetadata(BaseResourceConfiguration.DRM_PARAMS);
                // A missing or non-Map value is skipped silently. Each key and value is cast to
                // String, so a non-String entry throws ClassCastException, which is rewrapped by
                // the inner try's catch.
                if (drmParams instanceof Map) {
                    Map items = (Map) drmParams;
                    Iterator keys = items.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        drm.addDRMParameter(key, (String) items.get(key));
                    }
                }

                // DRM Headers(s), if any
                Object drmHeaders = configuration.getMetadata(BaseResourceConfiguration.DRM_HEADERS);
                // Same rules as the parameters: only a Map is read, and every header name and
                // value must be a String.
                if (drmHeaders instanceof Map) {
                    Map headers = (Map) drmHeaders;
                    Iterator keys = headers.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        drm.addDRMHeader(key, (String) headers.get(key));
                    }
                }
            }

            // Set video name if provided
            videoData.setName(configuration.getMetadata(BaseResourceConfiguration.NAME) != null ? (String) configuration.getMetadata(BaseResourceConfiguration.NAME) : "");

            // Set video title if provided
            videoData.setTitle(configuration.getMetadata(BaseResourceConfiguration.TITLE) != null ? (String) configuration.getMetadata(BaseResourceConfiguration.TITLE) : "");

            // Set video content id
            videoData.setContentId(Util.getInternalMethodKeyTag(), configuration.getMetadata(BaseResourceConfiguration.ID) != null ? (String) configuration.getMetadata(BaseResourceConfiguration.ID) : "");

            // Check if playback type is Live
            if (configuration.getMetadata(400) != null) {
                // The live flag is changed only when key 400 is present. Otherwise VideoData keeps
                // whatever live flag it already had, which then drives the DRM key rotation
                // default and the resume logic below.
                videoData.setLive(Util.getInternalMethodKeyTag(), (boolean) configuration.getMetadata(400));
            }

            // DRM key rotation indicator
            if (configuration.getMetadata(BaseResourceConfiguration.DRM_KEY_ROTATION) != null) {
                // An explicit DRM_KEY_ROTATION value wins. Otherwise the flag follows the live
                // flag: live content stores true and VoD content stores false.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.drmKeyRotation_", playerId), configuration.getMetadata(BaseResourceConfiguration.DRM_KEY_ROTATION));
            } else {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.drmKeyRotation_", playerId), videoData.getLiveFlag());
            }

            // Playback type and resume
            if (videoData.getLiveFlag()) {
                // Reset playback position
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, 0L);

                // Reset seek position flag
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 410, false);
            } else {
                // Reset playback position
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, 0L);

                // Reset seek position flag
                videoData.setMetadata(Util.getInternalMethodKeyTag(), 410, false);

                // playback resume
                if (configuration.getMetadata(BaseResourceConfiguration.RESUME_POSITION) != null) {
                    // A resume position applies only to non-live content and is read as whole
                    // seconds. The metadata must be an Integer, or the cast throws.
                    int seconds = (int) configuration.getMetadata(BaseResourceConfiguration.RESUME_POSITION);
                    // Negative values, for example -1, leave the position at 0 and the seek flag
                    // false, so playback starts without a resume seek.
                    if (seconds > -1) {
                        // A value of 0 would otherwise leave no resume seek. With it mapped to 1,
                        // a request for 0 stores 1000 ms and sets the seek flag.
                        if (seconds == 0) {
                            // Zero (0) is taken to mean one (1) second
                            seconds = 1;
                        }
                        // Multiplying by 1000L does the arithmetic in long. For example, 90
                        // seconds gives 90000 ms, and 3,000,000 seconds gives 3,000,000,000 ms,
                        // which would overflow an int product.
                        final long position = seconds * 1000L;

                        // Adjust seek position
                        videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, position);

                        // Set
                        videoData.setMetadata(Util.getInternalMethodKeyTag(), 410, true);

                        // Cache current position
                        Util.setPlayerPosition(playerId, position);

                        // Notify position change
                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_RESUME));
                    }
                }
            }

            // Manifest caching indicator
            if (configuration.getMetadata(BaseResourceConfiguration.DISABLE_MANIFEST_CACHE) != null) {
                // This key has no player id suffix, so it affects every player. The stored value
                // is the inverse of the option: DISABLE_MANIFEST_CACHE true stores false. When the
                // option is absent, caching defaults to true.
                ObjectStore.getInstance().put("AVIA.cacheManifests_", !(Boolean) configuration.getMetadata(BaseResourceConfiguration.DISABLE_MANIFEST_CACHE));
            } else {
                ObjectStore.getInstance().put("AVIA.cacheManifests_", true);
            }

            // Disable premium audio indicator
            if (configuration.getMetadata(BaseResourceConfiguration.DISABLE_PREMIUM_AUDIO) != null) {
                // Global key shared by all players. Each routed request overwrites it, defaulting
                // to false.
                ObjectStore.getInstance().put("AVIA.disablePremiumAudio", configuration.getMetadata(BaseResourceConfiguration.DISABLE_PREMIUM_AUDIO));
            } else {
                ObjectStore.getInstance().put("AVIA.disablePremiumAudio", false);
            }

            // Limit premium audio indicator
            if (configuration.getMetadata(BaseResourceConfiguration.LIMIT_PREMIUM_AUDIO) != null) {
                // Audio languages separated by ','
                final String values = (String) configuration.getMetadata(BaseResourceConfiguration.LIMIT_PREMIUM_AUDIO);
                // DeviceConfigManager turns the comma-separated language list into a list, which
                // is stored as a String array. When the option is absent nothing is written or
                // removed, so an earlier global value remains.
                final List<String> items = DeviceConfigManager.getInstance().getLimitedPremiumAudioValues(values);
                ObjectStore.getInstance().put("AVIA.limitPremiumAudio", items.toArray(new String[items.size()]));
            }

            // Disable premium audio for ads
            if (configuration.getMetadata(BaseResourceConfiguration.DISABLE_PREMIUM_AUDIO_FOR_ADS) != null) {
                // Global key shared by all players, overwritten on every routed request and
                // defaulting to false.
                ObjectStore.getInstance().put("AVIA.disablePremiumAudioForAds", configuration.getMetadata(BaseResourceConfiguration.DISABLE_PREMIUM_AUDIO_FOR_ADS));
            } else {
                ObjectStore.getInstance().put("AVIA.disablePremiumAudioForAds", false);
            }

            // Mobile content flag
            if (configuration.getMetadata(BaseResourceConfiguration.MOBILE) != null) {
                // Global key, written only when the option is supplied. An earlier value is
                // otherwise left in place.
                ObjectStore.getInstance().put("AVIA.mobile", configuration.getMetadata(BaseResourceConfiguration.MOBILE));
            }

            // Use large seek thumbnail, only if not set yet
            if (configuration.getMetadata(BaseResourceConfiguration.ENABLE_LARGE_SEEK_THUMBNAIL) != null) {
                // The first configuration that supplies this global option fixes it. Later
                // requests never change it, because nothing in this method removes the key.
                if (ObjectStore.getInstance().get("AVIA.useLargeSeekThumbnail") == null) {
                    ObjectStore.getInstance().put("AVIA.useLargeSeekThumbnail", configuration.getMetadata(BaseResourceConfiguration.ENABLE_LARGE_SEEK_THUMBNAIL));
                }
            }

            // Player renderer clearing
            if (configuration.getMetadata(BaseResourceConfiguration.CLEAR_LAST_VIDEO_FRAME) != null) {
                // Per-player value stored on every request, defaulting to false when the option is
                // absent.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.clearLastVideoFrame_", playerId), configuration.getMetadata(BaseResourceConfiguration.CLEAR_LAST_VIDEO_FRAME));
            } else {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.clearLastVideoFrame_", playerId), false);
            }

            // Set VR360 flag
            if (configuration.isVr360()) {
                // VR360 enabling flag
                if ((boolean) videoData.getMetadata(703)) {
                    configuration.setVR360Flag(true);
                }
            }

            // CDN header validation
            if (configuration.getMetadata(BaseResourceConfiguration.CDN_CHECK) != null) {
                // CDN header checking is on by default: true is stored unless the configuration
                // supplies a value.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.enableCdnHeaderCheck_", playerId), configuration.getMetadata(BaseResourceConfiguration.CDN_CHECK));
            } else {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.enableCdnHeaderCheck_", playerId), true);
            }

            // Read after the offline override above, so an offline request always takes the
            // URL_PROVIDER case.
            final int provider = configuration.getProvider();

            // If volume not set
            if (ObjectStore.getInstance().get(Util.concatenate("AVIA.volumeLevel_", playerId)) == null) {
                // A volume level already stored for this player survives the reload. Only a player
                // with no stored level starts at 100.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.volumeLevel_", playerId), 100);
            }

            // If mute not set
            if (configuration.getMetadata(BaseResourceConfiguration.VOLUME_MUTE) != null &&
                (boolean) configuration.getMetadata(BaseResourceConfiguration.VOLUME_MUTE)) {
                // Mute is only ever switched on here. A false or absent VOLUME_MUTE leaves any
                // earlier mute state for this player unchanged.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.volumeMute_", playerId), true);
            }

            // HDR filtering indicator
            if (configuration.getMetadata(BaseResourceConfiguration.HDR_FILTER) != null) {
                // Global HDR filter setting, overwritten on every request and defaulting to true.
                ObjectStore.getInstance().put("AVIA.hdrFilter", configuration.getMetadata(BaseResourceConfiguration.HDR_FILTER));
            } else {
                ObjectStore.getInstance().put("AVIA.hdrFilter", true);
            }

            // Release existing player, in order to reset all player information
            PlaybackManager.getInstance().cleanup(playerId);
            // Runs after PlaybackManager cleanup, so no reference to the released player remains
            // under this id before the provider starts loading.
            Util.setPlayer(playerId, null);

            // Reset auto reload flag
            Util.resetAutoReloadCount(playerId);

            // Device media capabilities
            ObjectStore.getInstance().put(Util.concatenate("AVIA.mediaCapabilities_", playerId), Util.getMediaCapabilities(context));

            // Content external ID
            if (configuration.getMetadata(BaseResourceConfiguration.ID) != null) {
                // The external content id is set from the ID metadata, or an empty string when it
                // is absent. The provider cases below may overwrite it with the value under key
                // 100, 101 or 102.
                videoData.setContentExternalId(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(BaseResourceConfiguration.ID));
            } else {
                videoData.setContentExternalId(Util.getInternalMethodKeyTag(), "");
            }

            // Enable offline playback flag
            if (configuration.getMetadata(BaseResourceConfiguration.OFFLINE_PLAYBACK) != null) {
                // The boolean cast requires a Boolean. Offline playback defaults to false when the
                // option is absent.
                videoData.setOfflinePlayback(Util.getInternalMethodKeyTag(), (boolean) configuration.getMetadata(BaseResourceConfiguration.OFFLINE_PLAYBACK));
            } else {
                videoData.setOfflinePlayback(Util.getInternalMethodKeyTag(), false);
            }

            // Enable online DRM keys flag
            if (configuration.getMetadata(BaseResourceConfiguration.ONLINE_DRM_KEYS) != null) {
                // Same rule for online DRM keys: the value must be a Boolean and defaults to
                // false.
                videoData.setOnlineDrmKeys(Util.getInternalMethodKeyTag(), (boolean) configuration.getMetadata(BaseResourceConfiguration.ONLINE_DRM_KEYS));
            } else {
                videoData.setOnlineDrmKeys(Util.getInternalMethodKeyTag(), false);
            }

            // Preview thumbnails URI / URL
            if (configuration.getMetadata(BaseResourceConfiguration.SEEK_THUMBNAIL_URL) != null) {
                // Setting null when absent ensures no seek thumbnail URI from an earlier load
                // stays on a reused VideoData.
                videoData.setSeekThumbnailUri(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(BaseResourceConfiguration.SEEK_THUMBNAIL_URL));
            } else {
                videoData.setSeekThumbnailUri(Util.getInternalMethodKeyTag(), null);
            }

            // Remove cached language items
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.audioTracks_", playerId));
            // The caption tracks, the caption language map and the has-captions flag are cleared
            // together with the audio tracks, so no language data from the previous content
            // remains for this player.
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.captionTracks_", playerId));
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.ccLanguageMap_", playerId));
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.hasCaptions_", playerId));

            // Remove manifest / network request cache
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.requestCache_", playerId));

            // Remove seek position information
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.seekPosition_", playerId));

            // Playback Statistics information
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.playbackStatistics_", playerId));

            // Selected CDN
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.cdn_", playerId));

            // Seek thumbnails
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.thumbnailsEntries_", playerId));
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.seekThumbnailPosition_", playerId));

            // Content duration
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.contentDuration_", playerId));

            // Remove Rendition manifest URL
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.renditionManifest_", playerId));
            // Both the rendition and the top-level manifest entries are removed, so no manifest
            // URL from the previous content remains.
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.topLevelManifest_", playerId));

            // Remove DVR flag
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.dvr_", playerId));

            // Reset seek thumbnails time
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.seekThumbnailLoadTime_", playerId));

            // Reset seek thumbnails load count
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.seekThumbnailLoadCount_", playerId));

            // Reset drm key load count
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.drmKeyLoadCount_", playerId));

            // Reset task for PriorityTaskManager
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.priorityTaskManager_", playerId));

            // Reset bandwidth meter flag
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.bandwidthMeter_", playerId));

            // Reset auto reload count
            ObjectStore.getInstance().put(Util.concatenate("AVIA.autoReloadCount_", playerId), false);

            // Reset critical error count
            ObjectStore.getInstance().put(Util.concatenate("AVIA.criticalErrorCount_", playerId), 0L);

            // Delete previous cached thumbnails files
            Util.deletePreloadedThumbnailFiles(playerId, configuration.getId() - 1);

            // DVR indicator
            if (configuration.getMetadata(BaseResourceConfiguration.DVR) != null) {
                // The DVR entry was removed a few steps earlier and is always written here, so it
                // ends up holding the supplied value or false.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.dvr_", playerId), configuration.getMetadata(BaseResourceConfiguration.DVR));
            } else {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.dvr_", playerId), false);
            }

            // Seek thumbnails support
            if (configuration.getMetadata(BaseResourceConfiguration.ENABLE_SEEK_THUMBNAILS) != null) {
                // Seek thumbnails stay off unless the configuration enables them.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.enableSeekThumbnails_", playerId), configuration.getMetadata(BaseResourceConfiguration.ENABLE_SEEK_THUMBNAILS));
            } else {
                ObjectStore.getInstance().put(Util.concatenate("AVIA.enableSeekThumbnails_", playerId), false);
            }

            // Freewheel / FW mode indicator
            if (configuration.getMetadata(BaseResourceConfiguration.ENABLE_FREEWHEEL_MODE) != null) {
                // Unlike most flags here, this mode defaults to true when the option is absent.
                ObjectStore.getInstance().put(Util.concatenate("AVIA.freewheelMode_", playerId), configuration.getMetadata(BaseResourceConfiguration.ENABLE_FREEWHEEL_MODE));
            } else {
                // Freewheel by default
                ObjectStore.getInstance().put(Util.concatenate("AVIA.freewheelMode_", playerId), true);
            }

            // Max bitrate if set before
            Object bitrate = ObjectStore.getInstance().get(Util.concatenate("AVIA.maxBitrate_", playerId));
            // Bitrate limits are stored per player outside this method and are not removed here,
            // so they carry over to each new VideoData. The stored value must be a Long for the
            // cast to succeed.
            if (bitrate != null) {
                videoData.setMaxBitrate((long) bitrate);
            }

            // Min bitrate if set before
            bitrate = ObjectStore.getInstance().get(Util.concatenate("AVIA.minBitrate_", playerId));
            if (bitrate != null) {
                videoData.setMinBitrate((long) bitrate);
            }

            // Start bitrate if set before
            bitrate = ObjectStore.getInstance().get(Util.concatenate("AVIA.startBitrate_", playerId));
            if (bitrate != null) {
                videoData.setStartBitrate((long) bitrate);
            }

            // Reset app background state
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.backgroundPosition_", playerId));

            // Reset critical error additional stats
            ObjectStore.getInstance().remove(Util.concatenate("AVIA.criticalErrorAdditionalStats_", playerId));

            // For the request-based cases, the common pattern is to set
            // "AVIA.resourceProviderInit_" to true, send the load end event, and then call
            // loadContent. A provider value with no case, or a case whose required metadata is
            // missing, ends routing without loadContent, without the init flag and without a load
            // end event.
            switch (provider) {
                case URL_PROVIDER: {

                    // API level 16 is required for URLProvider
                    if (Util.getAPILevel() < 16) {
                        // Thrown inside the inner try, so the caller receives it wrapped as a
                        // PlaybackAssetAccessException with "Not Supported" as the message.
                        throw new UnSupportedException("Not Supported", null);
                    }

                    // URL_PROVIDER loads only when key 103 is present. Without it this case does
                    // nothing at all.
                    if (configuration.getMetadata(103) != null) {
                        // Mark caller's response
                        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                        // Perform request
                        final URLProvider urlProvider = new URLProvider();

                        // The load end event is sent before loadContent, so listeners receive it
                        // even if loadContent then throws.
                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        urlProvider.loadContent(playerId, configuration);
                    }

                    break;
                }
                case PLATFORM_PROVIDER: {

                    // API level 16 is required for PlatformProvider
                    if (Util.getAPILevel() < 16) {
                        throw new UnSupportedException("Not Supported", null);
                    }

                    // Key 100 takes precedence over key 103. When key 100 is used, its value
                    // replaces the external id set from the ID metadata.
                    if (configuration.getMetadata(100) != null) {

                        // Mark caller's response
                        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                        // Attach video ID
                        videoData.setContentExternalId(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(100));

                        // Perform request
                        final PlatformProvider platformProvider = new PlatformProvider();

                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        platformProvider.loadContent(playerId, configuration);

                    } else if (configuration.getMetadata(103) != null) {
                        // Mark caller's response
                        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                        // Perform request
                        final PlatformProvider platformProvider = new PlatformProvider();

                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        platformProvider.loadContent(playerId, configuration);
                    }

                    break;
                }
                case IMA_PROVIDER: {

                    // Ad support and API level 16 are required for IMAProvider
                    if (!UVPAPI.getInstance().hasAdSupport() || Util.getAPILevel() < 16) {
                        // IMA needs ad support from UVPAPI and API level 16. Either missing
                        // requirement throws before any ad parameters are set.
                        throw new UnSupportedException("Not Supported", null);
                    }

                    // Verify
                    if (configuration.getMetadata(631) == null && ObjectStore.getInstance().get(Util.concatenate("AVIA.adContainer_", playerId)) == null) {
                        // An ad UI container must come either from configuration key 631 or from a
                        // container stored earlier for this player.
                        throw new ResourceProviderException("'AD_UI_CONTAINER' is required in Resource Configuration OR UVPAPI 'setAdContainer' must be called", null);
                    }

                    // Set ad parameters
                    setAdParams(playerId, configuration);

                    // IMA loads content in all three branches. They differ only in the external id
                    // attached: key 100's value, key 101's value when key 103 is present, or the
                    // value already set from the ID metadata.
                    if (configuration.getMetadata(100) != null) {

                        // Mark caller's response
                        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                        // Attach external ID
                        videoData.setContentExternalId(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(100));

                        // Load content
                        final IMAProvider imaProvider = new IMAProvider();

                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        imaProvider.loadContent(playerId, configuration);

                    } else if (configuration.getMetadata(103) != null) {

                        // Attach external ID, if set
                        if (configuration.getMetadata(101) != null) {
                            videoData.setContentExternalId(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(101));

                        }

                        // Mark caller's response
                        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                        // Load content
                        final IMAProvider imaProvider = new IMAProvider();

                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        imaProvider.loadContent(playerId, configuration);

                    } else {
                        // Mark caller's response
                        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                        // Load content
                        final IMAProvider imaProvider = new IMAProvider();

                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        imaProvider.loadContent(playerId, configuration);
                    }

                    break;
                }
                case DAI_PROVIDER: {

                    // Ad support and API level 16 are required for DAIProvider
                    if (!UVPAPI.getInstance().hasAdSupport() || Util.getAPILevel() < 16) {
                        throw new UnSupportedException("Not Supported", null);
                    }

                    // Verify
                    if (configuration.getMetadata(631) == null && ObjectStore.getInstance().get(Util.concatenate("AVIA.adContainer_", playerId)) == null) {
                        throw new ResourceProviderException("'AD_UI_CONTAINER' is required in Resource Configuration OR UVPAPI 'setAdContainer' must be called", null);
                    }

                    // Template flag
                    if (configuration.getMetadata(661) != null &&
                        (boolean) configuration.getMetadata(661)) {

                        // Playback / resume position
                        if (configuration.getMetadata(BaseResourceConfiguration.RESUME_POSITION) == null) {
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, 1000L);
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 410, true);
                        } else if ((int) configuration.getMetadata(BaseResourceConfiguration.RESUME_POSITION) == -1) {
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, 1000L);
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 410, true);
                        }
                    }

                    // Set ad parameters
                    setAdParams(playerId, configuration);

                    // DAIProvider requires a content identifier
                    if (configuration.getMetadata(100) != null || configuration.getMetadata(102) != null) {

                        // Mark caller's response
                        ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                        // Cache content source ID
                        videoData.setContentSourceId(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(111));

                        // Cache content external ID
                        videoData.setContentExternalId(Util.getInternalMethodKeyTag(), (String) configuration.getMetadata(102));

                        // Verify for Live / VoD
                        if (!videoData.getLiveFlag() && videoData.getContentSourceId() == null) {
                            // VoD content must have a source id, while live content may omit it.
                            // The exception is rewrapped by the inner try's catch.
                            throw new PlaybackAssetAccessException("DAI VoD requires Video ID and Source ID", null);
                        }

                        // Load content
                        final DAIProvider daiProvider = new DAIProvider();

                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        daiProvider.loadContent(playerId, configuration);
                    }

                    break;
                }
                case FW_PROVIDER: {

                    // API level 16 is required for FWProvider
                    if (Util.getAPILevel() < 16) {
                        // FW_PROVIDER has no content-key or ad-container check, so once the API
                        // level allows it, it always loads.
                        throw new UnSupportedException("Not Supported", null);
                    }

                    // Mark caller's response
                    ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                    // Load content
                    final FWProvider fwProvider = new FWProvider();

                    // Here the load end event goes out before the template position adjustment,
                    // which still happens before loadContent, so the provider sees the adjusted
                    // position.
                    Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                    // Template flag
                    if (configuration.getMetadata(661) != null &&
                        (boolean) configuration.getMetadata(661)) {

                        // Playback / resume position
                        if (configuration.getMetadata(BaseResourceConfiguration.RESUME_POSITION) == null) {
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, 1000L);
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 410, true);
                        } else if ((int) configuration.getMetadata(BaseResourceConfiguration.RESUME_POSITION) == -1) {
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 602, 1000L);
                            videoData.setMetadata(Util.getInternalMethodKeyTag(), 410, true);
                        }
                    }

                    fwProvider.loadContent(playerId, configuration);

                    break;
                }
                // The custom provider object comes from the configuration's PROVIDER metadata. A
                // value that is not an AbstractResourceProvider fails its cast outside the inner
                // try below and is rewrapped by the outer catch. A null value passes the cast and
                // fails inside that inner try.
                case CUSTOM_PROVIDER: {

                    if (Util.getAPILevel() < 16) {
                        throw new UnSupportedException("Not Supported", null);
                    }

                    // Mark caller's response
                    ObjectStore.getInstance().put(Util.concatenate("AVIA.resourceProviderInit_", playerId), true);

                    // Get custom resource provider
                    AbstractResourceProvider customProvider = (AbstractResourceProvider) configuration.getMetadata(CustomResourceConfiguration.PROVIDER);

                    // Set requested provider
                    configuration.getVideoData().setMetadata(Util.getInternalMethodKeyTag(), 903, ResourceProviderRouter.CUSTOM_PROVIDER);

                    // Failures from registering or loading the custom provider are reported as
                    // critical through UVPAPI.notifyError and go no further, so route's
                    // setException is not called for them.
                    try {

                        // Attach current resource provider
                        addResourceProvider(playerId, customProvider);

                        Util.sendEventNotification(new UVPEvent(playerId, UVPEvent.EVENT_LOAD, UVPEvent.EVENT_SUB_END));

                        // Load to custom provider
                        customProvider.loadContent(playerId, configuration);
                    } catch (Exception ex) {
                        final ExceptionProperties properties = new ExceptionProperties();
                        properties.setCritical(true);
                        UVPAPI.getInstance().notifyError(playerId, properties, ex);
                    }

                    break;
                }
            }
        } catch (Exception ex) {
            // Keeps the original message and cause. route then reports this exception with code
            // 31.
            throw new PlaybackAssetAccessException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the stored per-player map itself, not a copy, or null when no ad parameter has been
     * set for this player.
     */
    public Map<String, String> getAdParams(String playerId) {
        final Object obj = ObjectStore.getInstance().get(Util.concatenate("AVIA.customAdParams_", playerId));
        if (obj != null) {
            return (Map<String, String>) obj;
        } else {
            return null;
        }
    }

    /**
     * Creates and stores the per-player map on first use, before inserting, so later calls add to
     * the same stored map. Setting a key again replaces its value.
     */
    public void setAdParam(String playerId, String key, String value) {
        Map<String, String> params;

        final Object obj = ObjectStore.getInstance().get(Util.concatenate("AVIA.customAdParams_", playerId));
        if (obj == null) {
            params = new HashMap<String, String>();
            ObjectStore.getInstance().put(Util.concatenate("AVIA.customAdParams_", playerId), params);
        } else {
            params = (Map<String, String>) obj;
        }

        params.put(key, value);
    }

    /**
     * Merges the map under key 622 into this player's stored ad parameters without clearing them
     * first, so parameters from earlier loads persist. A non-Map value or a non-String key or
     * value is caught and reported with code 32, and routing continues.
     */
    private void setAdParams(final String playerId, final ResourceConfiguration configuration) {
        if (configuration.getMetadata(622) != null) {
            try {
                Map<String, String> params = (Map) configuration.getMetadata(622);
                Iterator<String> keys = params.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    setAdParam(playerId, key, params.get(key));
                }
            } catch (Exception err) {
                PlaybackManager.getInstance().setException(playerId, "Invalid API Parameters", err.getMessage(), new PlaybackAssetAccessException("Invalid API Parameters", err), 32);
            }
        }
    }

    /**
     * Returns null when no provider is registered for this player id.
     */
    public ResourceProviderInterface getCurrentResourceProvider(String playerId) {
        synchronized (resourceProviderMap) {
            return resourceProviderMap.get(playerId);
        }
    }

    /**
     * Registers the provider under the lock and then calls start(playerId) outside it. An earlier
     * provider stored for the same id is replaced in the map.
     */
    public void addResourceProvider(final String playerId, final ResourceProviderInterface resourceProvider) {
        synchronized (resourceProviderMap) {
            resourceProviderMap.put(playerId, resourceProvider);
        }

        // Inform the provider of its playerId
        resourceProvider.start(playerId);

        AviaLog.d("Adding RP for '" + playerId + "' = " + resourceProvider + " -> " + resourceProviderMap.get(playerId));
    }

    /**
     * Only drops the map entry. Nothing is called on the removed provider here.
     */
    public void removeResourceProvider(final String playerId) {
        AviaLog.d("Removing RP for '" + playerId + "'");
        synchronized (resourceProviderMap) {
            resourceProviderMap.remove(playerId);
        }
    }
}
