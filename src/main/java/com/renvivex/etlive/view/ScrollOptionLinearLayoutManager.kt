package com.renvivex.etlive.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * LinearLayoutManager whose vertical scrolling can be switched off, e.g. while the home list sits
 * under the full-screen player in landscape.
 */
class ScrollOptionLinearLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {

    private var isScrollEnabled = true

    fun setScrollEnabled(flag: Boolean) {
        isScrollEnabled = flag
    }

    /**
     * Only vertical scrolling is switched off. Horizontal scrolling is left as LinearLayoutManager
     * decides.
     */
    override fun canScrollVertically(): Boolean = isScrollEnabled && super.canScrollVertically()
}
