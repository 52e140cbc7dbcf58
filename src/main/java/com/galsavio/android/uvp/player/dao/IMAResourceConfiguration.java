package com.galsavio.android.uvp.player.dao;

import android.content.Context;

import com.galsavio.android.uvp.player.resource_provider.ResourceProviderRouter;

/**
 * An adapter class for the {@link ResourceConfigurationInterface} interface.
 *
 * @see ResourceConfigurationInterface
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class IMAResourceConfiguration extends BaseResourceConfiguration {

    /**
     * Constructor
     *
     * @param context The Android Context.
     * @param id The resource identifier.
     */
    public IMAResourceConfiguration(Context context, long id) {
        super(context);
        super.setId(id);
        // Provider code 3 is fixed for IMA configurations.
        super.setProvider(ResourceProviderRouter.IMA_PROVIDER);
    }

    /** String Configuration Types */
    public static final int URL                             = 103;
    public static final int P_ID                            = 100;
    public static final int PLATFORM_URL                    = 202;
    public static final int CUSTOM_PARAMS                   = 601;
    public static final int AD_TAG_URL                      = 600;

    public static final int MUTED_AD_PLAY                   = 628;
    // Pairs with Constants.AD_TAG_MUTED_AD_SZ_OVERRIDE, a fixed size fragment used for muted ads.
    public static final int MUTED_AD_SZ_OVERRIDE            = 629;

    public static final int OMID_AD                         = 630;
    public static final int AD_UI_CONTAINER                 = 631;

    /** Ads parameters */
    public static final int AD_PARAMS                       = 622;

    /** UI Customization */
    public static final int AD_UI_OVERLAYS                  = 635;

    /** Immersive Ads UI **/
    public static final int CUSTOM_AD_UI                    = 660;

    /** Does Resource have a promo */
    public static final int HAS_PROMO                       = 667;
}
