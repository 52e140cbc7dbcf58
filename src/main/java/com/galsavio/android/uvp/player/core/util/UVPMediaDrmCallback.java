/*
 * Fetches DRM provisioning responses and license keys for ExoPlayer over HTTP POST.
 * executeProvisionRequest and executeKeyRequest build a URL and headers, then both go through
 * executePost, which creates a data source from the supplied factory, bumps a per-player key-load
 * counter in ObjectStore, reads the whole response and, on failure, raises a player warning before
 * rethrowing. Extra license headers set through setKeyRequestProperty live in a lock-guarded map
 * that is merged into every key request.
 */
package com.galsavio.android.uvp.player.core.util;

import android.net.Uri;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.PlaybackManager;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.exception.PlaybackDRMException;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class UVPMediaDrmCallback implements MediaDrmCallback {
	
	private static final String TAG = UVPMediaDrmCallback.class.getName();
	private final HttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties;
    private final String defaultLicenseUrl;
    private final boolean forceDefaultLicenseUrl;
    /**
     * The player whose key loads are counted and whose warnings are raised.
     */
    private final String playerId;

	public UVPMediaDrmCallback(String playerId, String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
		this(playerId, defaultLicenseUrl, false, dataSourceFactory);
	}
	
	public UVPMediaDrmCallback(String playerId, String defaultLicenseUrl, boolean forceDefaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
		this.playerId = playerId;
		this.dataSourceFactory = dataSourceFactory;
		this.defaultLicenseUrl = defaultLicenseUrl;
		this.forceDefaultLicenseUrl = forceDefaultLicenseUrl;
		this.keyRequestProperties = new HashMap<String, String>();
	}

	/**
	 * requestProperties may be null, as for provisioning, in which case no headers are set.
	 */
	private byte[] executePost(HttpDataSource.Factory dataSourceFactory, String url, byte[] httpBody, Map<String, String> requestProperties) throws MediaDrmCallbackException {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        if (requestProperties != null) {
            for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                dataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
            }
        }

        // AVIA.drmKeyLoadCount_ counts every POST, provisioning included, and is stored back as a
        // Long: absent becomes 1, 4 becomes 5.
        long count = 0;
        Object value = ObjectStore.getInstance().get(Util.concatenate("AVIA.drmKeyLoadCount_", playerId));
        if (value != null)
        	count = ((Long)ObjectStore.getInstance().get(Util.concatenate("AVIA.drmKeyLoadCount_", playerId))).longValue();
    	ObjectStore.getInstance().put(Util.concatenate("AVIA.drmKeyLoadCount_", playerId), ++count);

    	if (UVPAPI.getInstance().isDebugMode())
    		AviaLog.d(Util.concatenate("DRM License Request: ", url));

    	// POST with httpBody (null for provisioning), position 0, unbounded length and gzip
    	// allowed.
    	DataSpec dataSpec = new DataSpec(Uri.parse(url), DataSpec.HTTP_METHOD_POST, httpBody, 0, 0, C.LENGTH_UNSET, null, DataSpec.FLAG_ALLOW_GZIP);
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            return com.google.android.exoplayer2.util.Util.toByteArray(inputStream);
        } catch (Exception e) {
        	// Any read failure is reported to PlaybackManager with code 62 and a
        	// PlaybackDRMException before being wrapped in MediaDrmCallbackException with zero
        	// bytes loaded; the finally block closes the stream on both paths.
        	PlaybackManager.getInstance().setWarning(playerId, "DRM Session Manager Error", e.getMessage(), new PlaybackDRMException("DRM Session Manager Error", e), 62);
        	AviaLog.d(Util.concatenate("DRM Exception: ", e.getMessage()));
        	throw new MediaDrmCallbackException(dataSpec, dataSpec.uri, dataSource.getResponseHeaders(), 0, e);
        } finally {
            com.google.android.exoplayer2.util.Util.closeQuietly(inputStream);
        }
    }

    /**
     * Sets a header for key requests made through the callback.
     *
     * @param name The name of the header field.
     * @param value The value of the field.
     */
    public void setKeyRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        // Writers and the copy in executeKeyRequest lock the same map, so a request never copies
        // it mid-update.
        synchronized (keyRequestProperties) {
            keyRequestProperties.put(name, value);
        }
    }

	public void clearKeyRequestProperty(String name) {
	    Assertions.checkNotNull(name);
	    synchronized (keyRequestProperties) {
	        keyRequestProperties.remove(name);
	    }
	}

	public void clearAllKeyRequestProperties() {
	    synchronized (keyRequestProperties) {
	        keyRequestProperties.clear();
	    }
	}

	@Override
	public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
	    // Provisioning sends no body or headers; the request data, read as UTF-8, is appended to
	    // the default URL as a signedRequest parameter.
	    String url = request.getDefaultUrl() + "&signedRequest=" + com.google.android.exoplayer2.util.Util.fromUtf8Bytes(request.getData());
	    return executePost(dataSourceFactory, url, null, null);
	}

	@Override
	public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
	    String url = request.getLicenseServerUrl();
	    // The default license URL replaces the server-supplied one when forced or when that one is
	    // null or blank; e.g. a URL of only spaces trims to empty and falls back.
	    if (forceDefaultLicenseUrl || url == null || url.trim().length() == 0) {
	        url = defaultLicenseUrl;
	    }
	
	    Map<String, String> requestProperties = new HashMap<>();
		// Content-Type follows the scheme UUID: PlayReady gets text/xml, ClearKey
		// application/json, anything else application/octet-stream.
		String contentType = C.PLAYREADY_UUID.equals(uuid) ? "text/xml"
			    : (C.CLEARKEY_UUID.equals(uuid) ? "application/json" : "application/octet-stream");
		requestProperties.put("Content-Type", contentType);
		// A SOAPAction header is added only when uuid matches VideoPlayer.PLAYREADY_UUID.
		if (uuid.equals(VideoPlayer.PLAYREADY_UUID))
			requestProperties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
	    // Caller headers are copied last, so one named Content-Type or SOAPAction replaces the
	    // value set above.
	    synchronized (keyRequestProperties) {
	        requestProperties.putAll(keyRequestProperties);
	    }
	    return executePost(dataSourceFactory, url, request.getData(), requestProperties);
	}
	
}
