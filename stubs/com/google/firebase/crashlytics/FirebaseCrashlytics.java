/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): keeps the
 * breadcrumb log and the non-fatal exceptions of this process (the real service uploads them) and
 * echoes each to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final int MAX_LOG_LINES = 64;
    private static FirebaseCrashlytics instance;

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> nonFatals = new ArrayList<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void log(final String message) {
        if (logs.size() == MAX_LOG_LINES) {
            logs.remove(0);
        }
        logs.add(message);
        Log.d("Crashlytics", message);
    }

    public synchronized void recordException(final Throwable throwable) {
        nonFatals.add(throwable);
        Log.w("Crashlytics", "non-fatal recorded after " + logs.size() + " log lines", throwable);
    }
}
