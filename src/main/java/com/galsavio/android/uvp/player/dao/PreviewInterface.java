package com.galsavio.android.uvp.player.dao;

/**
 * Receiver of the progress of a preview player.
 */
public interface PreviewInterface {

    /**
     * Called with the id of the preview player and its position at that moment.
     */
    void onProgress(String playerId, PlaybackPosition playbackPosition);
}
