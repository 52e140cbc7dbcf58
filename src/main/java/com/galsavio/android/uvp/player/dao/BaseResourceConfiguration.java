package com.galsavio.android.uvp.player.dao;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract adapter class for the {@link ResourceConfigurationInterface} interface.
 *
 * This abstract class is generics for Resource Configurations.
 *
 * @see ResourceConfigurationInterface
 *
 */
@SuppressWarnings({"unused", "SpellCheckingInspection", "WeakerAccess"})
abstract public class BaseResourceConfiguration implements ResourceConfigurationInterface {

    // Holds the fields every provider configuration shares. Subclasses set id and provider once in
    // their constructors. Everything else is open state, changed through setters.
    private long id;
    private int provider;
    private boolean playedFlag;
    private boolean vr360Flag;
    private boolean localAssetFlag;

    private Context context;
    private View playerSurface;
    // The map is final and created in the constructor, so it is never null. clear() empties it but
    // keeps the same instance. Keys are the int constants declared below and in subclasses.
    // Different providers reuse the same numbers, for example CUSTOM_PARAMS is 601 in several
    // subclasses.
    private final Map<Integer, Object> metadataMap;

    protected BaseResourceConfiguration(Context context) {
        this.context = context;
        this.metadataMap = new HashMap<>();
    }

    /**
     * Gets the Android Context.
     *
     * @return The Android Context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sets the Android Context.
     *
     * @param context The Android Context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sets a flag indicating whether this asset is a local asset.
     *
     * @param localAssetFlag True means is a local asset; otherwise, false.
     */
    public void setLocalAssetFlag(boolean localAssetFlag) {
        this.localAssetFlag = localAssetFlag;
    }

    /**
     * Gets a flag indicating whether this asset is a local asset.
     */
    public boolean isLocalAsset() {
        return localAssetFlag;
    }

    /**
     * Gets the video surface as a {@link View}.
     *
     * @return The surface as a {@link View}.
     */
    @Override
    public View getVideoSurface() {
        return playerSurface;
    }

    /**
     * Sets the video surface as a {@link View} and ViewGroup, typically a TextureView or SurfaceView.
     *
     * @param playerSurface The surface as a {@link View} and ViewGroup.
     */
    @Override
    public void setVideoSurface(View playerSurface) {
        this.playerSurface = playerSurface;
    }

    /**
     * Stores metadata in the form of a key-value pair. A null value removes the key.
     *
     * @param key A valid key representing this metadata.
     * @param value A value associated to the key.
     */
    @Override
    public void setMetadata(Integer key, Object value) {
        // A null value deletes the key instead of storing null. So getMetadata returning null
        // always means the key is absent. A key with a null value never stays in the map.
        if (value != null) {
            metadataMap.put(key, value);
        } else {
            metadataMap.remove(key);
        }
    }

    /**
     * Gets metadata based on key.
     *
     * @param key A valid key representing this metadata.
     * @return An object of this metadata.
     */
    @Override
    public Object getMetadata(Integer key) {
        // Returns null for a key that was never set or was removed. Callers must cast the result
        // to the type they expect, because values are stored untyped.
        return metadataMap.get(key);
    }

    /**
     * Gets the Resource Identifier.
     *
     * @return The Resource Identifier.
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the Resource Identifier.
     *
     * @param id The Resource Identifier.
     */
    protected void setId(long id) {
        // Protected so that only subclasses can assign the id. Each shown subclass does this once,
        // in its constructor.
        this.id = id;
    }

    /**
     * Gets the provider type.
     *
     * @return The provider type.
     */
    public int getProvider() {
        return this.provider;
    }

    /** {@inheritDoc} */
    @Override
    public void setProvider(int provider) {
        this.provider = provider;
    }

    /**
     * Gets a flag indicating whether this resource has been played.
     *
     * @return True means that this resource has been played; otherwise, false.
     */
    public boolean isPlayed() {
        return playedFlag;
    }

    /**
     * Sets a flag indicating whether this resource has been played.
     *
     * @param playedFlag True means that this resource has been played; otherwise, false.
     */
    public void setPlayed(boolean playedFlag) {
        this.playedFlag = playedFlag;
    }

    /**
     * Gets whether resource is a vr360 video.
     *
     * @return True means is a vr360 video; otherwise, false.
     */
    public boolean isVr360() {
        return vr360Flag;
    }

    /**
     * Sets whether resource is a vr360 video.
     *
     * @param vr360Flag True means is a vr360 video; otherwise, false.
     */
    public void setVr360(boolean vr360Flag) {
        this.vr360Flag = vr360Flag;
    }

    /**
     * Gets the metadata keys.
     *
     * @return The metadata keys.
     */
    public List<Integer> getMetadataKeys() {
        // Returns a copy of the keys. Changing the list does not touch the map, and setMetadata
        // can run while a caller iterates the copy. HashMap gives no ordering, so do not rely on
        // key order.
        return new ArrayList<>(metadataMap.keySet());
    }

    // Drops the Context and surface references and empties the metadata. The id, provider and the
    // three flags are left as they were. After this call getContext() and getVideoSurface() return
    // null until set again.
    public void clear() {
        this.context = null;
        this.playerSurface = null;
        this.metadataMap.clear();
    }

