package com.renvivex.etlive.model

/**
 * Holds information regarding the ET Live category and url
 */
data class MobileCategory(
    val label: String,
    val url: String
)
