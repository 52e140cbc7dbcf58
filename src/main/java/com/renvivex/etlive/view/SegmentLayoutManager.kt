package com.renvivex.etlive.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

//This class controls the Layout Manager for RecyclerView container in Segments (Video List view)
class SegmentLayoutManager (context: Context?, orientation: Int, reverse: Boolean) : LinearLayoutManager (context, orientation, reverse) {
    companion object {
        /**
         * Int.MIN_VALUE is used as a sentinel that no real pixel offset reaches.
         */
        const val INVALID_OFFSET = Int.MIN_VALUE
        const val HORIZONTAL = RecyclerView.HORIZONTAL
        const val VERTICAL = RecyclerView.VERTICAL
    }

    /**
     * Returning false turns off predictive item animations, so RecyclerView does not lay out items
     * that are appearing or disappearing ahead of time.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
