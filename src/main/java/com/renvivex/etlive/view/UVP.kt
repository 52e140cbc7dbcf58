/*
 * Wraps one shared player API instance in a singleton that subscribes itself to the player's
 * events on first use. It turns those events into calls on two optional listeners. It also holds
 * shared playback state: the current segment, article fields, tracking values and the caption
 * choice. onEvent branches on event type, then on subtype: load, buffer and progress events drive
 * the loading callbacks, ad events drive the ad callbacks, and progress and first-frame events
 * push position and duration to the time listener. Register listeners with the setters before
 * playback so callbacks are not skipped, and call onAppDestroy at the end to unsubscribe and
 * unload.
 */
package com.renvivex.etlive.view

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import com.renvivex.etlive.R
import com.renvivex.etlive.model.StreamKeys
import com.renvivex.etlive.model.TraySegment
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration
import com.galsavio.android.uvp.player.dao.ResourceConfiguration
import com.galsavio.android.uvp.player.dao.UVPError
import com.galsavio.android.uvp.player.dao.UVPEvent
import com.galsavio.android.uvp.player.dao.VideoAd
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException
import timber.log.Timber
import java.io.UnsupportedEncodingException

/**
 * As a Kotlin object, its init block runs once on first access, so the event subscription happens
 * once per process and nothing here subscribes again after onAppDestroy.
 */
object UVP : EventHandlerInterface {

    /**
     * Every per-player call in this object passes this id, so they all address the same player;
     * unload in onAppDestroy takes null instead.
     */
    const val PLAYER_ID = "androidPlayer"

    private const val UVP_ERROR_RETRY_COUNT = 5


    //check this url to change config
    const val PROD_TRACKING_CONFIG =
        "https://tags.tiqcdn.com/utag/cbsi/cmvs-android/prod/utag.js"
    const val QA_TRACKING_CONFIG = "https://tags.tiqcdn.com/utag/cbsi/cmvs-android/qa/utag.js"
    const val DEV_TRACKING_CONFIG = "https://tags.tiqcdn.com/utag/cbsi/cmvs-android/dev/utag.js"

    /**
     * Captured once at initialisation. The caption methods and the resource-provider branch call
     * UVPAPI.getInstance() directly, so replacing this var does not redirect those calls.
     */
    var uvpApi: UVPAPI = UVPAPI.getInstance()
    /**
     * Shared by showAdControls and messageHandlerRemoveCallbacksMessages, so clearing it also
     * drops ad-control messages that have not been delivered yet.
     */
    private var messageHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Only one listener of each kind is kept: a later setter call replaces the earlier one, and
     * events that arrive while a listener is null are skipped silently.
     */
    private var uvpEventListener: UVPEventListener? = null
    private var contentTimeListener: UVPContentTimeChangeListener? = null

    var isLimitAdTrackingEnabled = false

    /**
     * isLivestreaming reads this field, so leaving it null makes the object report a live stream.
     */
    var currentlyPlayingSegment: TraySegment? = null


    /************************************************************************
     * # AVIA TRACKING SETTINGS
     * *********************************************************************  */
    var visitorIdTracking: String? = null
    var isSegmentAutoPlayed = true
    var displayMetricsTracking = DisplayMetrics()
    /**
     * Gates onVideoDone at content end; EVENT_DONE sets it back to true.
     */
    var isVideoDone = true


    /**
     * Returns true only when the metadata entry stored under key 101 equals the DVR id from
     * StreamKeys.
     */
    fun isDVRPlaying(resourceConfig: ResourceConfiguration): Boolean =
        resourceConfig.getMetadata(101) == StreamKeys.mpxDvrID

    fun setArticleVideoPlaying(articleTitle: String, articleId: String) {
        this.articleTitle = articleTitle
        this.articleId = articleId
    }

    /**
     * Clears both article fields so later reads see no owning article.
     */
    fun setHomeVideoPlaying() {
        this.articleTitle = null
        this.articleId = null
    }

    fun setUVPContentTimeChangeListener(listener: UVPContentTimeChangeListener) {
        contentTimeListener = listener
    }

    fun setUVPEventListener(listener: UVPEventListener) {
        this.uvpEventListener = listener
    }


    /**
     * Only stores the values for later reads; a null visitor id is kept as null.
     */
    fun initAVIATracking(visitorId: String?, displayMetrics: DisplayMetrics) {
        this.displayMetricsTracking = displayMetrics
        this.visitorIdTracking = visitorId

    }

