/*
 * Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.cbs, not served by any registry):
 * measures one ad at a time. trackVideoAd starts the ad session with its ids, duration and view;
 * ad events are taken while it runs; stopTracking ends it. What the real SDK would measure and
 * send is kept in RECORDED and logged; nothing leaves the machine.
 */
package com.moat.analytics.mobile.cbs;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReactiveVideoTracker {

    private static final String TAG = "Moat";

    /** Every ad session event, in order: "<event> partner=<code> <details>". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private final String partnerCode;
    private boolean tracking;

    ReactiveVideoTracker(final String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public boolean trackVideoAd(final Map<String, String> adIds, final Integer duration, final View view) {
        if (tracking || view == null) {
            return false;
        }
        tracking = true;
        record("trackVideoAd", "ids=" + new TreeMap<>(adIds) + " duration=" + duration
                + " view=" + view.getWidth() + "x" + view.getHeight());
        return true;
    }

    public void dispatchEvent(final MoatAdEvent event) {
        if (tracking) {
            record(event.eventType.name(), "playhead=" + event.adPlayhead);
        }
    }

    public void stopTracking() {
        if (tracking) {
            tracking = false;
            record("stopTracking", "");
        }
    }

    private void record(final String event, final String details) {
        final String line = event + " partner=" + partnerCode + " " + details;
        RECORDED.add(line);
        Log.d(TAG, line);
    }
}
