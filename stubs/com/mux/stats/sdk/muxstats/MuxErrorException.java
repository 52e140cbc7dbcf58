/*
 * Stand-in for the Mux Data SDK (com.mux.stats.sdk, not served by any registry): an error reported
 * to a Mux view.
 */
package com.mux.stats.sdk.muxstats;

public class MuxErrorException extends Exception {

    private final int code;

    public MuxErrorException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
