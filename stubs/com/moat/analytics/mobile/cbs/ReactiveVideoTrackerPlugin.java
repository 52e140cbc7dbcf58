/*
 * Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.cbs, not served by any registry):
 * the plugin that makes a reactive video tracker for a partner code.
 */
package com.moat.analytics.mobile.cbs;

public class ReactiveVideoTrackerPlugin {

    private final String partnerCode;

    public ReactiveVideoTrackerPlugin(final String partnerCode) {
        this.partnerCode = partnerCode;
    }

    String getPartnerCode() {
        return partnerCode;
    }
}