    private var uvpErrorRetry = 0
    /**
     * Becomes true at the first rendered frame, and nothing in this object resets it.
     */
    var hasUvpPlayedContent = false
    var articleId: String? = null
    var articleTitle: String? = null



    /**
     * Computed on each read rather than stored, so any time no segment is set, including before
     * anything has loaded, this reports live.
     */
    val isLivestreaming: Boolean
        get() = currentlyPlayingSegment == null


    private var isClosedCaptionsEnabled = false

    /**
     * Turns off the API's debug mode, then registers this object's onEvent as the event receiver.
     */
    init {
        uvpApi.setDebugMode(false)
        uvpApi.subscribeToEvents(this)
    }

    /**
     * obj carries the ad only when inAd is true. A call with inAd false, or with inAd true and a
     * null ad, posts a null obj, so the receiver sees those cases as the same.
     */
    fun showAdControls(inAd: Boolean, videoAd: VideoAd?) {
        val adMessage = Message()
        adMessage.what = MSG_AD_CONTROLS
        if (inAd) {
            adMessage.obj = videoAd
        } else {
            adMessage.obj = null
        }
        // The message goes to the main thread's queue.
        messageHandler.sendMessage(adMessage)
    }


    /**
     * A null token removes every pending callback and message on the shared handler, not just the
     * ad-control ones.
     */
    fun messageHandlerRemoveCallbacksMessages() {
        messageHandler.removeCallbacksAndMessages(null)
    }

    //Selects the first caption track that has a non-empty label.
    fun enableClosedCaptions() {

        isClosedCaptionsEnabled = true


        // Example: labels "" then "Spanish" select the second track's language. If the list is
        // null or empty, or every label is empty, null is passed on, the same value
        // disableClosedCaptions selects.
        val languages = uvpApi.getClosedCaptionLanguages(PLAYER_ID)
        var preferedLanguage: String? = null
        if (languages != null && languages.size > 0) {
            for (trackFormat in languages) {
                val label = trackFormat.label
                if (label.isNotEmpty()) {
                    preferedLanguage = trackFormat.language
                    break
                }
            }
        }
        Timber.tag("UVPccEvents").d("Setting CC language: $preferedLanguage")

        UVPAPI.getInstance().setClosedCaptionView(PLAYER_ID, R.id.subtitles, true, true)
        UVPAPI.getInstance().setClosedCaptionSelected(PLAYER_ID, preferedLanguage)

    }

    /**
     * Clears the flag and selects no language; the caption view binding set by
     * enableClosedCaptions is left in place.
     */
    fun disableClosedCaptions() {
        isClosedCaptionsEnabled = false

        UVPAPI.getInstance().setClosedCaptionSelected(PLAYER_ID, null)

    }


