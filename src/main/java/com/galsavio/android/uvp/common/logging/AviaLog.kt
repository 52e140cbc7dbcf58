/*
 * Sends every logging call to a registered list of loggers through the companion object, which is
 * itself a logger, so callers can use it directly. Registering or removing a logger copies the
 * list into a volatile array under a lock, so each logging call loops over a snapshot without
 * locking and sees either the old set of loggers or the new one. tag() passes the tag to every
 * registered logger, and each keeps it for the current thread until its next message reads it.
 */
package com.galsavio.android.uvp.common.logging

/**
 * Redirects logs to multiple [AviaLogger].
 */
class AviaLog private constructor() {
    companion object Loggers : AviaLogger() {
        /**
         * Guarded by its own monitor; only add and remove touch it.
         */
        private val loggers = ArrayList<AviaLogger>()

        @Volatile
        private var loggersArray = emptyArray<AviaLogger>()

        @JvmStatic
        fun add(logger: AviaLogger) {
            synchronized(loggers) {
                loggers.add(logger)
                // The list accepts duplicates, so adding the same logger twice makes it receive
                // every message twice.
                loggersArray = loggers.toTypedArray()
            }
        }

        @JvmStatic
        fun remove(logger: AviaLogger) {
            synchronized(loggers) {
                // ArrayList.remove drops only the first matching entry, so a logger that was added
                // twice stays registered once.
                loggers.remove(logger)
                loggersArray = loggers.toTypedArray()
            }
        }

        @JvmStatic
        override fun tag(tag: String): AviaLogger {
            loggersArray.forEach {
                it.tag(tag)
            }
            // Returns the companion rather than any one logger, so a chained call like
            // tag(x).d(msg) again goes to every logger.
            return this
        }

        @JvmStatic
        override fun v(msg: String) {
            loggersArray.forEach {
                it.v(msg)
            }
        }

        @JvmStatic
        override fun v(msg: String, tr: Throwable) {
            loggersArray.forEach {
                it.v(msg, tr)
            }
        }

        @JvmStatic
        override fun v(tr: Throwable) {
            loggersArray.forEach {
                it.v(tr)
            }
        }

        @JvmStatic
        override fun d(msg: String) {
            loggersArray.forEach {
                it.d(msg)
            }
        }

        @JvmStatic
        override fun d(msg: String, tr: Throwable) {
            loggersArray.forEach {
                it.d(msg, tr)
            }
        }

        @JvmStatic
        override fun d(tr: Throwable) {
            loggersArray.forEach {
                it.d(tr)
            }
        }

        @JvmStatic
        override fun i(msg: String) {
            loggersArray.forEach {
                it.i(msg)
            }
        }

        @JvmStatic
        override fun i(msg: String, tr: Throwable) {
            loggersArray.forEach {
                it.i(msg, tr)
            }
        }

        @JvmStatic
        override fun i(tr: Throwable) {
            loggersArray.forEach {
                it.i(tr)
            }
        }


        @JvmStatic
        override fun w(msg: String) {
            loggersArray.forEach {
                it.w(msg)
            }
        }

        @JvmStatic
        override fun w(msg: String, tr: Throwable) {
            loggersArray.forEach {
                it.w(msg, tr)
            }
        }

        @JvmStatic
        override fun w(tr: Throwable) {
            loggersArray.forEach {
                it.w(tr)
            }
        }

        @JvmStatic
        override fun e(msg: String) {
            loggersArray.forEach {
                it.e(msg)
            }
        }

        @JvmStatic
        override fun e(msg: String, tr: Throwable) {
            loggersArray.forEach {
                it.e(msg, tr)
            }
        }

        @JvmStatic
        override fun e(tr: Throwable) {
            loggersArray.forEach {
                it.e(tr)
            }
        }

        override fun log(priority: Int, tag: String?, message: String, tr: Throwable?) {
            throw  AssertionError() // It will not be called
        }
    }
}
