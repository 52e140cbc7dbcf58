package com.galsavio.android.uvp.player.uvp_api;

/**
 * Exception raised by the UVP API when a requested operation cannot be performed.
 */
public final class UVPAPIException extends Exception {

    public UVPAPIException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause, so its stack trace stays available.
     */
    public UVPAPIException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
