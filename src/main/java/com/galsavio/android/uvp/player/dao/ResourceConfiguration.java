package com.galsavio.android.uvp.player.dao;

import android.content.Context;

import com.galsavio.android.uvp.player.core.VideoPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal copy of a resource configuration added to a playlist, with the video data the
 * resource provider fills for playback.
 *
 * @exclude
 */
public final class ResourceConfiguration {

    private long id;
    private int provider;
    private boolean vr360Flag;
    /**
     * The only property that cannot change after the copy is made.
     */
    private final boolean localAssetFlag;
    private Context context;
    private final Map<Integer, Object> metadataMap = new HashMap<>();
    private VideoPlayer.VideoData videoData;

    /*************************************************************************
     * Copy the given configuration.
     * @param configuration the configuration as given by the application.
     *************************************************************************/
    public ResourceConfiguration(final BaseResourceConfiguration configuration) {
        // Values are taken once here, so later changes to the application's configuration do not
        // reach this copy.
        this.id = configuration.getId();
        this.provider = configuration.getProvider();
        this.vr360Flag = configuration.isVr360();
        this.localAssetFlag = configuration.isLocalAsset();
        this.context = configuration.getContext();
        // The map is new, but the metadata values themselves are the same objects as in the
        // application's configuration.
        for (Integer key : configuration.getMetadataKeys()) {
            metadataMap.put(key, configuration.getMetadata(key));
        }
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Drops the Context reference; getContext returns null afterwards.
     */
    public void clearContext() {
        this.context = null;
    }

    /*************************************************************************
     * The video data of this resource, made on first use with the resource (request) id.
     *************************************************************************/
    public VideoPlayer.VideoData getVideoData() {
        // Made once with the id current at the first call. A later setId does not change video
        // data that already exists.
        if (videoData == null) {
            videoData = new VideoPlayer.VideoData(id);
        }
        return videoData;
    }

    public Object getMetadata(final int key) {
        return metadataMap.get(key);
    }

    public int getProvider() {
        return provider;
    }

    public void setProvider(final int provider) {
        this.provider = provider;
    }

    public boolean isVr360() {
        return vr360Flag;
    }

    public void setVR360Flag(final boolean vr360Flag) {
        this.vr360Flag = vr360Flag;
    }

    public boolean isLocalAsset() {
        return localAssetFlag;
    }
}
