/*
 * Stand-in for the Comscore analytics SDK (com.comscore.Analytics): keeps the configuration and the
 * started / foreground state, and logs the foreground changes instead of measuring them.
 */
package com.comscore;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private static final Configuration configuration = new Configuration();
    private static Context context;
    private static int foregroundCount;

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(final Context appContext) {
        context = appContext;
        Log.d("Comscore", "started for publishers " + configuration.getPublisherIds());
    }

    public static void notifyEnterForeground() {
        foregroundCount++;
        Log.d("Comscore", "enter foreground (" + foregroundCount + ")");
    }

    public static void notifyExitForeground() {
        foregroundCount--;
        Log.d("Comscore", "exit foreground (" + foregroundCount + ")");
    }
}
