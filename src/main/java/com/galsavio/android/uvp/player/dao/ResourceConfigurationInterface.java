package com.galsavio.android.uvp.player.dao;

import android.view.View;

/**
 * Resource configuration handed to the UVP API playlist.
 */
public interface ResourceConfigurationInterface {

    /**
     * The view the video is shown in.
     */
    View getVideoSurface();

    void setVideoSurface(View playerSurface);

    /**
     * Keys are the integer metadata ids, such as those named in ApplicationData.
     */
    void setMetadata(Integer key, Object value);

    Object getMetadata(Integer key);

    void setProvider(int provider);
}
