/*
 * Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.cbs, not served by any registry):
 * the kinds of ad playback events a tracker is told about.
 */
package com.moat.analytics.mobile.cbs;

public enum MoatAdEventType {
    AD_EVT_START,
    AD_EVT_PLAYING,
    AD_EVT_PAUSED,
    AD_EVT_STOPPED,
    AD_EVT_FIRST_QUARTILE,
    AD_EVT_MID_POINT,
    AD_EVT_THIRD_QUARTILE,
    AD_EVT_COMPLETE
}
