/*
 * Stand-in for Adobe Experience Platform Mobile SDK extension Analytics: registers itself and hands
 * out a tracking identifier (one per process) through the callback.
 */
package com.adobe.marketing.mobile;

import java.util.UUID;

public class Analytics {

    private static final String TRACKING_ID = UUID.randomUUID().toString().replace("-", "").toUpperCase();

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Analytics");
    }

    public static void getTrackingIdentifier(final AdobeCallback<String> callback) {
        callback.call(TRACKING_ID);
    }
}
