/*
 * Holds app-wide deeplink state: an article flag, plus a video story slug with VOD and DVR check
 * flags. Both setters clear the video fields first.
 */
package com.renvivex.etlive.model.tracking.objects

object DeeplinkObject {
    private var isArticleDeeplinkFound = false
    private var isVodChecked = false
    private var isDvrChecked = false
    var storySlug = ""
    fun isArticleDeeplinkFound() = isArticleDeeplinkFound
    fun setArticleDeeplinkFound() {
        // reset never clears the article flag, so it stays set until resetArticleDeeplink runs.
        reset()
        isArticleDeeplinkFound = true
    }

    fun resetArticleDeeplink() {
        isArticleDeeplinkFound = false
    }

    fun isVodChecked() = isVodChecked
    fun isDvrChecked() = isDvrChecked
    fun setVodChecked() {
        isVodChecked = true
    }

    fun setDvrChecked() {
        isDvrChecked = true
    }

    // For Video Deeplink
    fun setUrbanAirshipVideoDeeplink(storySlug: String) {
        reset()
        DeeplinkObject.storySlug = storySlug
    }

    fun reset() {
        storySlug = ""
        isVodChecked = false
        isDvrChecked = false
    }

    override fun toString(): String {
        return "Video Deeplink: StorySlug: $storySlug || isVodChecked: $isVodChecked || isDvrChecked: $isDvrChecked"
    }
}