    /**
     * The inner whens have no else branch, so any type or subtype not listed does nothing beyond
     * the two log lines.
     */
    override fun onEvent(uvpEvent: UVPEvent) {
        Timber.tag("UVPtest").d("UVP EVENT FOUND : %s", uvpEvent.toString())
        // Only a few branches append a tag here; for other events the closing verbose log prints
        // an empty string.
        var logTest = ""
        when (uvpEvent.type) {

            /** Content Events */
            UVPEvent.EVENT_CONTENT -> {

                when (uvpEvent.subType) {
                    UVPEvent.EVENT_SUB_START -> { // start
                        Timber.tag("uvpEvent").d("Content Started")
                    }
                    UVPEvent.EVENT_SUB_END -> { // end
                        // onVideoDone fires only when all three hold: the stream is not live, no
                        // ad is playing, and isVideoDone is true. A live stream or an ad ending
                        // its content phase sends nothing.
                        if (!uvpApi.isLive(PLAYER_ID) && !uvpApi.isInAd(PLAYER_ID) && isVideoDone) {
                            uvpEventListener?.onVideoDone()
                        }

                        logTest += "Type:EVENT_CONTENT/EVENT_SUB_END"
                        Timber.tag("uvpEvent").d("Content Ended")
                    }
                }
            }

            /** Ad Events  */
            UVPEvent.EVENT_AD -> {

                when (uvpEvent.subType) {
                    UVPEvent.EVENT_SUB_START -> { // start
                        Timber.tag("uvpEvent").d("Ad Started")
                        uvpEventListener?.onAdStart()

                        uvpApi.getCurrentAd(PLAYER_ID)

                    }
                    UVPEvent.EVENT_SUB_END -> { // end
                        Timber.tag("uvpEvent").d("Ad Ended")
                        uvpEventListener?.onAdDone()
                    }
                }
            }

            /** Media Load Events */
            UVPEvent.EVENT_LOAD -> {

                when (uvpEvent.subType) {

                    UVPEvent.EVENT_SUB_START -> { // start
                        uvpEventListener?.onContentLoadingStarted()
                        Timber.tag("uvpEvent").d("Load Started")
                    }

                    UVPEvent.EVENT_SUB_END -> { // end
                        uvpEventListener?.onContentLoadingFinished()
                        Timber.tag("uvpEvent").d("Load Ended")
                    }

                    // The first frame is the only place that sets hasUvpPlayedContent and reads
                    // the duration; a UVPAPIException from setContentDuration propagates out of
                    // onEvent.
                    UVPEvent.EVENT_SUB_FIRST_FRAME -> {
                        hasUvpPlayedContent = true
                        uvpEventListener?.onContentLoadingFinished()
                        setContentDuration()
                    }
                }
            }

            //bufferstart
            UVPEvent.EVENT_BUFFER -> {
                // Buffering reuses the loading-started callback; the next load end, first frame or
                // progress tick calls onContentLoadingFinished.
                uvpEventListener?.onContentLoadingStarted()
                Timber.tag("uvpEvent").d("Event Buffering")
                logTest += "Type:EVENT_BUFFER"
            }

            /** Done event  */
            UVPEvent.EVENT_DONE -> {
                isVideoDone = true
                Timber.tag("uvpEvent").d("EVENT_DONE")
            }

            /** Resume event  */
            UVPEvent.EVENT_RESUME -> Timber.tag("uvpEvent").d("EVENT_RESUME")

            /** User action  */
            UVPEvent.EVENT_USER -> {

                when (uvpEvent.subType) {

                    UVPEvent.EVENT_SUB_PLAY -> Timber.tag("uvpEvent").d("EVENT_USER -> EVENT_SUB_PLAY")

                    UVPEvent.EVENT_SUB_PAUSE -> Timber.tag("uvpEvent").d("EVENT_USER -> EVENT_SUB_PAUSE")
                }
            }

            /** Playhead updates */
            UVPEvent.EVENT_PROGRESS -> {
                // onContentLoadingFinished fires on every tick, so listeners must tolerate
                // repeated calls.
                uvpEventListener?.onContentLoadingFinished()
                if (contentTimeListener != null) {
                    contentTimeListener!!.onContentProgressChange(uvpApi.getContentPosition(PLAYER_ID))
                }
                uvpErrorRetry = 0
            }

            /** Subtitle events */
            UVPEvent.EVENT_CLOSED_CAPTION -> {

                when (uvpEvent.subType) {

                    UVPEvent.EVENT_SUB_DATA -> logTest += "Type:EVENT_SUBTITLE/EVENT_SUB_DATA"

                    UVPEvent.EVENT_SUB_ERROR -> logTest += "Type:EVENT_SUBTITLE/EVENT_SUB_ERROR"

                    UVPEvent.EVENT_SUB_READY -> logTest += "Type:EVENT_SUBTITLE/EVENT_SUB_READY"

                    // Only the check subtype reaches a listener; the data, error and ready
                    // subtypes just add a log tag.
                    UVPEvent.EVENT_SUB_CHECK -> uvpEventListener?.onEventClosedCaptionCheck()
                }
            }

            /** Bitrate events */
            UVPEvent.EVENT_BITRATE_SWITCH -> {

                // Reads the video track format at index 0 for this player at the moment of the
                // event and logs its bitrate.
                Timber.tag("uvpEvent")
                    .d(
                        "Bitrate Switched: Track Format Bitrate -> " + uvpApi.getVideoTrackFormat(
                            PLAYER_ID,
                            0
                        ).bitrate
                    )
            }

            /** Segment events */
            UVPEvent.EVENT_RESOURCE_PROVIDER -> {

                when (uvpEvent.subType) {
                    UVPEvent.EVENT_SUB_START -> { // start
                        Timber.tag("uvpEvent").d("EVENT_SUB_START")

                        // Segment tracking values; they are collected but not reported anywhere
                        val playingSegment = currentlyPlayingSegment
                        // The segment was copied into a local above, so the checks below test one
                        // snapshot; the playback resource is fetched once for all its metadata
                        // reads.
                        val playbackResource = UVPAPI.getInstance().getPlaybackResource(PLAYER_ID)
                        var videoContentId: Any? = ""
                        var videoDurationSeconds: Any? = null
                        var videoTitle: Any? = null

                        if (isLivestreaming) {
                            videoContentId = StreamKeys.mpxLiveID
                        } else if (playingSegment != null) {
                            videoContentId = playingSegment.segment.storyId
                        } else if (playbackResource.getMetadata(111) != null &&
                            playbackResource.getMetadata(111)?.toString() != ""
                        ) {
                            videoContentId = playbackResource.getMetadata(111)?.toString()
                        }
                        if (!isLivestreaming && playingSegment != null) {
                            videoDurationSeconds = playingSegment.segment.getDurationSeconds()
                        }
                        if (!isLivestreaming) {
                            videoTitle = if (playingSegment != null) {
                                playingSegment.segment.storyHead
                            } else if (playbackResource.getMetadata(BaseResourceConfiguration.TITLE) != null && playbackResource.getMetadata(BaseResourceConfiguration.TITLE) != "") {
                                playbackResource.getMetadata(BaseResourceConfiguration.TITLE).toString()
                            } else {
                                0
                            }
                        }
                    }

                    UVPEvent.EVENT_SUB_PLAY -> Timber.tag("uvpEvent").d("EVENT_SUB_PLAY")


                    UVPEvent.EVENT_SUB_PAUSE -> Timber.tag("uvpEvent").d("EVENT_SUB_PAUSE")
                }
            }
            /** Error events */
            UVPEvent.EVENT_ERROR -> {
                // Reading the class fails with an exception if the event carries no UVPError; class
                // 100 is treated as critical, anything else as non-critical, and both only log.
                val uvpError = uvpEvent.error
                if (uvpError.errorClass == UVPError.ERROR_CLASS_CRITICAL) {
                    Timber.tag("uvpEvent").d("UVP Error critical: %s", uvpError)
                    // Both branches print the stack trace of the error's exception; only the log
                    // text differs.
                    uvpError.exception.printStackTrace()
                } else {
                    Timber.tag("uvpEvent").d("UVP Non-Critical: %s", uvpError)
                    uvpError.exception.printStackTrace()
                }
            }
        }
        Timber.tag("uvpEvent").v("UVP_EVENT: $logTest")
    }


