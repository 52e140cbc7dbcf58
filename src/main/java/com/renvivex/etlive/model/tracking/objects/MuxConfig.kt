/*
 * Holds the Mux property key as a mutable, app-wide string.
 */
package com.renvivex.etlive.model.tracking.objects

object MuxConfig {
    var propertyKey: String = "YOUR_MUX_PROPERTY_KEY"
}
