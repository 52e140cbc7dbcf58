package com.galsavio.android.uvp.player.core.util;

/**
 * Background thread of the SDK, named and counted per player by the PlaybackManager.
 *
 * @exclude
 */
public final class CustomThread extends Thread {

    /**
     * Final, so the owning player id is fixed at construction and never changes for this thread.
     */
    private final String playerId;

    public CustomThread(final String playerId, final Runnable runnable, final String name) {
        super(runnable, name);
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
