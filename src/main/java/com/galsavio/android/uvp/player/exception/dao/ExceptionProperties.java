package com.galsavio.android.uvp.player.exception.dao;

/**
 * Properties of an exception notified through the UVP API.
 */
public final class ExceptionProperties {

    /**
     * False unless set.
     */
    private boolean critical;

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(final boolean critical) {
        this.critical = critical;
    }
}
