/*
 * Drives an on-screen control bar for the shared UVPAPI player, which every call addresses by the
 * id "androidPlayer". The init block inflates the layout, wires each button's click handler and
 * reads an optional hide timeout; button taps then call the player directly and report to
 * UvpControlsListener. Play, mute and caption state are kept in local flags that are flipped on
 * each tap, so they can drift from the player until showMediaControls or updateAll resets them.
 * The controls toggle between VISIBLE and GONE, and a Handler-posted timer hides them after
 * showTimeoutMs; seek-bar dragging pauses and restarts that timer.
 */
package com.renvivex.etlive.view.MediaController

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.renvivex.etlive.R
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import android.widget.ImageView
import android.widget.TextView
import timber.log.Timber

/**
 * Custom view to show the media controls for the ET Live Player experience.
 * This view contains the fullscreen toggle button, CC button, mute button, playpause button,
 * timers and progress bar.
 */
class UvpControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr
    : Int = 0
) : FrameLayout
    (context, attrs, defStyleAttr), MediaControllerSeekBar.OnTrackingTouchListener {

    // Starts at the 6000 ms default and is replaced by the controlsHideTimeout attribute when the
    // view is built from XML.
    private var showTimeoutMs: Int
    var listener: UvpControlsListener? = null
    var controlsVisibilityListener: ControlsVisibilityListener? = null

    private var isClosedCaptionsOn: Boolean = false
    private var isMuted: Boolean = false
    // Set only when muting switched captions on by itself, so that unmuting switches them off in
    // that case alone.
    private var isMutedCaptionsOn: Boolean = false
    // Tracks what the next play/pause tap should do rather than the player's real state.
    private var isPaused: Boolean = false

    // The no-argument Handler binds to the looper of the thread that constructs the view, so the
    // timeout runs on that thread.
    private val timeoutHandler: Handler = Handler()
    // Hides first and then notifies, so the listener sees the controls already gone.
    private val timeoutRunnable: Runnable = Runnable {
        hideMediaControls()
        listener?.uvpControlsTimeout()
    }
    private val uvp: UVPAPI = UVPAPI.getInstance()

    // These getters call findViewById on every access and cache nothing, so they only work after
    // the layout is inflated in init.
    private val uvp_play: View get() = findViewById(R.id.uvp_play)
    private val uvp_pause: View get() = findViewById(R.id.uvp_pause)
    private val uvp_mute: ImageView get() = findViewById(R.id.uvp_mute)
    private val uvp_cc: ImageView get() = findViewById(R.id.uvp_cc)
    private val uvp_fullscreen: View get() = findViewById(R.id.uvp_fullscreen)
    private val uvp_share_button: View get() = findViewById(R.id.uvp_share_button)
    private val uvp_share_button_divider: View get() = findViewById(R.id.uvp_share_button_divider)
    private val uvp_progress: MediaControllerSeekBar get() = findViewById(R.id.uvp_progress)
    private val uvp_content_progress: TextView get() = findViewById(R.id.uvp_content_progress)
    private val uvp_content_duration: TextView get() = findViewById(R.id.uvp_content_duration)
    private val uvp_live_indicator: View get() = findViewById(R.id.uvp_live_indicator)

    init {
        showTimeoutMs = MEDIA_CONTROLLER_HIDE_TIME

        if (attrs != null) {
            val a = context.theme.obtainStyledAttributes(attrs,
                R.styleable.AdsAttrs, 0, 0)
            // The finally block recycles the TypedArray even if reading the attribute throws.
            try {
                showTimeoutMs = a.getInt(R.styleable.AdsAttrs_controlsHideTimeout, MEDIA_CONTROLLER_HIDE_TIME)
            } finally {
                a.recycle()
            }
        }

        // Must come before the click wiring below, because every view getter looks up children of
        // this inflated layout.
        LayoutInflater.from(context).inflate(R.layout.uvp_controller_view, this)
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        uvp_play.setOnClickListener { playPauseClick() }
        uvp_pause.setOnClickListener { playPauseClick() }
        uvp_mute.setOnClickListener { muteClick() }
        uvp_cc.setOnClickListener { closedCaptionClick() }
        uvp_fullscreen.setOnClickListener { fullscreenClick() }
        uvp_share_button.setOnClickListener { shareClick() }
        // Must match the id string used in all UVPAPI calls in this class.
        uvp_progress.setPlayerId("androidPlayer")
        uvp_progress.onTrackingListener = this
        // A partly transparent alpha marks captions as off; updateClosedCaptionButton switches
        // between this value and fully opaque 255.
        uvp_cc.imageAlpha = 120
    }

    // Checks only this view's own flag, not whether its parents are shown.
    fun isVisible(): Boolean {
        return getVisibility() == VISIBLE
    }

    /**
     * Returns whether the uvp player is currently playing.
     * @return true if the uvp player is playing, false otherwise.
     */
    private fun isUVPPlaying(): Boolean {
        return UVPAPI.getInstance().isPlaying("androidPlayer")
    }

    private fun fullscreenClick() {
        listener?.onFullscreenClick()
    }

    private fun shareClick() {
        listener?.onShareClick()
    }

    // Hides the caption button and shows it as off without calling the listener; isMutedCaptionsOn
    // is left as it was.
    fun resetClosedCC() {
        uvp_cc.visibility = View.GONE
        isClosedCaptionsOn = false
        uvp_cc.imageAlpha = 120
    }

    fun updateContentProgress(timeMs: Long) {
        uvp_content_progress?.text = getTimeStringFromMs(timeMs)
        uvp_progress?.updateContentProgress(timeMs)
    }

    fun updateContentDuration(timeMs: Long) {
        // A duration of -1 is treated as not yet known. The player is asked once more after 750
        // ms, unless it is backgrounded, and any exception is logged instead of thrown.
        if (timeMs == -1L) {
            Timber.tag("durationIssue")
                .d("Duration issue, duration: $timeMs")

            Handler().postDelayed({
                try {
                    if(!UVPAPI.getInstance().isBackgrounded("androidPlayer")) {
                        val duration = UVPAPI.getInstance().getContentDuration(
                            "androidPlayer")
                        uvp_content_duration?.text = getTimeStringFromMs(duration)
                        uvp_progress?.setDuration(duration)
                    }
                } catch (e: Exception) {
                    Timber.tag("ContentDurationUpdate").w(
                        "Attempt to update " +
                        "content duration " +
                        "from UVP failed" +
                        " -> \n " + e)
                }

            }, 750)
        } else {
            uvp_content_duration?.text = getTimeStringFromMs(timeMs)
            uvp_progress?.setDuration(timeMs)
        }
    }

    // Truncates to whole seconds. For example, 3,725,000 ms gives 3725 s, so h=1, m=2, s=5 and the
    // result is "1:02:05", while 65,000 ms gives "01:05" because h is 0.
    private fun getTimeStringFromMs(timeMs: Long): String {
        if(timeMs == 0L) {
            Timber.tag("ProgressBar").d("Time == 0")
            return "00:00"
        }

        val seconds = timeMs / 1000
        val s = seconds % 60
        val m = seconds / 60 % 60
        val h = seconds / (60*60)
        return if (h > 0) {
            String.format("%d:%02d:%02d", h, m, s)
        } else {
            String.format("%02d:%02d", m, s)
        }
    }

    // Only GONE counts as hidden. Showing also starts the auto-hide timer, and hiding cancels it
    // through hideMediaControls.
    fun toggleMediaControls() {
        if (getVisibility() == View.GONE) {
            showMediaControls()
            startVisibilityTimer()
        } else {
            hideMediaControls()
        }
    }

    // Same toggle, but it never starts the auto-hide timer, so shown controls stay up until
    // toggled again.
    fun toggleFullscreenMediaControls() {
        if (getVisibility() == View.GONE) {
            showMediaControls()
        } else{
            hideMediaControls()
        }
    }

    fun hideMediaControls() {
        this.visibility = View.GONE
        // Removing the pending timeout stops a manual hide from being followed by a late
        // uvpControlsTimeout call.
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable)
        this.controlsVisibilityListener?.onControlsHidden()
    }

    fun showMediaControls() {
        this.visibility = View.VISIBLE
        // This method returns isPlaying, so a true result means playing. When the play button is
        // showing during playback, the buttons are swapped and isPaused is set to false, so that
        // playPauseClick pauses on the next tap.
        if (isUVPPlaying() && this.uvp_play.visibility == View.VISIBLE) {
            this.uvp_play.visibility = View.GONE
            this.uvp_pause.visibility = View.VISIBLE
            isPaused = false
        }
        // Each requestFocus call can move focus, so whichever listed view is focusable and comes
        // last ends up holding it.
        requestAllFocus()
        this.controlsVisibilityListener?.onControlsShown()
    }

    fun startVisibilityTimer() {
        // Removing before posting makes repeated calls restart the countdown instead of queuing
        // several hides.
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable)
        this.timeoutHandler.postDelayed(this
            .timeoutRunnable, this.showTimeoutMs.toLong())
    }

    fun cancelVisibilityTimer() {
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable)
    }

    // Resets the seek bar and sets isPaused to false, so the pause button shows. isLive takes
    // priority over isDVR, and isDVR over isArticleVOD.
    fun updateAll(isLive: Boolean = false, isDVR: Boolean = false, isArticleVOD: Boolean = false) {
        uvp_progress.initSeekbarForSegment()
        isPaused = false

        when {
            isLive -> {
                uvp_content_duration.text = "LIVE"
                uvp_live_indicator.visibility = View.VISIBLE
                uvp_progress.hide()
                uvp_play.visibility = View.GONE
                // The live branch sets both buttons by hand and skips updatePlayPauseButton.
                // INVISIBLE keeps the pause button's layout space while hiding it.
                uvp_pause.visibility = View.INVISIBLE
                uvp_share_button.visibility = View.GONE
                uvp_share_button_divider.visibility = View.GONE
                uvp_content_progress.visibility = View.GONE
            }
            isDVR -> {
                uvp_content_duration.text = "00:00"
                uvp_content_progress.text = "00:00"
                uvp_live_indicator.visibility = View.GONE
                uvp_progress?.show()
                uvp_share_button.visibility = View.GONE
                uvp_share_button_divider.visibility = View.GONE
                uvp_content_progress.visibility = View.VISIBLE
                updatePlayPauseButton()
            }
            isArticleVOD -> {
                uvp_content_duration.text = "00:00"
                uvp_content_progress.text = "00:00"
                uvp_live_indicator.visibility = View.GONE
                uvp_progress?.show()
                uvp_share_button.visibility = View.GONE
                uvp_share_button_divider.visibility = View.GONE
                // No branch sets the fullscreen button back to visible.
                uvp_fullscreen.visibility = View.GONE
                uvp_content_progress.visibility = View.VISIBLE
                updatePlayPauseButton()
            }
            else -> {
                uvp_content_duration.text = "00:00"
                uvp_content_progress.text = "00:00"
                uvp_live_indicator.visibility = View.GONE
                uvp_progress?.show()
                uvp_share_button.visibility = View.VISIBLE
                uvp_share_button_divider.visibility = View.VISIBLE
                uvp_content_progress.visibility = View.VISIBLE
                updatePlayPauseButton()
            }
        }
    }

    // Acts only when the player's caption availability changes the button's visibility. When
    // captioning is enabled, performClick then runs closedCaptionClick, which toggles the flag and
    // notifies the listener.
    fun updateCCButton(isCaptioningEnabled: Boolean){
        val ccVisibility = if (UVPAPI.getInstance().hasCaptions("androidPlayer"))
        { View.VISIBLE } else { View.GONE }

        if (uvp_cc.visibility != ccVisibility) {
            uvp_cc.visibility = ccVisibility
            if (isCaptioningEnabled) {
                uvp_cc.performClick()
            }
        }
    }

    // Chooses the command from the local flag rather than asking the player, then flips the flag.
    // The listener receives the new paused value.
    private fun playPauseClick() {
        if (isPaused) {
            uvp.play("androidPlayer", true)
        } else {
            uvp.pause("androidPlayer", true)
        }
        isPaused = !isPaused
        listener?.onPlayPauseClick(isPaused)
        updatePlayPauseButton()
    }

    private fun requestAllFocus() {
        requestFocus()
        uvp_play.requestFocus()
        uvp_pause.requestFocus()
        uvp_mute.requestFocus()
        uvp_cc.requestFocus()
        uvp_fullscreen.requestFocus()
        uvp_progress.requestFocus()
    }

    // If captions are off, tapping mute turns them on and sets isMutedCaptionsOn; tapping again
    // unmutes and turns them off. If the user had captions on before muting, the flag stays false
    // and unmuting leaves captions on.
    private fun muteClick() {
        isMuted = !isMuted
        uvp.setMute("androidPlayer", isMuted, true)

        // The icon follows the player's reported mute state, not isMuted, and is skipped while the
        // view is hidden or detached.
        updateMuteButton()

        if ((isMuted && !isClosedCaptionsOn)) {
            isMutedCaptionsOn = true
            closedCaptionClick()
        } else if (!isMuted && (isClosedCaptionsOn && isMutedCaptionsOn)) {
            isMutedCaptionsOn = false
            closedCaptionClick()
        }
    }

    private fun closedCaptionClick() {
        isClosedCaptionsOn = !isClosedCaptionsOn
        updateClosedCaptionButton()
        listener?.onClosedCaptionClick(isClosedCaptionsOn)
    }

    private fun updatePlayPauseButton() {
        uvp_play.visibility = (if (isPaused) View.VISIBLE else
            View.GONE)
        uvp_pause.visibility = (if (isPaused) View.GONE else
            View.VISIBLE)
    }

    private fun updateMuteButton() {
        if (isVisible() && this.isAttachedToWindow) {
            val iconRes = if (uvp.isMuted("androidPlayer"))
                R.drawable.muted_icon else R.drawable.volume_icon

            uvp_mute.setImageResource(iconRes)
        }
    }

    private fun updateClosedCaptionButton() {
        // While detached, the flag still flips but the alpha is not updated until a later toggle.
        if (this.isAttachedToWindow){
            val imageAlpha = if (isClosedCaptionsOn) 255
            else 120

            uvp_cc.imageAlpha = imageAlpha
        }

    }

    // While dragging, the timer is held off and the pause button shows. Releasing restarts the
    // full countdown.
    override fun onTrackingTouch(isTracking: Boolean) {
        if (isTracking) {
            cancelVisibilityTimer()
            isPaused = false
            updatePlayPauseButton()
        } else {
            startVisibilityTimer()
        }
    }

    interface ControlsVisibilityListener {
        fun onControlsHidden()
        fun onControlsShown()
    }

    interface UvpControlsListener {
        /**
         * isPaused is the state after the toggle.
         */
        fun onPlayPauseClick(isPaused: Boolean)
        fun onFullscreenClick()
        fun onShareClick()
        /**
         * Called after the auto-hide timer has already hidden the controls.
         */
        fun uvpControlsTimeout()
        fun onClosedCaptionClick(isEnabled: Boolean)
    }

    companion object {
        /**
         * Used as the hide timeout in milliseconds when no XML attribute overrides it.
         */
        private const val MEDIA_CONTROLLER_HIDE_TIME = 6000
    }
}
