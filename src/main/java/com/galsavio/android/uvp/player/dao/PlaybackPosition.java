/*
 * Mutable snapshot of playback timing, filled field by field through its setters; makeCopy
 * duplicates it so a caller can keep the values of one moment while the original goes on being
 * updated.
 */
package com.galsavio.android.uvp.player.dao;

/**
 * Position and duration of the playback at the time of an event, for content and for the whole
 * stream (absolute, ads included).
 */
public final class PlaybackPosition {

    /**
     * All fields start at 0 or false until a setter is called.
     */
    private long contentPosition;
    private long contentDuration;
    private long absolutePosition;
    private long absoluteDuration;
    private long adPosition;
    private boolean live;
    private boolean inAd;

    public long getContentPosition() {
        return contentPosition;
    }

    public void setContentPosition(final long contentPosition) {
        this.contentPosition = contentPosition;
    }

    public long getContentDuration() {
        return contentDuration;
    }

    public void setContentDuration(final long contentDuration) {
        this.contentDuration = contentDuration;
    }

    public void setAbsolutePosition(final long absolutePosition) {
        this.absolutePosition = absolutePosition;
    }

    public void setAbsoluteDuration(final long absoluteDuration) {
        this.absoluteDuration = absoluteDuration;
    }

    public long getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(final long adPosition) {
        this.adPosition = adPosition;
    }

    public void setLive(final boolean live) {
        this.live = live;
    }

    public boolean isInAd() {
        return inAd;
    }

    public void setInAd(final boolean inAd) {
        this.inAd = inAd;
    }

    /**
     * Creates an independent copy of this position.
     */
    public PlaybackPosition makeCopy() {
        // Every field is a primitive, so copying them one by one gives a copy that no later setter
        // call on either object can change; a field added to the class has to be copied here as
        // well, or copies keep its default (0 or false).
        final PlaybackPosition copy = new PlaybackPosition();
        copy.contentPosition = contentPosition;
        copy.contentDuration = contentDuration;
        copy.absolutePosition = absolutePosition;
        copy.absoluteDuration = absoluteDuration;
        copy.adPosition = adPosition;
        copy.live = live;
        copy.inAd = inAd;
        return copy;
    }
}
