/*
 * Keeps the Mux property key in one mutable process-wide field.
 */
package com.renvivex.etlive.model.tracking

object MuxConfig {
    var propertyKey = "MUX_PROPERTY_KEY"
}
