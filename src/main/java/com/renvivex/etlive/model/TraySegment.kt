package com.renvivex.etlive.model

/**
 * Wrapper for holding the segment and the category it belongs to
 */
data class TraySegment(val trayCategory: String, val segment: ETLiveSegment) {
    override fun equals(other: Any?): Boolean {
        if (other is TraySegment) {
            // Equality uses only trayCategory and segment.storyId, and so does hashCode.
            return other.trayCategory == trayCategory && other.segment.storyId == segment.storyId
        }
        return false
    }

    override fun hashCode(): Int = 31 * trayCategory.hashCode() + (segment.storyId?.hashCode() ?: 0)
}
