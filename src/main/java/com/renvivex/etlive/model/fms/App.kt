/*
 * App section of an FMSLookup: a bundle string and two integer fields.
 */
package com.renvivex.etlive.model.fms

data class App(
    var bundle: String,
    var googledai: Int,
    var coppa: Int
)
