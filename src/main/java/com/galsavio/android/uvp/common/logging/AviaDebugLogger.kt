/*
 * Writes log lines to Android logcat, tagging each line with a tag set through tag() if there is
 * one, or else with the simple class name of the first caller outside the logging classes.
 */
package com.galsavio.android.uvp.common.logging

import android.os.Build
import android.util.Log

open class AviaDebugLogger : AviaLogger() {
    /**
     * Stack frames from these classes are skipped, so the fallback tag names the code that called
     * the logger rather than the logger itself.
     */
    private val ignoreClassNames = listOf<String>(
        AviaLog::class.java.name,
        AviaLog.Loggers::class.java.name,
        AviaLogger::class.java.name,
        AviaDebugLogger::class.java.name
    )

    override val tag: String?
        get() = super.tag ?: run {
            Throwable().stackTrace.first {
                it.className !in ignoreClassNames
            }.let {
                createStackElementTag(it)
            }
        }

    open fun createStackElementTag(element: StackTraceElement): String {
        // Keeps only the simple name, e.g. com.x.PlayerView gives the tag PlayerView.
        var tag = element.className.substringAfterLast('.')
        // Tag length limit was removed in API 26.
        if (tag.length > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag = tag.substring(0, MAX_TAG_LENGTH)
        }
        return tag
    }

    override fun log(priority: Int, tag: String?, message: String, tr: Throwable?) {
        Log.println(priority, tag, message)
    }

    companion object {
        const val MAX_TAG_LENGTH = 23
    }
}
