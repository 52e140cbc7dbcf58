package com.renvivex.etlive.app

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * Hands Timber's logs to Crashlytics: every line goes to its breadcrumb log, and a throwable logged
 * at warning level or above is recorded as a non-fatal.
 */
class CrashlyticsTimberTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        // A null tag is written as "-", so every breadcrumb keeps the "level/tag: message" shape,
        // e.g. "W/-: timeout".
        crashlytics.log("${priorityName(priority)}/${tag ?: "-"}: $message")
        if (t != null && priority >= Log.WARN) {
            crashlytics.recordException(t)
        }
    }

    /**
     * Log.ASSERT and any other priority outside the five named levels are labelled "A".
     */
    private fun priorityName(priority: Int) = when (priority) {
        Log.VERBOSE -> "V"
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        else -> "A"
    }
}
