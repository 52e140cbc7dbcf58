package com.renvivex.etlive.model

/**
 * Wrapper for holding the segment and the category it belongs to
 */
data class TraySegment(val trayCategory: String, val segment: ETLiveSegment) {
    override fun equals(other: Any?): Boolean {
        if (other is TraySegment) {
            // Equality uses only trayCategory and segment.storyId, while hashCode stays the
            // data-class one over the whole segment.
            return other.trayCategory == trayCategory && other.segment.storyId == segment.storyId
        }
        return false
    }
}
