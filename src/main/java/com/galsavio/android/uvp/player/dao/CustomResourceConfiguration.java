package com.galsavio.android.uvp.player.dao;

import android.content.Context;

import com.galsavio.android.uvp.player.resource_provider.ResourceProviderRouter;

/**
 * An adapter class for the custom {@link ResourceConfigurationInterface} interface.
 *
 * @see ResourceConfigurationInterface
 *
 */
@SuppressWarnings("unused")
public class CustomResourceConfiguration extends BaseResourceConfiguration {

    /**
     * Constructor
     *
     * @param context The Android Context.
     * @param id The resource identifier.
     */
    public CustomResourceConfiguration(Context context, long id) {
        super(context);
        super.setId(id);
        // Provider code 9 marks a custom configuration. The number is read back through
        // getProvider().
        super.setProvider(ResourceProviderRouter.CUSTOM_PROVIDER);
    }

    /** Ad Providers */
    public static final int PROVIDER                                = 1000;
}
