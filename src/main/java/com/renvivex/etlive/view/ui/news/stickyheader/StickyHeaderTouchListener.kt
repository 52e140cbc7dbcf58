/*
 * Turns taps on the drawn sticky header into category callbacks, using the bounds the decoration
 * published during its last draw. A gesture counts as a tap unless it moves more than 5% of the
 * list width or 2% of its height from where it started. On release, a tap inside the header band
 * is consumed, and if it lands right of leftButtonPos it triggers onCategoryButtonClick. A tap
 * above a floating header triggers onRotatingItemClick.
 */
package com.renvivex.etlive.view.ui.news.stickyheader

import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class StickyHeaderTouchListener(private val headerDecoration: NewsMenuHeaderDecoration, private val catClickListener: OnCategoryMenuClick)
    : RecyclerView.OnItemTouchListener {
    var isScrollMotion = false
    var touchdownX = -1f
    var touchdownY = -1f
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            touchdownX = e.x
            touchdownY = e.y
        } else if (e.actionMasked == MotionEvent.ACTION_MOVE) {
            // Example: a 1080x1920 list allows 54 px horizontally and 38.4 px vertically.
            if (Math.abs(e.x - touchdownX) > rv.width * 0.05f
                    || Math.abs(e.y - touchdownY) > rv.height * 0.02f) {
                isScrollMotion = true
            }
        } else if (e.actionMasked == MotionEvent.ACTION_UP) {
            if (!isScrollMotion) {
                if (e.y < headerDecoration.headerBottom && e.y > headerDecoration.headerTop) {
                    if (e.x > headerDecoration.leftButtonPos) {
                        catClickListener.onCategoryButtonClick()
                    }
                    // Consumed even when left of the button, so the tap never reaches the row
                    // beneath the header.
                    return true
                } else if (e.y < headerDecoration.headerTop && headerDecoration.headerState == NewsMenuHeaderDecoration.HeaderState.FLOATING) {
                    catClickListener.onRotatingItemClick()
                    return true
                }
            }
            isScrollMotion = false
            touchdownX = -1f
            touchdownY = -1f
        }
        return false
    }

    /**
     * Release handling happens entirely in onInterceptTouchEvent.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    interface OnCategoryMenuClick {
        fun onRotatingItemClick()
        fun onCategoryButtonClick()
    }
}
