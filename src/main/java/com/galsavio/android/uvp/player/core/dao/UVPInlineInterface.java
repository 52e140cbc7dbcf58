package com.galsavio.android.uvp.player.core.dao;

import android.view.View;

/**
 * Inline player driving the video player of a player id on a view.
 *
 * @exclude
 */
public interface UVPInlineInterface {

    void createInstance(String playerId, View view);

    void resumeInstance(String playerId);

    /**
     * Overload of the one above that also passes the view, beside the player id.
     */
    void resumeInstance(String playerId, View view);
}
