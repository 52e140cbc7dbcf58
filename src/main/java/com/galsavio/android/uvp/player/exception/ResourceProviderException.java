package com.galsavio.android.uvp.player.exception;

/**
 * UVP exception class, listed in Constants.UVP_EXCEPTIONS.
 */
public final class ResourceProviderException extends Exception {

    /**
     * Keeps the message and the cause; the cause may be null.
     */
    public ResourceProviderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
