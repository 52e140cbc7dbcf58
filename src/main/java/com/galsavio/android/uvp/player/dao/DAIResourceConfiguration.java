/*
 * Configures a resource for the DAI provider. The constructor hands the Context to the base class,
 * records the identifier and sets the provider to ResourceProviderRouter.DAI_PROVIDER. The integer
 * constants are keys for the base class's metadata map, used with setMetadata and getMetadata.
 */
package com.galsavio.android.uvp.player.dao;

import android.content.Context;

import com.galsavio.android.uvp.player.resource_provider.ResourceProviderRouter;

/**
 * An adapter class for the {@link ResourceConfigurationInterface} interface.
 *
 * @see ResourceConfigurationInterface
 *
 */
@SuppressWarnings("unused")
public final class DAIResourceConfiguration extends BaseResourceConfiguration {

    /**
     * Constructor
     *
     * @param context The Android Context.
     * @param id The resource identifier.
     */
    public DAIResourceConfiguration(Context context, long id) {
        super(context);
        // setId is protected in the base class, so the identifier is recorded here and read back
        // later through getId.
        super.setId(id);
        // getProvider returns this value unless setProvider, which stays public, is called
        // afterwards.
        super.setProvider(ResourceProviderRouter.DAI_PROVIDER);
    }

    /** String Configuration Types */
    public static final int P_ID                                    = 100;
    /**
     * Every key shares one Integer-keyed map. So 101 here and 102 below point to the same entries
     * as the base class's DRM_TYPE_WIDEVINE_SECURITY_LEVEL and DRM_TYPE_WIDEVINE_HDCP_LEVEL.
     */
    public static final int MPX_ID                                  = 101;
    public static final int DAI_ID                                  = 102;
    public static final int VIDEO_SOURCE_ID                         = 111;
    public static final int API_KEY                                 = 201;
    public static final int PLATFORM_URL                            = 202;
    public static final int CUSTOM_PARAMS                           = 601;
    public static final int FALLBACK_URL                            = 620;
    public static final int PLAY_PREROLL                            = 602;
    public static final int AD_PARAMS                               = 622;

    /** Ad UI Customization */
    public static final int AD_UI_CONTAINER                         = 631;
    public static final int OMID_AD                                 = 630;
    public static final int AD_UI_OVERLAYS                          = 635;

    /** Content Type */
    public static final int CONTENT_TYPE                            = 646;
    /**
     * These two are values to store under CONTENT_TYPE, not metadata keys. For example,
     * setMetadata(CONTENT_TYPE, CONTENT_TYPE_DASH) stores 1 under key 646.
     */
    public static final int CONTENT_TYPE_HLS                        = 0;
    public static final int CONTENT_TYPE_DASH                       = 1;

    /** Auth Token */
    public static final int AUTH_TOKEN                              = 651;

    /** Holiday Value */
    public static final int AD_HOLIDAY                              = 661;

    /** Disable Postroll */
    public static final int DISABLE_POSTROLL                        = 613;

    /** Immersive Ads UI **/
    public static final int CUSTOM_AD_UI                            = 660;

    /** Stream Activity Monitor ID */
    public static final int STREAM_ACTIVITY_MONITOR_ID              = 639;

    /** Does Resource have a promo */
    public static final int HAS_PROMO                               = 667;

    /** Nonce enabled */
    public static final int ENABLE_NONCE                            = 679;
}
