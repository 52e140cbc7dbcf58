/*
 * Exception type that ConfigParser.parse throws when a condition is invalid.
 */
package com.galsavio.android.uvp.common.tracking

class ConfigParserException : Exception {
  constructor(message: String? = null, cause: Throwable? = null) : super(message, cause)
  constructor(cause: Throwable) : this(null, cause)
}
