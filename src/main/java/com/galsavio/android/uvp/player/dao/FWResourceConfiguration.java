/*
 * Configures a resource for the FreeWheel provider. The constructor passes the Context to the base
 * class, records the identifier and sets the provider to ResourceProviderRouter.FW_PROVIDER. The
 * constants are keys into the base class's metadata map.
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
public class FWResourceConfiguration extends BaseResourceConfiguration {

    /**
     * Constructor
     *
     * @param context The Android Context.
     * @param id The resource identifier.
     */
    public FWResourceConfiguration(Context context, long id) {
        super(context);
        super.setId(id);
        super.setProvider(ResourceProviderRouter.FW_PROVIDER);
    }

    /** String Configuration Types */
    public static final int URL                             = 103;
    /**
     * The FreeWheel-specific keys run from 671 to 678, one value for each ad setting.
     */
    public static final int FW_AD_SERVER_URL                = 671;
    public static final int FW_AD_NETWORK_ID                = 672;
    public static final int FW_AD_PROFILE                   = 673;
    public static final int FW_AD_SITE_SECTION_ID           = 674;
    public static final int FW_AD_VIDEO_ID                  = 675;
    public static final int FW_AD_CONFIG                    = 676;
    public static final int FW_AD_VIDEO_DURATION            = 677;
    public static final int FW_AD_CALLBACK                  = 678;
    /**
     * This has the same value, 601, as CUSTOM_PARAMS in the DAI configuration, so both name the
     * same map entry.
     */
    public static final int CUSTOM_PARAMS                   = 601;

    public static final int OMID_AD                         = 630;
    public static final int AD_UI_CONTAINER                 = 631;

    /** Holiday Value */
    public static final int AD_HOLIDAY                      = 661;

    /** Ads parameter for FreeWheel */
    public static final int AD_PARAMS                       = 622;

    /** UI Customization */
    public static final int AD_UI_OVERLAYS                  = 635;

    /**
     * Declares two shouldPlayAd overloads: one takes no arguments, and the other is given the
     * VideoAd in question.
     */
    public interface FWAdCallbackInterface {
        boolean shouldPlayAd();
        boolean shouldPlayAd(VideoAd videoAd);
    }
}
