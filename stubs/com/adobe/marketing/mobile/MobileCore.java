/*
 * Stand-in for Adobe Experience Platform Mobile SDK core (com.adobe.marketing.mobile.MobileCore):
 * keeps the application, the registered extensions, the configured app id, the advertising id and
 * the lifecycle state, and records tracked states in the log instead of sending them to Adobe.
 */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileCore {

    private static final String TAG = "MobileCore";

    private static Application application;
    private static final List<String> extensions = new ArrayList<>();
    private static String appId;
    private static String advertisingIdentifier;
    private static boolean lifecycleRunning;

    public static void setApplication(final Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /** Registers an extension; it needs the application first, as the real core does. */
    static void registerExtension(final String name) throws InvalidInitException {
        if (application == null) {
            throw new InvalidInitException("MobileCore.setApplication was not called before registering " + name);
        }
        if (!extensions.contains(name)) {
            extensions.add(name);
        }
    }

    static boolean isRegistered(final String name) {
        return extensions.contains(name);
    }

    /** Starts the core once the extensions are registered, then answers the callback. */
    public static void start(final AdobeCallback<?> callback) {
        Log.d(TAG, "started with extensions " + extensions);
        if (callback != null) {
            callback.call(null);
        }
    }

    public static void configureWithAppID(final String id) {
        appId = id;
    }

    /**
     * This stub only logs the state, where the real core sends it on as an event for extensions
     * such as Analytics.
     */
    public static void trackState(final String state, final Map<String, String> contextData) {
        Log.d(TAG, "trackState " + state + " (app " + appId + ") " + contextData);
    }

    public static void setAdvertisingIdentifier(final String id) {
        advertisingIdentifier = id;
    }

    public static void lifecycleStart(final Map<String, String> additionalContextData) {
        lifecycleRunning = true;
        Log.d(TAG, "lifecycleStart " + additionalContextData + " adid " + advertisingIdentifier);
    }

    public static void lifecyclePause() {
        lifecycleRunning = false;
        Log.d(TAG, "lifecyclePause");
    }
}
