package com.galsavio.android.uvp.common.logging

import android.util.Log

abstract class AviaLogger {
    /**
     * The tag is held per thread, so a tag set on one thread never affects another.
     */
    private val explicitTag = ThreadLocal<String?>()

    internal open val tag: String?
        get() {
            // Reading the tag clears it, so a tag applies to exactly one log call on this thread.
            val tag = explicitTag.get()
            if (tag != null) {
                explicitTag.remove()
            }
            return tag
        }

    /**
     * Set a manual tag which overrides the one generated from the calling class.
     *
     * @param tag overriding tag to add
     * @return this logger, so further calls can be chained in a single line.
     */
    open fun tag(tag: String): AviaLogger {
        explicitTag.set(tag)
        return this
    }

    /**
     * Log a verbose message.
     */
    open fun v(msg: String) {
        log(Log.VERBOSE, msg, null)
    }

    /**
     * Log a verbose exception and a message.
     */
    open fun v(msg: String, tr: Throwable) {
        log(Log.VERBOSE, msg, tr)
    }

    /**
     * Log a verbose exception.
     */
    open fun v(tr: Throwable) {
        log(Log.VERBOSE, null, tr)
    }

    /**
     * Log a debug message.
     */
    open fun d(msg: String) {
        log(Log.DEBUG, msg, null)
    }

    /**
     * Log a debug exception and a message.
     */
    open fun d(msg: String, tr: Throwable) {
        log(Log.DEBUG, msg, tr)
    }

    /**
     * Log a debug exception.
     */
    open fun d(tr: Throwable) {
        log(Log.DEBUG, null, tr)
    }

    /**
     * Log an info message.
     */
    open fun i(msg: String) {
        log(Log.INFO, msg, null)
    }

    /**
     * Log an info exception and a message.
     */
    open fun i(msg: String, tr: Throwable) {
        log(Log.INFO, msg, tr)
    }

    /**
     * Log an info exception.
     */
    open fun i(tr: Throwable) {
        log(Log.INFO, null, tr)
    }

    /**
     * Log a warning message.
     */
    open fun w(msg: String) {
        log(Log.WARN, msg, null)
    }

    /**
     * Log a warning exception and a message.
     */
    open fun w(msg: String, tr: Throwable) {
        log(Log.WARN, msg, tr)
    }

    /**
     * Log a warning exception.
     */
    open fun w(tr: Throwable) {
        log(Log.WARN, null, tr)
    }

    /**
     * Log an error message.
     */
    open fun e(msg: String) {
        log(Log.ERROR, msg, null)
    }

    /**
     * Log an error exception and a message.
     */
    open fun e(msg: String, tr: Throwable) {
        log(Log.ERROR, msg, tr)
    }

    /**
     * Log an error exception.
     */
    open fun e(tr: Throwable) {
        log(Log.ERROR, null, tr)
    }

    private fun log(priority: Int, msg: String?, tr: Throwable?) {
        var message = msg
        // The tag is read before the early return below, so a swallowed call still consumes a
        // pending tag.
        val tag = tag

        if (message.isNullOrEmpty()) {
            if (tr == null) {
                return  // Swallow message if it's null & no Throwable.
            }
            // With no text, the message is the stack trace alone.
            message = Log.getStackTraceString(tr)
        } else {

            if (tr != null) {
                // Text and stack trace are joined as "msg\n<trace>".
                message += "\n" + Log.getStackTraceString(tr)
            }
        }

        log(priority, tag, message, tr)
    }

    /**
     * message already includes any throwable's stack trace. tr is also passed for implementations
     * that need it.
     */
    abstract fun log(priority: Int, tag: String?, message: String, tr: Throwable?)
}
