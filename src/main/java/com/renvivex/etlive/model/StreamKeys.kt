package com.renvivex.etlive.model

/**
 * Stores the sensitive IDs that are used to get feeds of data.
 * TODO - Ideally store these in NDK so that they are not passed in plain text
 */
object StreamKeys {
    /**
     * These are mutable vars, so any caller may replace the IDs at runtime.
     */
    var mpxDvrID = "MPX_DVR_ID_PLACEHOLDER"
    var mpxLiveID = "MPX_LIVE_ID_PLACEHOLDER"
    var daiKey = "DAI_KEY_PLACEHOLDER"
}
