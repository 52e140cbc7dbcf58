package com.galsavio.android.uvp.player.dao;

import android.content.Context;

/**
 * Class used to define a resources associated with Syncbak
 * 
 *
 */
public final class SyncbakResourceConfiguration extends BaseResourceConfiguration {

	
	// Cloud Configuration

	/**
	 * URL parameter.Syncbak URL
	 */
	public static final int URL=103;
	

	/**
	 * The resource id is applied after the base constructor runs, so base setup never sees it.
	 */
	public SyncbakResourceConfiguration(Context context, long resourceId) {
		super(context);
		this.setId(resourceId);
		// Syncbak provider
		this.setProvider(3);
	}
}
