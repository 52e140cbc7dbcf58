package com.galsavio.android.uvp.player.dao;

import android.content.Context;

/**
 * Class used to define a resources associated with VAST
 * 
 *
 */
public final class VASTResourceConfiguration extends BaseResourceConfiguration {

	
	// Cloud Configuration
	/**
	 * Platform parameter. Indicates if platform configuration should be loaded from
	 *  the resource URL or URL from platform URL.
	 */
	public static final int P_ID=100;
	/**
	 * URL to retrieve a platform configuration
	 */
	public static final int PLATFORM_URL=202;
	/**
	 * URL parameter. Resource URL Value
	 */
	public static final int URL=103;

	// Resource Configuration
	/**
	 * Server URL parameter for VAST. 
	 */
	public static final int AD_TAG_URL=600;
	/**
	 * Initial custom parameters, 
	 * provided as name-value tuples, to append to the ad tag URL.
	 */
	public static final int CUSTOM_PARAMS=601;

	/**
	 * Additional ad parameters to be associated to VAST 
	 */
	public static final int AD_PARAMS=622;

	/**
	 * Additional ad parameters to apply for firstplay
	 */
	public static final int ADDITIONAL_AD_PARAMS=627;

	/**
	 * Allow viewer to click-through ads.
	 */
	public static final int DEFAULT_AD_CLICKTHROUGH=608;
	/**
	 * Disable any postroll ads attached to this resource.
	 */
	public static final int DISABLE_POSTROLL_AD=613;
	/**
	 * Notify ads manager if a skippable ad can occur in a video playlist.
	 */
	public static final int SKIPPABLE_ADS=612;
	/**
	 * Supported companion ad slot sizes.
	 */
	public static final int COMPANION_AD_SLOT_SIZES=618;


	/**
	 * Shares the URL key value 103 with the Syncbak configuration; the provider number set here is
	 * what tells the two apart.
	 */
	public VASTResourceConfiguration(Context context, long resourceId) {
		super(context);
		this.setId(resourceId);
		// VAST provider
		this.setProvider(6);
	}


}