    /** Provider Types */
    public static final int PARTNER                                 = 300;
    // The numbering is not in declaration order: APP_SECTION is 305 while the rest run 300 to 304.
    // A new key needs a number not already used here or in a subclass that shares the same map.
    public static final int APP_SECTION                             = 305;
    public static final int SUBSCRIPTION_LEVEL                      = 301;
    public static final int SUBSCRIPTION_STATUS                     = 302;
    public static final int USER_ID                                 = 303;
    public static final int NETWORK                                 = 304;
    /** Stream/Playback Configuration Types */
    public static final int ID                                      = 110;
    public static final int PPID                                    = 109;
    public static final int NAME                                    = 107;
    public static final int TITLE                                   = 106;
    public static final int CLOSED_CAPTION_LANGUAGE                 = 105;
    public static final int CLOSED_CAPTION_URL                      = 104;
    public static final int RESUME_POSITION                         = 607;
    public static final int AUTO_PLAY                               = 611;
    public static final int VOLUME_MUTE                             = 401;
    /** Asset/Video Configuration Types */
    public static final int VIDEO_TYPE                              = 402;
    /** Connectivity Configuration Types */
    public static final int CONNECTION_TYPE                         = 500;
    // Values for the CONNECTION_TYPE entry rather than separate keys.
    public static final int CONNECTION_TYPE_NONE                    = 501;
    public static final int CONNECTION_TYPE_WIRED                   = 502;
    public static final int CONNECTION_TYPE_WIFI                    = 503;
    public static final int CONNECTION_TYPE_CELLULAR                = 504;
    /** DRM Configuration Types */
    public static final int DRM_TYPE                                = 604;
    // These 0 to 3 values are choices for the DRM_TYPE entry, not metadata keys. They overlap low
    // numbers, so never pass them to setMetadata as keys.
    public static final int DRM_TYPE_STANDARD                       = 0;
    public static final int DRM_TYPE_WIDEVINE                       = 1;
    public static final int DRM_TYPE_PLAYREADY                      = 2;
    public static final int DRM_TYPE_CLEARKEY                       = 3;
    // 101 to 103 coincide with DAI and IMA key numbers such as MPX_ID, DAI_ID and URL. If both are
    // used as keys in the same map, one overwrites the other.
    public static final int DRM_TYPE_WIDEVINE_SECURITY_LEVEL        = 101;
    public static final int DRM_TYPE_WIDEVINE_HDCP_LEVEL            = 102;
    public static final int DRM_TYPE_WIDEVINE_MAX_HDCP_LEVEL        = 103;
    public static final int DRM_URL                                 = 603;
    public static final int DRM_PARAMS						        = 605;
    public static final int DRM_HEADERS                             = 606;
    public static final int ENABLE_PRIVACY						    = 648;
    /** Miscellaneous */
    public static final int CLEAR_LAST_VIDEO_FRAME                  = 614;
    public static final int OFFLINE_PLAYBACK                        = 615;
    public static final int OFFLINE_DOWNLOAD                        = 616;
    public static final int ONLINE_DRM_KEYS                         = 623;
    public static final int EXTERNAL_DOWNLOADER                     = 626;
    public static final int AUTO_RELOAD                             = 632;
    public static final int AUTO_RELOAD_INTERVAL                    = 633;
    /** Disable Settings */
    public static final int CDN_CHECK                               = 634;
    public static final int ENABLE_CUSTOM_PLAYER                    = 640;
    /** Premium Audio */
    public static final int DISABLE_PREMIUM_AUDIO                   = 641;
    public static final int DISABLE_PREMIUM_AUDIO_FOR_ADS           = 642;
    public static final int LIMIT_PREMIUM_AUDIO                     = 663;
    /** Mobile Cache */
    public static final int DISABLE_MANIFEST_CACHE                  = 643;
    /** Mobile Configuration Types */
    public static final int MOBILE                                  = 644;
    /** Seek Thumbnails */
    public static final int ENABLE_SEEK_THUMBNAILS                  = 645;
    public static final int ENABLE_LARGE_SEEK_THUMBNAIL             = 662;
    /** DRM Key Rotation */
    public static final int DRM_KEY_ROTATION                        = 647;
    /** Seek Thumbnail */
    public static final int SEEK_THUMBNAIL_URL                      = 649;
    /** DVR */
    public static final int DVR                                     = 650;
    /** HDR Filter */
    public static final int HDR_FILTER                              = 653;
    /** Playback Fallback DRM Stream */
    public static final int FALLBACK_DRM_URL                        = 654;
    public static final int FALLBACK_DRM_TYPE                       = 655;
    public static final int FALLBACK_DRM_PARAMS                     = 656;
    public static final int FALLBACK_DRM_HEADERS                    = 657;
    /** Enable embedded captions for non-live content */
    public static final int ENABLE_EMBEDDED_CAPTIONS_FOR_NON_LIVE   = 658;
    /** Disable Innovid interactivity */
    public static final int DISABLE_INNOVID_INTERACTIVITY           = 659;
    /** Enable FreeWheel mode */
    public static final int ENABLE_FREEWHEEL_MODE                   = 664;
    /** Disable non-embedded captions from playing when playing live */
    public static final int DISABLE_NON_EMBEDDED_CAPTIONS_FROM_LIVE = 666;
    /** Ensure tracking session doesn't end on complete */
    public static final int RETAIN_TRACKING_SESSION                 = 665;
    /** Trackers that should be disabled */
    public static final int DISABLED_TRACKERS                       = 668;
    /** Child protection flag, indicates if content should get personalized ads */
    public static final int CHILD_PROTECTION                        = 669;
    /** VR360 3D Mode **/
    public static final int VR360_3D							    = 900;
}
