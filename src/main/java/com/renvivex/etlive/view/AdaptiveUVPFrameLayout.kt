/*
 * Hosts a video surface, an ad container, a header and media controls, and resizes them between
 * minUvpHeight and maxUvpHeight as scroll deltas are fed into resizeViews. Each sizing path ends
 * in resizeUvpSurfaceView, which keeps the surface at 16:9 and centred horizontally, or, while
 * isInAd is set, pins surface and ad at the minimum height and centres them vertically.
 * uvpSizeState and the running scrolledAmount are shared by the scroll path and by
 * onConfigurationChanged, which rebuilds the portrait layout from scrolledAmount after a rotation.
 * minUvpHeight, maxUvpHeight, screenWidth and screenHeight start at 0 and are read but never
 * assigned in this class.
 */
package com.renvivex.etlive.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvivex.etlive.R
import com.renvivex.etlive.view.MediaController.UvpControllerView
import timber.log.Timber
import kotlin.math.max
import kotlin.math.min

class AdaptiveUVPFrameLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    val TAG = javaClass.simpleName
    private enum class UVPSize { MIN_LOCKED, ADJUSTABLE, MAX_LOCKED }
    // Starts MAX_LOCKED; the two LOCKED states stop repeated snapping once a bound is reached, and
    // ADJUSTABLE marks any height set by a scroll step in between.
    private var uvpSizeState = UVPSize.MAX_LOCKED

    private lateinit var uvpSurfaceView: SurfaceView
    private lateinit var uvpAdFrameLay: FrameLayout
    private lateinit var header: ConstraintLayout
    private lateinit var mediaControls: UvpControllerView

    var isInAd: Boolean = false
        set(value) {
            // Only portrait changes the layout here; entering an ad shrinks surface and ad to
            // minUvpHeight and centres them in the current frame height, so frame 600 with min 300
            // gives translationY 150, while landscape only records the flag.
            if (value && !isLandscape() /* portrait */) {
                /* Set the UVP and Ad views to the minUvp height */
                uvpSurfaceView.layoutParams = uvpSurfaceView.layoutParams.apply {
                    height = minUvpHeight
                    width = (minUvpHeight * 16 / 9) }
                uvpSurfaceView.translationY = (this.height - minUvpHeight) / 2f
                uvpSurfaceView.translationX = 0f

                uvpAdFrameLay.layoutParams.apply{
                    height = minUvpHeight
                    width = screenWidth }
                uvpAdFrameLay.translationY = (this.height - minUvpHeight) / 2f
                uvpAdFrameLay.translationX = 0f
                header.visibility = GONE
            } else if (!isLandscape() /* portrait */) {
                /* Size the UVP view to the current frame height */
                uvpSurfaceView.layoutParams = uvpSurfaceView.layoutParams.apply {
                    // Leaving an ad in portrait refits the surface to the frame height at 16:9 and
                    // shifts it left by half of its overflow past screenWidth so it stays centred.
                    height = this@AdaptiveUVPFrameLayout.height
                    width = (this@AdaptiveUVPFrameLayout.height * 16 / 9) }
                uvpSurfaceView.translationY = 0f
                uvpSurfaceView.translationX = -((this@AdaptiveUVPFrameLayout.height * 16 / 9) - screenWidth) / 2f
                header.visibility = VISIBLE
            }
            Timber.tag(TAG).d("isInAd: $value")
            field = value
        }

    // Reads the live resource configuration, so it reflects the orientation at call time rather
    // than a cached value.
    fun isLandscape() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    var minUvpHeight: Int = 0
    var maxUvpHeight: Int = 0

    var screenWidth: Int = 0
    var screenHeight: Int = 0

    // Running sum of every dy passed to resizeViews, positive after net downward scrolling; it is
    // the only input used to recover the portrait height after a rotation.
    private var scrolledAmount: Int = 0

    init {
        val widthAttr = intArrayOf(android.R.attr.layout_width)
        context.theme
            .obtainStyledAttributes(attrs, widthAttr, 0, 0)
            .run {
                try {
                    // Any declared layout_width other than MATCH_PARENT, including an omitted one
                    // that falls back to WRAP_CONTENT, throws; recycle sits in finally so the
                    // TypedArray is released even when the exception is raised.
                    if (getInteger(0, ViewGroup.LayoutParams.WRAP_CONTENT) != ViewGroup.LayoutParams.MATCH_PARENT) {
                        throw RuntimeException("AdaptiveUVPFrameLayout requires it's width to be MATCH_PARENT")
                    }
                } finally {
                    recycle()
                }
            }
        // Inflating with this as the root attaches the layout's children directly to this frame,
        // so the lookups below search those children.
        LayoutInflater.from(context).inflate(R.layout.uvp_adaptive_view, this).run {
            uvpSurfaceView = findViewById(R.id.uvp_container)
            uvpAdFrameLay = findViewById(R.id.ad_container)
            header = findViewById(R.id.uvp_header_conlay)
            mediaControls = findViewById(R.id.uvp_media_controls)
        }

        // Set the uvpSurfaceView to the maximum uvp height on startup
        uvpSurfaceView.layoutParams = uvpSurfaceView.layoutParams.apply {
            height = screenWidth
            width = (maxUvpHeight * 16 / 9) }

        uvpSurfaceView.translationX = -((maxUvpHeight * 16 / 9) - maxUvpHeight) / 2f
    }

    // Positive dy shrinks the frame by dy until a step would drop it below minUvpHeight, when it
    // snaps to minUvpHeight and locks; zero or negative dy takes the growing branch, snapping to
    // maxUvpHeight once it would pass it. With min 300, a 350-tall frame and dy 80, 350 - 80 = 270
    // < 300, so the height becomes 300 and the header alpha 0.
    fun resizeViews(dy: Int) {
        scrolledAmount += dy
        if (dy > 0) { // scrolling down
            if (this.height - dy < minUvpHeight && uvpSizeState != UVPSize.MIN_LOCKED) {
                Timber.tag(TAG).d("MIN SIZE -> height - dy: ${this.height - dy} && minHeight: $minUvpHeight")
                Timber.tag(TAG)
                    .d("height: ${this.height} && dy: $dy && minHeight: $minUvpHeight")
                this.layoutParams = this.layoutParams.apply {
                    height = minUvpHeight
                    width = screenWidth }
                uvpSurfaceView.layoutParams = uvpSurfaceView.layoutParams.apply{
                    height = minUvpHeight
                    width = screenWidth }
                uvpAdFrameLay.translationY = 0f
                uvpSurfaceView.translationY = 0f
                uvpSurfaceView.translationX = 0f
                header.alpha = 0f
                uvpSizeState = UVPSize.MIN_LOCKED
            } else if (uvpSizeState != UVPSize.MIN_LOCKED) {
                // Once MIN_LOCKED, further downward deltas change nothing but scrolledAmount.
                Timber.tag(TAG).d("resizing smaller: this.height-> ${this.height} dy: $dy")
                val calculatedHeight = resizeUvpFrameLayout(dy)
                resizeUvpSurfaceView(calculatedHeight)
                smoothStepHeaderAlpha(calculatedHeight)
                uvpSizeState = UVPSize.ADJUSTABLE
            }

        } else { // scrolling up
            if (this.height - dy > maxUvpHeight && uvpSizeState != UVPSize.MAX_LOCKED) {
                Timber.tag(TAG).d("Max UVP Size")
                this.layoutParams = layoutParams.apply {
                    height = maxUvpHeight }
                resizeUvpSurfaceView(maxUvpHeight)
                header.alpha = 1f
                uvpSizeState = UVPSize.MAX_LOCKED

            } else if (scrolledAmount < maxUvpHeight - minUvpHeight /* we've scrolled into the 'growing' range */
                       && uvpSizeState != UVPSize.MAX_LOCKED) { // scrolled up

                // Growing resumes only while scrolledAmount is below the span maxUvpHeight -
                // minUvpHeight, so after a deep scroll down the frame stays small until the user
                // scrolls back within that span; this branch is also the only way out of
                // MIN_LOCKED.
                val calculatedHeight = resizeUvpFrameLayout(dy)
                resizeUvpSurfaceView(calculatedHeight)
                smoothStepHeaderAlpha(calculatedHeight)
                uvpSizeState = UVPSize.ADJUSTABLE
            }
        }
    }


    // Subtracts dy from the frame's own layout height, so positive dy shrinks and negative dy
    // grows it; reassigning layoutParams makes the view request a new layout pass.
    private fun resizeUvpFrameLayout(dy: Int): Int {
        this.layoutParams = this.layoutParams.apply {
            height -= dy }

        return this.layoutParams.height
    }

    /* Sets UvpFrameLayout.layoutParams.height back to either max or a view in between the range based
        on the scrolledAmount instance var. Returns resulting height */
    private fun resetUvpFrameLayoutFromScrollAmount(): Int {
        // screenWidth - scrolledAmount is clamped into the range: with screenWidth 1080, min 400
        // and max 900, scrolledAmount 300 gives 780, 100 gives 900 and 800 falls back to the 400
        // minimum.
        var calculatedHeight = minUvpHeight
        if (minUvpHeight + 1 <= (screenWidth - scrolledAmount) && (screenWidth - scrolledAmount) < maxUvpHeight) {
            calculatedHeight = screenWidth - scrolledAmount
        } else if (screenWidth - scrolledAmount >= maxUvpHeight) {
            calculatedHeight = maxUvpHeight
        }

        Timber.tag(TAG).d(
            "Reset UVP Frame Layout -> UVPSizeState: $uvpSizeState -> calculatedHeight: $calculatedHeight -> scrolledAmount: $scrolledAmount -> minUvpHeight: $minUvpHeight -> maxUvpHeight: $maxUvpHeight"
        )

        this.layoutParams = this.layoutParams.apply {
            height = calculatedHeight
            width = screenWidth }

        return calculatedHeight
    }

    private fun resizeUvpSurfaceView(calculatedHeight: Int) {
        // During an ad both views stay at minUvpHeight and are centred vertically inside
        // calculatedHeight.
        if (isInAd) {
            // make sure the height of both UVP and AD are both the minimum size
            uvpSurfaceView.layoutParams = uvpSurfaceView.layoutParams.apply {
                height = minUvpHeight
                width = screenWidth }

            uvpSurfaceView.translationY = (calculatedHeight - minUvpHeight) / 2f
            uvpSurfaceView.translationX = 0f


            uvpAdFrameLay.layoutParams = uvpAdFrameLay.layoutParams.apply {
                height = minUvpHeight
                width = screenWidth }

            uvpAdFrameLay.translationY = (calculatedHeight - minUvpHeight) / 2f
            uvpAdFrameLay.translationX = 0f

        } else {
            // Height 600 gives width 9600 / 9 = 1066 by integer division, and with screenWidth
            // 1080 translationX = -(1066 - 1080) / 2 = 7, centring the surface.
            uvpSurfaceView.layoutParams = uvpSurfaceView.layoutParams.apply {
                height = calculatedHeight
                width = (calculatedHeight * 16 / 9)
            }

            uvpSurfaceView.translationX = -(uvpSurfaceView.layoutParams.width - screenWidth) / 2f
            uvpSurfaceView.translationY = 0f
        }
    }

    // Maps frame height to header alpha: with min 300 and max 700 the span is 400, so height 700
    // gives x = 0.75, t = (0.75 - 0.3) / 0.7 ≈ 0.64 and alpha ≈ 0.71, while heights of 520 or less
    // give x ≤ 0.3 and alpha 0.
    private fun smoothStepHeaderAlpha(calculatedHeight: Int) {
        val heightDiff = maxUvpHeight - minUvpHeight
        header.alpha =
            smoothStep(
                0.3f,
                1f,
                (calculatedHeight - heightDiff).toFloat() / heightDiff)
    }

    private fun Float.clamp(low: Float, high: Float): Float {
        return min(max(this, low), high)
    }

    private fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = ((x - edge0) / (edge1 - edge0)).clamp(0f, 1f) // Here `t` will go from 0 to 1 as `x` goes from `edge0` to `edge1`.
        return t * t * (3 - 2 * t) // t * t * (3 - 2 * t) has an S-shaped curve for values of `t` from 0 to 1
    }

    // Landscape hides the header, scales surface and ad to screenWidth tall at 16:9, moves them
    // down by the status bar height and the media controls up by the same amount; portrait
    // restores the header unless in an ad and rebuilds every size from scrolledAmount.
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        if (newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            header.visibility = GONE

            Timber.tag(TAG).d("configuration Landscape -> this.height: ${this.height}")

            // Max out the uvp surface view on rotate
            uvpSurfaceView.layoutParams = uvpSurfaceView.layoutParams.apply {
                this.height = screenWidth
                this.width = (screenWidth * 16 / 9)
            }

            uvpSurfaceView.translationY = resources.getDimensionPixelOffset(R.dimen.status_bar_height).toFloat()
            uvpSurfaceView.translationX = screenHeight - (16f * screenWidth / 9f)

            // The ad view shares the surface view's layout params
            uvpAdFrameLay.layoutParams = uvpSurfaceView.layoutParams

            uvpAdFrameLay.translationY = resources.getDimensionPixelOffset(R.dimen.status_bar_height).toFloat()
            uvpAdFrameLay.translationX = screenHeight - (16f * screenWidth / 9f)

            mediaControls.translationY = -resources.getDimensionPixelOffset(R.dimen.status_bar_height).toFloat()
        }
        else { // portrait

            if (isInAd) header.visibility = GONE
            else header.visibility = VISIBLE

            mediaControls.translationY = 0f


            // uvpSizeState is not consulted here; the restored height depends only on
            // scrolledAmount.
            val calculatedHeight = resetUvpFrameLayoutFromScrollAmount()
            resizeUvpSurfaceView(calculatedHeight)
            smoothStepHeaderAlpha(calculatedHeight)
        }

    }
}
