/*
 * Adapter for a horizontal gallery strip built from one PhotosHorizontalListModel. Position 0
 * becomes a first card showing the gallery title, photo count and first photo, and every later
 * position is a plain image card. getItemViewType, onCreateViewHolder and onBindViewHolder must
 * agree on this split, because binding casts the holder by position alone. Each card is padded by
 * the room its shadow and rounded corners need, and images load through GlideApp with center crop
 * and a cross-fade.
 */
package com.renvivex.etlive.view.ui.photos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import com.renvivex.etlive.model.photos.PhotosHorizontalListModel
import kotlin.math.cos

class PhotosHorizontalMenuViewAdapter(private val galleryList: PhotosHorizontalListModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var FIRST_ITEM = 0
        private set
    val ITEM = 1
    override fun getItemViewType(position: Int): Int {
        // Only position 0 gets the first-card type, so each list has at most one first card.
        return if (position == 0) FIRST_ITEM else ITEM
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder
        val v: View
        if (viewType == FIRST_ITEM) {
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.photos_horizontal_gallery_first_item_card, parent, false)
            // With elevation 4px and radius 8px, 1 - cos 45° is about 0.293, so the horizontal
            // offset is 4 + 2.34 = 6.34, which toInt truncates to 6px.
            val elevation = parent.resources.getDimensionPixelSize(R.dimen.photos_menu_cardview_elevation)
            val roundedCornerRadius =
                parent.resources.getDimensionPixelSize(R.dimen.photos_menu_cardview_rounded_corners_radius)
            // Leave room for the card's shadow and rounded corners
            val roundRectCornerOffset =
                (elevation.toFloat() + (1 - cos(Math.toRadians(45.0).toFloat())) * roundedCornerRadius).toInt()
            val horizontalShadowOffset = roundRectCornerOffset
            // The vertical offset scales the elevation by 1.5, so the same values give 6 + 2.34 =
            // 8.34, truncated to 8px.
            val verticalShadowOffset =
                (elevation * 1.5f + (1 - cos(Math.toRadians(45.0).toFloat())) * roundedCornerRadius).toInt()
            v.setPadding(
                horizontalShadowOffset, verticalShadowOffset,
                horizontalShadowOffset,
                verticalShadowOffset
            )
            holder = FirstItemViewHolder(v)
        } else {
            // Plain cards get the same shadow padding as the first card, so every card sits on the
            // same insets.
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.photos_horizontal_gallery_card, parent, false)
            val elevation = parent.resources.getDimensionPixelSize(R.dimen.photos_menu_cardview_elevation)
            val roundedCornerRadius =
                parent.resources.getDimensionPixelSize(R.dimen.photos_menu_cardview_rounded_corners_radius)
            val roundRectCornerOffset =
                (elevation.toFloat() + (1 - cos(Math.toRadians(45.0).toFloat())) * roundedCornerRadius).toInt()
            val horizontalShadowOffset = roundRectCornerOffset
            val verticalShadowOffset =
                (elevation * 1.5f + (1 - cos(Math.toRadians(45.0).toFloat())) * roundedCornerRadius).toInt()
            v.setPadding(
                horizontalShadowOffset, verticalShadowOffset,
                horizontalShadowOffset,
                verticalShadowOffset
            )
            holder = ItemViewHolder(v)
        }
        return holder
    }

    override fun getItemCount(): Int {
        // The count equals the number of photos, and the first photo appears on the first card, so
        // an empty list shows no cards at all.
        return galleryList.photos.size
    }

    private class ItemViewHolder(mView: View) :
        RecyclerView.ViewHolder(mView) {
        val image: ImageView = mView.findViewById(R.id.photos_horizontal_item_iv)
    }

    private class FirstItemViewHolder(mView: View) :
        RecyclerView.ViewHolder(mView) {
        val title: TextView = mView.findViewById(R.id.photos_horizontal_first_item_title_tv)
        val photoCount: TextView = mView.findViewById(R.id.photos_horizontal_first_item_image_count)
        val image: ImageView = mView.findViewById(R.id.photos_horizontal_first_item_iv)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This branches on position, not on holder type, and relies on getItemViewType having
        // created a FirstItemViewHolder for position 0. Changing one without the other makes the
        // cast throw ClassCastException.
        if (position == 0) {
            val myHolder = holder as FirstItemViewHolder
            myHolder.title.text = galleryList.title
            myHolder.photoCount.text = galleryList.photoCount
            // Starting a new request into an ImageView makes Glide cancel any earlier request on
            // that view, so recycled holders do not show stale images.
            GlideApp.with(myHolder.image)
                .load(mediaUrl(galleryList.photos[position]))
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(myHolder.image)
        } else {
            val myHolder = holder as ItemViewHolder
            GlideApp.with(myHolder.image)
                .load(mediaUrl(galleryList.photos[position]))
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(myHolder.image)
        }
    }
}
