/*
 * Drives a vertical list whose row 0 is a DVR tray and whose other rows are one per entry of
 * parentTrays. Each row hosts its own horizontal list with a fresh CategoryAdapter created on
 * every bind. When a row is recycled, its horizontal scroll distance is saved under the row's
 * header text, and the next bind of that category scrolls back to it. trayHeaders mirrors row
 * order, so getTrayIndex maps a category to its adapter position. setAdapterCurrentlyPlaying only
 * stores the segment; the playing tag is applied or cleared when rows are bound or attached.
 */
package com.renvivex.etlive.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvivex.etlive.R
import com.renvivex.etlive.model.ETLiveTray
import com.renvivex.etlive.model.TraySegment
import timber.log.Timber

class ParentAdapter(
    private val segmentClickListener: CategoryAdapter.OnSegmentClick
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Called on every horizontal scroll of the DVR row, saying whether the row's first item is the
     * first visible one.
     */
    var parentAdapterScrollListener: ParentAdapterScrollListener? = null

    companion object {
        const val VOD = 0
        const val DVR = 1
    }

    /**
     * Stored without any notify, so it reaches rows only on their next onBindViewHolder or
     * onViewAttachedToWindow.
     */
    private var currentlyPlaying: TraySegment? = null

    /**
     * The setter patches trayHeaders only when they already exist and issues no notify, so a bound
     * DVR row keeps showing the old tray until it is rebound.
     */
    var dvrTray: ETLiveTray? = null
        set(value) {
            value?.let { dvr ->
                if (trayHeaders.isNotEmpty()) {
                    // trayHeaders[0] is the DVR slot; if it doesn't hold this tray's category, the
                    // category replaces it, so the tray headers keep their indexes.
                    if (trayHeaders[0] != dvr.category) {
                        Timber.w("DVR tray wasn't added to the category headers -> recreating category headers")
                        trayHeaders = mutableListOf<String>().apply {
                            add(0, dvr.category)
                            // Inside apply, trayHeaders still refers to the old property value, so
                            // every header after slot 0 is carried over unchanged.
                            addAll(trayHeaders.drop(1))
                        }
                    }
                }
            }
            field = value
        }

    var parentTrays = listOf<ETLiveTray>()
        set(value) {
            // Read before field is assigned, so it counts the old trays plus the DVR row.
            val previousCount = itemCount
            field = value
            // Header 0 belongs to the DVR row, the trays follow from index 1
            trayHeaders = mutableListOf<String>().apply {
                // The DVR slot is an empty string until a dvrTray is set, which keeps each tray
                // category at the index that matches its adapter position.
                add(0, dvrTray?.category ?: "")
                value.forEachIndexed { index, tray ->
                    add(index + 1, tray.category)
                }
            }
            val newCount = itemCount
            // For example, going from 3 trays (4 rows) to 5 trays (6 rows) inserts 2 rows at
            // position 4; equal counts report no structural change.
            when {
                previousCount > newCount -> {
                    notifyItemRangeRemoved(newCount, previousCount - newCount)
                }
                previousCount < newCount -> {
                    notifyItemRangeInserted(previousCount, newCount - previousCount)
                }
            }
            // Rebinds the rows after the DVR row so existing rows pick up the new tray contents.
            notifyItemRangeChanged(1, newCount)
        }

    var trayHeaders = listOf<String>()

    private var segmentSize = -1

    /**
     * withDefault affects getValue only, so a category with no saved offset reads as 0 and its row
     * starts at the first item.
     */
    private val categoryOffsets = mutableMapOf<String, Int>().withDefault { 0 }
    private var categoryOffsetsPair = mutableMapOf<String, Pair<Int, Int>>().withDefault { Pair(0,0) }

    /**
     * Handed to the DVR row's adapter at bind time, so a later change shows only after that row is
     * rebound.
     */
    var isLivestreaming = true

    /**
     * Forgets the saved DVR offset so the next DVR bind leaves the row at its first item instead
     * of restoring the old scroll.
     */
    fun resetDvrScrolled() {
        dvrTray?.let { tray ->
            if (categoryOffsets.containsKey(tray.category)) {
                categoryOffsets.remove(tray.category)
                categoryOffsetsPair.remove(tray.category)
            }
        }
    }

    private fun DvrViewHolder.setDefaultHeadertext() {
        dvrHeader.text = "Latest"
    }

    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The type comes from getItemViewType: position 0 inflates the DVR layout, and every other
        // position inflates the tray layout.
        if (viewType == DVR) {
            return DvrViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.parent_rv_dvr_item, parent, false)
            )
        }
        return VodViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.parent_rv_item, parent, false)
        )
    }

    /**
     * Adds one row for the DVR slot, which is present even when dvrTray is null.
     */
    override fun getItemCount(): Int = parentTrays.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            if (holder.itemViewType == DVR) {
                (holder as DvrViewHolder).apply {
                    // A new layout manager and adapter are made on each bind, so nothing carries
                    // over from the holder's previous row except the saved offset.
                    val manager = SegmentLayoutManager(dvrRecyclerview.context, RecyclerView.HORIZONTAL, false)
                    val dvrSegments = dvrTray?.items ?: emptyList()
                    // Without a dvrTray the header falls back to Latest, and that text also
                    // becomes the key under which onViewRecycled saves this row's offset.
                    dvrTray?.let {
                        dvrHeader.text = it.category
                    } ?: setDefaultHeadertext()
                    val categoryAdapter = CategoryAdapter(
                        dvrRecyclerview.context,
                        segmentClickListener,
                        dvrTray?.category ?: "Latest",
                        ArrayList(dvrSegments),
                        true,
                        isLivestreaming
                    )
                    categoryAdapter.setHasStableIds(true)
                    dvrRecyclerview.apply {
                        layoutManager = manager
                        adapter = categoryAdapter
                    }
                    // Unlike tray rows, the DVR row scrolls only when an offset was saved, so
                    // after resetDvrScrolled it stays at the first item.
                    dvrTray?.let { tray ->
                        if (categoryOffsets.containsKey(tray.category)) {
                            Timber.tag("dvrScroll").d("found DVR category with value: ${categoryOffsets.getValue(tray.category)}")
                            manager.scrollToPositionWithOffset(0, -categoryOffsets.getValue(tray.category))
                        }
                    }

                    // A listener is added on each bind; it reports false once an item after the
                    // first is the first visible one, and true otherwise.
                    dvrRecyclerview.addOnScrollListener(object :
                        RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                            val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()
                            if (firstVisibleItemPosition > 0) {
                                parentAdapterScrollListener?.onDvrScrolled(isPosZeroVisible = false)
                            } else {
                                parentAdapterScrollListener?.onDvrScrolled(isPosZeroVisible = true)
                            }
                            super.onScrolled(recyclerView, dx, dy)
                        }
                    })

                    // When nothing is playing, the new adapter gets neither call.
                    currentlyPlaying?.let { playing ->
                        dvrTray?.let {
                            if (it.category == playing.trayCategory) {
                                Timber.tag("PlayingTag").d("Setting DVR playing to the segment: ${playing.segment.storyHead}")
                                categoryAdapter.setPlayingTag(playing.segment)
                            } else {
                                categoryAdapter.removePreviouslyPlayingTag()
                            }
                        }
                    }

                }
            }
        } else {
            if (holder.itemViewType == VOD) {
                (holder as VodViewHolder).apply {
                    val tray = parentTrays[position - 1]
                    categoryHeader.text = tray.category

                    val manager = SegmentLayoutManager(categoryRecyclerview.context, RecyclerView.HORIZONTAL, false)
                    // Prefetch is off for tray rows, and these rows share viewPool, so item views
                    // are recycled across rows.
                    manager.isItemPrefetchEnabled = false

                    val categoryAdapter = CategoryAdapter(
                        categoryRecyclerview.context,
                        segmentClickListener,
                        tray.category,
                        ArrayList(tray.items)
                    )

                    categoryRecyclerview.apply {
                        layoutManager = manager
                        adapter = categoryAdapter
                        setRecycledViewPool(viewPool)
                        // Offsets are stored as horizontal scroll distance, so it is negated as an
                        // offset from item 0, which the fresh layout applies when it lays out.
                        manager.scrollToPositionWithOffset(0, -categoryOffsets.getValue(tray.category))
                    }

                    // The playing segment is matched to a tray by category name, so only that
                    // tray's adapter gets the tag and every other tray has it cleared.
                    currentlyPlaying?.let { playing ->
                        if (tray.category == playing.trayCategory) {
                            Timber.tag("PlayingTag").d("Setting VOD Cat: ${tray.category} to playing to the segment: ${playing.segment.storyHead}")
                            categoryAdapter.setPlayingTag(playing.segment)
                        } else {
                            Timber.tag("PlayingTag").d("Removing all Playing on Cat: ${tray.category}")
                            categoryAdapter.removePreviouslyPlayingTag()
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-checks the playing state each time a row comes back on screen, since the stored segment
     * may have changed while the row was off screen.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        when (holder.itemViewType) {
            DVR -> {
                val dvrHolder = holder as DvrViewHolder
                // The check uses the displayed header text; a DVR row that does not hold the
                // playing segment also has its livestream status turned off.
                currentlyPlaying?.let { playing ->
                    if (playing.trayCategory != dvrHolder.dvrHeader.text.toString()) {
                        (dvrHolder.dvrRecyclerview.adapter as CategoryAdapter?)?.removePreviouslyPlayingTag()
                        (dvrHolder.dvrRecyclerview.adapter as CategoryAdapter?)?.setLivestreamStatus(false)
                    }
                }
            }
            else -> {
                holder as VodViewHolder
                // A null currentlyPlaying never equals a header string, so when nothing is
                // playing, each attached tray row has its tag cleared.
                if (currentlyPlaying?.trayCategory != holder.categoryHeader.text.toString()) {
                    (holder.categoryRecyclerview.adapter as CategoryAdapter?)?.removePreviouslyPlayingTag()
                }
            }
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Remember the horizontal scroll position of each row so it can be restored on rebind
        if (holder.itemViewType == DVR) {
            holder as DvrViewHolder
            // Keyed by header text, which onBindViewHolder sets to the category, so this key
            // matches the lookup by tray.category on the next bind.
            holder.dvrRecyclerview.computeHorizontalScrollOffset().also {
                categoryOffsets[holder.dvrHeader.text.toString()] = it
                Timber.tag("segmentSize").d("DVR horizontal offset: $it")
            }
        } else {
            holder as VodViewHolder
            holder.categoryRecyclerview.computeHorizontalScrollOffset().also {
                categoryOffsets[holder.categoryHeader.text.toString()] = it
            }
        }
        // Overwritten by every recycled row, so it holds the width of the last row recycled.
        segmentSize = holder.itemView.width
        Timber.tag("segmentSize").d("Segment Size of ItemView: ${segmentSize.toString()}")
        super.onViewRecycled(holder)
    }


    inner class VodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val categoryHeader: TextView = itemView.findViewById(R.id.parent_item_header)
        val categoryRecyclerview: RecyclerView = itemView.findViewById(R.id.rv_child)
    }

    inner class DvrViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dvrHeader: TextView = itemView.findViewById(R.id.dvr_header)
        val dvrRecyclerview: RecyclerView = itemView.findViewById(R.id.rv_dvr)
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is DVR, so the itemViewType checks in onBindViewHolder always agree with
        // their position checks.
        return if (position == 0) DVR else VOD
    }

    interface ParentAdapterScrollListener {
        fun onDvrScrolled(isPosZeroVisible: Boolean)
    }

    /**
     * Returns -1 for an unknown category; otherwise the index equals the adapter position, because
     * slot 0 is the DVR row.
     */
    fun getTrayIndex(category: String): Int {
        return trayHeaders.indexOf(category)
    }

    fun setAdapterCurrentlyPlaying(traySegment: TraySegment?) {
        currentlyPlaying = traySegment
    }

}