    /**
     * The only caller here is the first-frame branch of onEvent, which does not catch the
     * exception. The duration is read even when no time listener is set.
     */
    @Throws(UVPAPIException::class)
    private fun setContentDuration() {

        val duration = uvpApi.getContentDuration(PLAYER_ID)
        if (contentTimeListener != null) {
            contentTimeListener!!.onContentDurationChange(duration)
        }

    }


    /**
     * Order is unsubscribe, then unload(null). Any exception is caught and logged, and if
     * unsubscribing throws, unload is not attempted. Registered listeners are not cleared.
     */
    fun onAppDestroy() {
        try {
            uvpApi.unSubscribeFromEvents(this)
            uvpApi.unload(null)
        } catch (ex: Exception) {
            Timber.tag("UVP").e("destroying UVP failed: \n $ex")
        }

    }

    /**
     * onVideoDone is declared to throw, and onEvent does not catch it, so such an exception leaves
     * onEvent before its final log line.
     */
    interface UVPEventListener {
        fun onAdStart()

        fun onAdDone()

        fun onContentLoadingStarted()

        fun onContentLoadingFinished()

        @Throws(UVPAPIException::class, UnsupportedEncodingException::class)
        fun onVideoDone()
        fun onSetAdClickthroughEnabled()
        fun onEventClosedCaptionCheck()
    }

    /**
     * Progress values come from getContentPosition on each progress event, and the duration from
     * getContentDuration at the first frame.
     */
    interface UVPContentTimeChangeListener {
        fun onContentProgressChange(timeMs: Long)

        fun onContentDurationChange(timeMs: Long)
    }

    /**
     * The what value on messages posted by showAdControls; code that handles this handler's
     * messages must match on it.
     */
    const val MSG_AD_CONTROLS = 9
}
