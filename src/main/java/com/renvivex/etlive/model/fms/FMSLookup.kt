/*
 * Request body that combines App, Device and Identifiers, posted by FMSRepository.
 */
package com.renvivex.etlive.model.fms

data class FMSLookup(var app: App, var device: Device, var identifiers: Identifiers)
