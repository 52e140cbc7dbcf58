/*
 * Binds a list of ETLiveSegment items into thumbnail rows and reports taps through OnSegmentClick.
 * It holds one currently playing segment and a livestream flag; setPlayingTag,
 * removePreviouslyPlayingTag and setLivestreamStatus change them and notify only the affected
 * rows, and setDuration reads them on each bind to decide which row shows PLAYING. With isDVR set,
 * row 0 stands for the livestream: it gets its own tap handling and is tagged only while
 * isLivestreaming is true.
 */
package com.renvivex.etlive.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import com.renvivex.etlive.model.ETLiveSegment

class CategoryAdapter(
    private val context: Context,
    private val segmentClickListener: OnSegmentClick,
    val category: String,
    var segmentList: ArrayList<ETLiveSegment>,
    private val isDVR: Boolean = false,
    var isLivestreaming: Boolean = false
) :
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    interface OnSegmentClick {
        fun onLivestreamClick()
        fun onSegmentClick(category: String, segment: ETLiveSegment, upNextTitle: String?)
    }

    /**
     * Matched to rows by equality when finding indexes but by storyId when binding, so any row
     * with the same storyId is also tagged.
     */
    private var currentlyPlayingSegment: ETLiveSegment? = null
    private var titleTextWhite = true

    fun setPlayingTag(segment: ETLiveSegment) {
        // An equal segment changes no rows, so no notifications are sent.
        if (segment == currentlyPlayingSegment) { //duplicate call, return
            return
        }

        // Both the old and new rows are redrawn so one loses and the other gains the tag; a
        // segment absent from segmentList yields -1 and is skipped.
        val prevPlayingSegmentIdx = currentlyPlayingSegment?.let { segmentList.indexOf(it) } ?: -1

        val currPlayingSegmentIdx = segmentList.indexOf(segment)
        currentlyPlayingSegment = segment

        if (prevPlayingSegmentIdx != -1) notifyItemChanged(prevPlayingSegmentIdx)
        if (currPlayingSegmentIdx != -1) notifyItemChanged(currPlayingSegmentIdx)
    }

    fun removePreviouslyPlayingTag() {
        val prevPlayingSegmentIdx = currentlyPlayingSegment?.let { segmentList.indexOf(it) } ?: -1
        currentlyPlayingSegment = null
        if (prevPlayingSegmentIdx != -1) notifyItemChanged(prevPlayingSegmentIdx)
    }

    /**
     * Row 0 is notified because in DVR mode it carries the livestream tag; going live also clears
     * any segment tag.
     */
    fun setLivestreamStatus(isLivestreaming: Boolean) {
        if (isLivestreaming) removePreviouslyPlayingTag()
        this.isLivestreaming = isLivestreaming    //Live stream is now in the player
        notifyItemChanged(0)
    }

    fun setStoryTitleTextWhite() {
        titleTextWhite = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.child_segment_item, parent, false)
        )
    }

    override fun getItemCount(): Int = segmentList.size

    /**
     * Row id is the storyId hash widened to Long, or 0 when storyId is null; RecyclerView uses it
     * only when stable ids are enabled.
     */
    override fun getItemId(position: Int): Long = segmentList[position]?.storyId?.hashCode()?.toLong() ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (!segmentList.isNullOrEmpty() && position < segmentList.size) {
            val segment = segmentList[position]
            GlideApp.with(context)
                .load(segment.thumbnailURL)
                .placeholder(R.drawable.loading_placeholder)
                .error(R.drawable.loading_placeholder)
                .centerCrop()
                .into(holder.thumbnail)

            holder.run {
                setDuration(this, segment, position)
                segmentTitle.text = segment.storyHead
                segmentTitle.setTextColor(if(titleTextWhite)Color.WHITE else Color.BLACK)
                timeStamp.text = segment.category
                timeStamp.contentDescription = category
                // position is captured at bind time, so the handler uses the index the row had
                // when it was last bound.
                itemView.setOnClickListener { onSegmentClick(segment, position) }
            }
        }
    }


    private fun setDuration(holder: ViewHolder, segment: ETLiveSegment, position: Int) {
        // A playing match takes precedence over the DVR and duration rules below.
        if (currentlyPlayingSegment != null && currentlyPlayingSegment?.storyId == segment.storyId) {
            holder.duration.text = "PLAYING"
            holder.duration.visibility = View.VISIBLE
            return
        }
        
        // DVR row 0 is hidden entirely unless the livestream is playing.
        if (isDVR && position == 0) { // DVR
            holder.duration.visibility = if (isLivestreaming) {
                holder.duration.text = "PLAYING"
                View.VISIBLE
            } else View.GONE
        } else {
            if (segment.duration != "" && segment.duration != "0") {
                holder.duration.visibility = View.VISIBLE
                holder.duration.text = segment.duration
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so rows without a duration
                // keep the same layout.
                holder.duration.visibility = View.INVISIBLE
            }
        }
    }

    private fun onSegmentClick(segment: ETLiveSegment, position: Int) {
        // Tapping the DVR livestream row marks it live and clears the segment tag instead of
        // passing a segment to onSegmentClick.
        if (isDVR && position == 0) {
            segmentClickListener.onLivestreamClick()
            isLivestreaming = true
            removePreviouslyPlayingTag()
            return
        }
           

        // In a DVR list the up-next row is the one above, otherwise the one below: DVR position 3
        // takes the title of row 2, and the last row of a non-DVR list gives null.
        val upNextPosition = if (isDVR) position - 1 else position + 1
        val upNextTitle = if (upNextPosition in 0 until segmentList.size) {
            segmentList[upNextPosition].storyHead
        } else {
            null
        }
        segmentClickListener.onSegmentClick(category, segment, upNextTitle)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_etlive)
        val duration: TextView = itemView.findViewById(R.id.tv_duration)
        val segmentTitle: TextView = itemView.findViewById(R.id.tv_title)
        val timeStamp: TextView = itemView.findViewById(R.id.tv_timeStamp)
    }
}
