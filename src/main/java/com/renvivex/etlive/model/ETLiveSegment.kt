/*
 * Models one story segment whose metadata fields are all nullable and, apart from adTags and
 * videoViewMode, optional, and converts its duration text to seconds. Identity rests on only three
 * fields: equals and hashCode both use storyId, assetURL and storyPath. Two segments with
 * different headlines, times or ad settings therefore compare equal and land in the same hash
 * bucket. toString prints only the id, headline and upNext.
 */
package com.renvivex.etlive.model

import timber.log.Timber

/**
 * Data model for each story/segment
 */
data class ETLiveSegment(
        val storyHead: String? = "",
        val storyId: String? = "",
        val assetURL: String? = "",
        val thumbnailURL: String? = "",
        val duration: String? = "",
        val startTime: Int? = null,
        val endTime: Int? = null,
        val airDate: String? = "",
        val airDateType: String? = "",
        val upNext: String? = "",
        val storySlug: String? = "",
        val storyPath: String? = "",
        val sponsor: String? = null,
        val adTags: List<String> = emptyList(),
        val forceAdPlay: Boolean? = false,
        val forceNoAd: Boolean? = false,
        val referenceId: String? = "",
        val contentBrand: String? = null,
        val category: String? = null,
        val videoViewMode: VideoViewMode
) {
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is ETLiveSegment) {
            return false
        }
        return storyId == other.storyId && assetURL == other.assetURL && storyPath == other.storyPath
    }

    override fun hashCode(): Int {
        var result = (storyId?.hashCode() ?: 0) * 31
        result += (assetURL?.hashCode() ?: 0)
        // A null field adds 0 here, just as two nulls count as equal in equals, so equal segments
        // always get equal hashes.
        result += (storyPath?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "StoryID -> $storyId || storyHead -> $storyHead || upNext -> $upNext"
    }

    /**
     * Converts the duration ([[h:]m:]s) to seconds.
     * Returns 0 if the duration is missing or can't be parsed.
     */
    fun getDurationSeconds(): Double {
        var durationSeconds = 0.0
        this.duration?.let {
            try {
                // Parts are read from the right, so "1:02:03" gives 3 + 60*2 + 3600*1 = 3723.0 and
                // "45" gives 45.0. Any part left of the third from the right is ignored.
                val durations = it.split(":")
                var seconds = durations[durations.size - 1].toLong() + 0.0
                if (durations.size - 2 >= 0) {
                    seconds += (60 * durations[durations.size - 2].toLong()).toDouble()
                }
                if (durations.size - 3 >= 0) {
                    seconds += (60 * 60 * durations[durations.size - 3].toLong()).toDouble()
                }
                durationSeconds = seconds
            } catch (e: NumberFormatException) {
                Timber.e(e)
            }
        }

        return durationSeconds
    }

}
