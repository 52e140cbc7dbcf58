package com.galsavio.android.uvp.player.exception;

/**
 * UVP exception class, listed in Constants.UVP_EXCEPTIONS.
 */
public final class UnSupportedException extends Exception {

    /**
     * Keeps the message and the cause, as with the null cause DAIProvider passes.
     */
    public UnSupportedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
