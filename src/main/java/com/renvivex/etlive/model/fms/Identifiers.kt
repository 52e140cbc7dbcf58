/*
 * Identifier section of an FMSLookup, where ifa and userid may be null.
 */
package com.renvivex.etlive.model.fms

data class Identifiers(
    var ifa: String?,
    var ifatype: String,
    var userid: String?
)
