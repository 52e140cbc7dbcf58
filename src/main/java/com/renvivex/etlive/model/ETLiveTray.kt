package com.renvivex.etlive.model

/**
 * Holds the segments for a particular tray, either DVR or VOD
 */
data class ETLiveTray(val category: String, val isDVR: Boolean, var items: List<ETLiveSegment>)
