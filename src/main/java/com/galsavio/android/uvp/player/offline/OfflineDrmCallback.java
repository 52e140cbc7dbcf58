/*
 * Answers ExoPlayer's DRM provisioning and key requests for one piece of content, in one of two
 * modes fixed at construction. In network mode it forwards requests over OkHttp to the license URI
 * from the content's video data. In offline mode it loads PersistedDrmKeyStore from an index file
 * and returns the key bytes stored for the content ID. getInstance keeps a single shared instance
 * and rebuilds it when the mode or the video data object changes.
 */
package com.galsavio.android.uvp.player.offline;

import com.galsavio.android.uvp.player.core.util.UVPBandwidthMeter;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;

import java.util.UUID;

/**
 * A {@link com.google.android.exoplayer2.drm.MediaDrmCallback} for offline DRM key requests.
 */
public class OfflineDrmCallback implements MediaDrmCallback {

    private static final String TAG = OfflineDrmCallback.class.getName();
    /**
     * One instance shared across all content keys; getInstance replaces it rather than keeping one
     * per key.
     */
    private static OfflineDrmCallback instance;

    private final boolean useNetworkDrm;
    private final VideoData videoData;
    /**
     * Built only in network mode with video data present; otherwise it stays null.
     */
    private HttpMediaDrmCallback httpDrmCallback;

    public OfflineDrmCallback(String contentKey, boolean useNetworkDrm) {
        this.useNetworkDrm = useNetworkDrm;

        videoData = Util.getVideoData(contentKey);
        // Without video data the constructor sets up neither mode.
        if (videoData != null) {
            if (useNetworkDrm) {
                httpDrmCallback = new HttpMediaDrmCallback(videoData.getDrm().getUri(),
                        new OkHttpDataSourceFactory(Util.getHttpClient(contentKey, true), Util.getUserAgent(videoData.getContext()), new UVPBandwidthMeter(contentKey, videoData, null, null)));
            } else {
                String indexFile = Util.concatenate(Downloader.getInstance().getIndexPath(contentKey), "OfflineDrmKeys.uvp");
                // The store skips loading when it already holds entries, so only the first load in
                // the process reads a file.
                PersistedDrmKeyStore.getInstance().loadDataStore(contentKey, indexFile);
            }
        }
    }

    /**
     * Returns the last instance while contentKey's video data and useNetworkDrm are unchanged;
     * otherwise a new instance for them replaces it.
     */
    public static OfflineDrmCallback getInstance(String contentKey, boolean useNetworkDrm) {
        // Video data is compared by reference, so a new VideoData object forces a rebuild even if
        // its contents match.
        if (instance == null || instance.videoData != Util.getVideoData(contentKey) || instance.useNetworkDrm != useNetworkDrm) {
            instance = new OfflineDrmCallback(contentKey, useNetworkDrm);
        }
        return instance;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        // In offline mode both request kinds return the same stored key: get yields the decoded
        // record for the content ID and getKey extracts its key field, giving null when no record
        // exists.
        return useNetworkDrm ? httpDrmCallback.executeProvisionRequest(uuid, request) : PersistedDrmKeyStore.getInstance().getKey(PersistedDrmKeyStore.getInstance().get(videoData.getContentId()));
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        return useNetworkDrm ? httpDrmCallback.executeKeyRequest(uuid, request) : PersistedDrmKeyStore.getInstance().getKey(PersistedDrmKeyStore.getInstance().get(videoData.getContentId()));
    }
}
