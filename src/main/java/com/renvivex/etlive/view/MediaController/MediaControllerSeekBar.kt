/*
 * Shows playback position in milliseconds and turns a finished user drag into a seek on the
 * "androidPlayer" player through UVPAPI. Both constructors set a default range, tint the progress
 * drawable and install a listener that records the chosen position during a touch. While a drag is
 * under way, isUserDragging makes updateContentProgress ignore player updates, so the thumb stays
 * under the finger. On release, the listener tells onTrackingListener and then seeks, but only if
 * the internal player exists.
 */
package com.renvivex.etlive.view.MediaController

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import com.renvivex.etlive.R
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import timber.log.Timber

class MediaControllerSeekBar : AppCompatSeekBar {

    /**
     * Instance that performs the final seek, while the player check in onStopTrackingTouch calls
     * getInstance() again.
     */
    private val uvp: UVPAPI = UVPAPI.getInstance()
    private var playerId: String? = null
    /**
     * True from the start of a touch until its release, and read by updateContentProgress.
     */
    private var isUserDragging: Boolean = false
    /**
     * Gets true when a drag begins and false when it ends, before any seek is tried.
     */
    var onTrackingListener: OnTrackingTouchListener? = null

    interface OnTrackingTouchListener {
        fun onTrackingTouch(isTracking: Boolean)
    }

    constructor(context: Context) : super(context) {
        // Default range of 600000 ms, which is ten minutes, until setDuration replaces it.
        max = 600000
        // SRC_IN keeps the drawable's shape and paints it in white_alpha80.
        progressDrawable
                .setColorFilter(PorterDuffColorFilter(context.resources.getColor(R.color.white_alpha80, null), PorterDuff.Mode.SRC_IN))

        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Keeps the last user-chosen position; the bar's position at the touch if the thumb
            // was touched but not moved.
            private var _seekToPosition: Int = 0

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only positions chosen by the user are used for seeking
                if (fromUser) {
                    _seekToPosition = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                _seekToPosition = progress
                isUserDragging = true
                onTrackingListener?.onTrackingTouch(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isUserDragging = false
                onTrackingListener?.onTrackingTouch(false)
                // With no player, the drag ends without a seek and the thumb stays at the user's
                // spot until the next progress update.
                val uvpPlayer = UVPAPI.getInstance().getInternalPlayer("androidPlayer")
                if (uvpPlayer == null) {
                    Timber.tag("ProgressBar").d("Player instance == null")
                    return
                }

                uvp.seekTo("androidPlayer", _seekToPosition, true)
            }
        })
    }

    /**
     * Same setup as the one-argument constructor, used when the bar is inflated from an XML
     * layout.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        max = 600000
        progressDrawable
                .setColorFilter(PorterDuffColorFilter(context.resources.getColor(R.color.white_alpha80, null), PorterDuff.Mode.SRC_IN))

        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var _seekToPosition: Int = 0

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only positions chosen by the user are used for seeking
                if (fromUser) {
                    _seekToPosition = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                _seekToPosition = progress
                isUserDragging = true
                onTrackingListener?.onTrackingTouch(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isUserDragging = false
                onTrackingListener?.onTrackingTouch(false)
                val uvpPlayer = UVPAPI.getInstance().getInternalPlayer("androidPlayer")
                if (uvpPlayer == null) {
                    Timber.tag("ProgressBar").d("Player instance == null")
                    return
                }

                uvp.seekTo("androidPlayer", _seekToPosition, true)
            }
        })
    }

    fun setPlayerId(playerId: String) {
        this.playerId = playerId
    }

    fun hide() {
        visibility = INVISIBLE
    }

    fun show() {
        visibility = VISIBLE
    }

    fun initSeekbarForSegment() {
        // Starting a segment only moves progress to zero and leaves max unchanged.
        resetProgress()
    }

    fun resetProgress() {
        progress = 0
    }

    fun setDuration(timeMs: Long) {
        // toInt keeps only the low 32 bits, so durations above Int.MAX_VALUE ms do not fit.
        max = timeMs.toInt()
    }

    fun updateContentProgress(timeMs: Long) {
        // Player updates are dropped during a drag and resume once onStopTrackingTouch clears the
        // flag.
        if (isUserDragging)
            return
        progress = timeMs.toInt()
    }

}
