/*
 * Device section of an FMSLookup, holding a single integer lat.
 */
package com.renvivex.etlive.model.fms

data class Device(var lat: Int)
