package com.galsavio.android.uvp.player.exception;

/**
 * UVP exception class, listed in Constants.UVP_EXCEPTIONS.
 */
public final class PlaybackAssetAccessException extends Exception {

    /**
     * Keeps the message and the cause; the cause may be null.
     */
    public PlaybackAssetAccessException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
