package com.galsavio.android.uvp.player.event.dao;

import com.galsavio.android.uvp.player.dao.UVPEvent;

/**
 * Receiver of UVP player events.
 */
public interface EventHandlerInterface {

    /**
     * Handle the given UVP player event.
     * @param event the new event instance; do not change or re-use it.
     */
    void onEvent(UVPEvent event);
}
