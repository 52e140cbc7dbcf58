/*
 * Wraps an Adobe MediaHeartbeat and answers its delegate callbacks with the playhead and quality
 * metrics read from the UVP player registered as "androidPlayer". Two flags decide which calls
 * reach the heartbeat. isInTrackingSession is set by checkTrackingSessionStarted, which also sends
 * the first play, and is cleared by checkTrackingSessionEnded. trackEvent and trackPlay are
 * dropped with a log unless it is set. trackingPlay stops repeated play calls: trackPlay and
 * startAdBreak set it, while pause, complete, session end and ad break end clear it.
 */
package com.renvivex.etlive.model.tracking

import com.adobe.primetime.va.simple.MediaHeartbeat
import com.adobe.primetime.va.simple.MediaHeartbeatConfig
import com.adobe.primetime.va.simple.MediaObject
import com.galsavio.android.uvp.player.dao.VideoAd
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import timber.log.Timber

class AdobeHeartbeat(config: MediaHeartbeatConfig) : MediaHeartbeat.MediaHeartbeatDelegate {

    /**
     * Passing this as the delegate makes the heartbeat call back into getCurrentPlaybackTime and
     * getQoSObject below.
     */
    private val _heartbeat: MediaHeartbeat = MediaHeartbeat(this, config)
    var isInTrackingSession = false
        private set
    private var trackingPlay = false

    override fun getCurrentPlaybackTime(): Double {
        var playbackTime = 0.0
        val videoData = UVPAPI.getInstance().getVideoData("androidPlayer")
        // 602: playhead position in milliseconds
        if (videoData != null && videoData.getMetadata(602) != null) {
            // Converts milliseconds to seconds, so 12500 becomes 12.5. The method returns 0.0 when
            // the player has no data or no entry.
            playbackTime = videoData.getMetadata(602) as Long / 1000.0
            Timber.tag("getCurrentPlaybackTime")
                    .d("" + (videoData.getMetadata(602) as Long / 1000.0))
        }
        return playbackTime
    }

    override fun getQoSObject(): MediaObject {
        val videoData = UVPAPI.getInstance().getVideoData("androidPlayer")

        // Each metric stays zero when the player data or that metadata entry is missing, so a QoS
        // object is always returned.
        var bitrate: Long = 0
        var startupTime = 0.0
        var fps = 0.0
        var droppedFrames: Long = 0

        if (videoData != null) {
            if (videoData.getMetadata(401) != null) {
                bitrate = videoData.getMetadata(401) as Long
            }
            if (videoData.getMetadata(403) != null) {
                droppedFrames = videoData.getMetadata(403) as Long
            }
            if (videoData.getMetadata(609) != null) {
                fps = videoData.getMetadata(609) as Double
            }
            if (videoData.getMetadata(604) != null) {
                // The Long is widened to Double without any change of scale.
                startupTime = (videoData.getMetadata(604) as Long).toDouble()
            }
        }
        return MediaHeartbeat.createQoSObject(bitrate, startupTime, fps, droppedFrames)
    }

    fun trackEvent(event: MediaHeartbeat.Event, info: MediaObject?, contextData: Map<String, String>?) {
        // Outside a session the event is logged as an error and never sent.
        if (isInTrackingSession) {
            _heartbeat.trackEvent(event, info, contextData)
        } else {
            Timber.tag("AdobeHeartbeat")
                .e("Attempting to track event: $event and not in a tracking session")
        }
    }

    /**
     * Reached only through checkTrackingSessionEnded, which guarantees a session is open.
     */
    private fun trackSessionEnd() {
        _heartbeat.trackSessionEnd()
        isInTrackingSession = false
        trackingPlay = false
        Timber.tag("analytics").d("trackSessionEnd")
    }

    fun trackComplete() {
        // Clears trackingPlay but leaves the session open, so checkTrackingSessionEnded is still
        // needed to end it.
        _heartbeat.trackComplete()
        trackingPlay = false
        Timber.tag("analytics").d("trackComplete")
    }

    fun trackError(error: String) {
        _heartbeat.trackError(error)
    }

