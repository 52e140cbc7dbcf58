/*
 * Draws a segmented progress bar. numberOfSegments equal-width rectangles sit segmentSpacing
 * apart: segments before currentSegment are filled, later ones use the default colour, and the
 * current one is filled from its left edge by percentage of its width. Assigning numberOfSegments
 * rebuilds and lays out the rectangles, and onSizeChanged lays them out again for the padded size.
 * setCount maps a running count to a segment by modulo, while setPercentage only stores the value
 * and redraws, so callers drive the animation.
 */
package com.renvivex.etlive.view.ui.news.menu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.renvivex.etlive.R
import timber.log.Timber

class HeroImageProgressbar(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
  val TAG = "HeroImageProgressbar"
  /**
   * Gap in pixels between neighbouring segments. A new value takes effect only at the next
   * resizeSegments.
   */
  var segmentSpacing = context.resources.getDimensionPixelSize(R.dimen.news_hero_progressbar_spacing)
  
  var numberOfSegments = 0
    set(value) {
      // Every assignment replaces rects with zeroed Rects and sizes them from the last known
      // content size. A value of 0 leaves an empty list, and onDraw then draws nothing.
      field = value
      rects = (0 until value).map {
        Timber.tag(TAG).d("numberOfSegments changed -> creating rect: $it")
        Rect().apply {
          left = 0
          right = 0
          bottom = 0
          top = 0
        }
      }
      resizeSegments()
      invalidate()
    }
  /**
   * Starts as a single empty rect, which onDraw ignores while numberOfSegments is 0.
   */
  private var rects = listOf(Rect(0,0,0,0))
  private lateinit var segmentFillPaint: Paint
  private lateinit var segmentDefaultPaint: Paint
  private var progressRect = Rect(0,0,0,0)
  private var count: Int = 0
  /**
   * Must stay within 0 until numberOfSegments, because onDraw reads rects[currentSegment].
   */
  var currentSegment: Int = 0
  private var viewWidth: Int = 0
  private var viewHeight: Int = 0
  /**
   * Fraction of the current segment to fill: 0 draws nothing and 1 fills the whole width.
   */
  private var percentage: Float = 0f
  
  fun setPercentage(value: Float) {
    percentage = value
    invalidate()
  }
  fun getPercentage(): Float {
    return percentage
  }
  
  fun setCount(value: Int) {
    count = value
    if (numberOfSegments > 0) {
      // Example: with 5 segments, count 7 selects segment 2. With no segments only count is stored
      // and no redraw happens.
      currentSegment = value % numberOfSegments
      invalidate()
    }
  }
  
  fun getCount(): Int {
    return count
  }
  
  init {
    context.theme.obtainStyledAttributes(attributeSet, R.styleable.HeroImageProgressbar, 0, 0).run {
      try {
        segmentFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          style = Paint.Style.FILL
          // attribute index 1: fill color
          color = getColor(R.styleable.HeroImageProgressbar_heroFillColor, resources.getColor(android.R.color.holo_blue_bright, null))
        }
        segmentDefaultPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          style = Paint.Style.FILL
          // attribute index 0: default color
          color = getColor(R.styleable.HeroImageProgressbar_heroDefaultColor, resources.getColor(android.R.color.white, null))
        }
      } finally {
        // The typed array is recycled in finally, even if a colour lookup throws.
        recycle()
      }
    }
  }
  
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    
    var horizontalSpace = this.paddingLeft + this.paddingRight
    var verticalSpace = this.paddingTop + this.paddingBottom

    // Segments are sized to the content area inside the padding.
    viewWidth = w - horizontalSpace
    viewHeight = h - verticalSpace
    
    resizeSegments()
  }
  
  private fun resizeSegments() {
    val segmentCount = numberOfSegments
    if (segmentCount == 0) return
    // Example: width 300, 3 segments, spacing 10 gives (300 - 20) / 3 = 93 by integer division.
    // Segments then span 0–93, 103–196 and 206–299, and the remainder stays unused on the right.
    var segmentWidth = (viewWidth - ((segmentCount - 1) * segmentSpacing)) / segmentCount
    Timber.tag(TAG).d("onSizeChanged: ${rects.size}, width: $viewWidth")
    for (i in 0 until rects.size) {
      val left = (segmentSpacing + segmentWidth) * i
      val right = left + segmentWidth
      val bottom = 0
      val top = viewHeight
      rects[i].left = left
      rects[i].right = right
      rects[i].bottom = bottom
      rects[i].top = top
      Timber.tag(TAG).d("rect created -> left: $left, right: $right, bottom: $bottom, top: $top")
    }
  }
  
  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
    
    var c = canvas ?: return
    if (numberOfSegments == 0) return
    
    // Order: later segments first in the default colour, then earlier ones filled, then the
    // current one as a default background with its filled part drawn over it.
    for (i in currentSegment +1 until rects.size) {
      c.drawRect(rects[i], segmentDefaultPaint)
    }
    
    for (i in 0 until currentSegment) {
      c.drawRect(rects[i], segmentFillPaint)
    }
    
    val currentRect = rects[currentSegment]
    
    c.drawRect(currentRect, segmentDefaultPaint)
    
    val trueWidth = currentRect.right - currentRect.left
    // Example: a 93px segment at percentage 0.5 gives 46.5, which toInt truncates to a 46px fill.
    val filledWidth = trueWidth * percentage
    
    progressRect.left = currentRect.left
    progressRect.top = currentRect.top
    progressRect.right = currentRect.left + filledWidth.toInt()
    progressRect.bottom = currentRect.bottom
    
    c.drawRect(progressRect, segmentFillPaint)
  }
}
