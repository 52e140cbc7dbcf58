/*
 * Slides an app bar and a player frame together as a list scrolls. Downward scroll hides the bar,
 * and upward scroll reveals it only near the top. scrolledAmount sums every dy, and
 * setScrolledAmount overwrites that sum.
 */
package com.renvivex.etlive.view

import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

class ParentScrollListener(
    private val toolbarContainer: AppBarLayout,
    private val toolbar: Toolbar,
    private val uvpFrameLayout: FrameLayout) : RecyclerView.OnScrollListener() {

    private var scrolledAmount = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        scrolledAmount += dy

        if (dy > 0) {
            // For example, with bottom 150, translation -100 and dy 60, the result is 160, which
            // is more than 150, so the bar pins fully hidden at -150 and the frame moves to 0.
            if (abs(toolbarContainer.translationY - dy.toFloat()) > toolbar.bottom) {
                toolbarContainer.translationY = -toolbar.bottom.toFloat()
                uvpFrameLayout.y = 0f
            } else {
                toolbarContainer.translationY -= dy
                uvpFrameLayout.translationY -= dy
            }
        } else {
            // Upward scroll moves the bar only within one toolbar height of the top; past zero,
            // the bar pins at 0 and the frame sits just below it.
            if (scrolledAmount < toolbar.height) {
                if (toolbarContainer.translationY - dy.toFloat() > 0f) {
                    toolbarContainer.y = 0f
                    uvpFrameLayout.y = toolbarContainer.height.toFloat()
                } else {
                    toolbarContainer.translationY -= dy
                    uvpFrameLayout.translationY -= dy
                }
            }
        }
    }

    fun setScrolledAmount(scrollAmount: Int) {
        this.scrolledAmount = scrollAmount
    }

    fun initToolbarLandscape() {
        toolbarContainer.translationY = -toolbar.bottom.toFloat()
        uvpFrameLayout.y = 0f
    }

}
