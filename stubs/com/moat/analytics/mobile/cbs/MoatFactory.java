/*
 * Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.cbs, a customer build not served by
 * any registry): the factory of Moat trackers.
 */
package com.moat.analytics.mobile.cbs;

public class MoatFactory {

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(final ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.getPartnerCode());
    }
}
