package com.galsavio.android.uvp.player.dao;

/**
 * Lazily evaluated event payload.
 */
public interface CustomData<T> {

    /**
     * Computes the payload when called, not when the event is made.
     */
    T value();
}
