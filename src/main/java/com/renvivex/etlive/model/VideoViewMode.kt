package com.renvivex.etlive.model

/**
 * Describes the different modes to show the videos
 */
enum class VideoViewMode {
    /**
     * Used as ETLiveSegment.videoViewMode, which has no default value.
     */
    LIVE,
    VOD,
    DVR
}