    fun trackPlay() {
        // Sends play only inside a session and only when play isn't already marked, so repeated
        // calls send one play.
        if (isInTrackingSession && !trackingPlay) {
            _heartbeat.trackPlay()
            Timber.tag("analytics").d("trackPlay")
            trackingPlay = true
        } else {
            Timber.d("trackPlay called but not run || inTrackingSession : $isInTrackingSession && trackingPlay : $trackingPlay")
        }
    }

    fun trackPause() {
        _heartbeat.trackPause()
        trackingPlay = false
        Timber.tag("analytics").d("trackPause")
    }

    private fun trackSessionStart(mediaInfo: MediaObject, contextData: Map<String, String>) {
        _heartbeat.trackSessionStart(mediaInfo, contextData)
        // Play is sent straight after the session starts, but trackingPlay is not set, so the next
        // trackPlay call still reaches the heartbeat.
        _heartbeat.trackPlay()
        Timber.tag("analytics").d("trackSessionStart")
        isInTrackingSession = true
    }

    fun checkTrackingSessionStarted(mediaInfo: MediaObject?, contextData: Map<String, String>?) {
        // Starts only when no session is open and both arguments are non-null. A repeat call with
        // valid arguments during a session does nothing and logs nothing.
        if (!isInTrackingSession && mediaInfo != null && contextData != null) {
            trackSessionStart(mediaInfo, contextData)
        } else if (mediaInfo == null || contextData == null) {
            Timber.tag("AnalyticsError")
                .e("checkTrackingSessionStarted has null value, MediaObject is null: %b , contextData Map<String, String> is null: %b",
                    mediaInfo == null,
                    contextData == null)
        }
    }

    fun checkTrackingSessionEnded() {
        if (isInTrackingSession) {
            trackSessionEnd()
        } else {
            Timber.tag("analytics")
                .d("Tracking session checked for end but inTrackingSession : %s",
                    isInTrackingSession)
        }
    }

    /***
     * Feeds the adobe analytics with the ad break details.
     * @param videoAd - VideoAd object to report
     */
    fun startAdBreak(videoAd: VideoAd?) {
        if (videoAd != null) {
            val podType: String
            // Codes 100 to 103 map to pod names. Any other code gives the literal string "null".
            when (videoAd.adPodType) {
                100 -> podType = "unknown"
                101 -> podType = "pre-roll"
                102 -> podType = "mid-roll"
                103 -> podType = "post-roll"
                else -> podType = "null"
            }
            val adMediaObject = MediaHeartbeat.createAdBreakObject(podType,
                videoAd.podPos.toLong(),
                videoAd.startTime.toDouble())
            // podType serves as both the break name and the ad name, and podPos as both positions.
            // Duration goes from milliseconds to seconds, so 30000 becomes 30.0.
            val adinfo = MediaHeartbeat.createAdObject(podType,
                videoAd.adId,
                videoAd.podPos.toLong(),
                videoAd.duration / 1000.0)

            // Both events go through trackEvent, so they are dropped when no session is open.
            trackEvent(MediaHeartbeat.Event.AdBreakStart, adMediaObject, null)
            Timber.tag("analytics").d("AdBreakStart")
            trackEvent(MediaHeartbeat.Event.AdStart, adinfo, null)
            Timber.tag("analytics").d("AdStart")

            // Marks playback so that a trackPlay during the ad is skipped until a pause,
            // completion or ad break end clears it.
            trackingPlay = true
        } else {
            Timber.e("AdobeHeartbeat Tracking Error : VideoAd == Null")
        }
    }

    fun endAdPlaybackAndBreak() {
        // The ad must complete before its break does, matching the start order in startAdBreak.
        endAdPlaybackTracking()
        endAdBreakTracking()
    }

    private fun endAdPlaybackTracking() {
        trackEvent(MediaHeartbeat.Event.AdComplete, null, null)
        Timber.tag("analytics").d("AdComplete")
    }

    private fun endAdBreakTracking() {
        trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null)
        Timber.tag("analytics").d("AdBreakComplete")
        // Clearing lets the next trackPlay after the break reach the heartbeat.
        trackingPlay = false
    }
}
