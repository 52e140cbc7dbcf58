/*
 * Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.cbs, not served by any registry):
 * one ad playback event with the ad's playhead in milliseconds.
 */
package com.moat.analytics.mobile.cbs;

public class MoatAdEvent {

    final MoatAdEventType eventType;
    final Integer adPlayhead;

    public MoatAdEvent(final MoatAdEventType eventType, final Integer adPlayhead) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
    }
}
