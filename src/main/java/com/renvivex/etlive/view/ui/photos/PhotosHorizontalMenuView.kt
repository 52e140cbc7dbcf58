/*
 * A custom view that inflates a horizontal RecyclerView and pads it sideways, so that the visible
 * card edges line up with the screen's horizontal margin once each card adds its own shadow
 * padding. The shadow offset uses the same formula as the card padding in
 * PhotosHorizontalMenuViewAdapter.
 */
package com.renvivex.etlive.view.ui.photos

import android.content.Context
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvivex.etlive.R
import kotlin.math.cos

class PhotosHorizontalMenuView(context: Context) : ConstraintLayout(context) {

    val rv : RecyclerView
    init {
        // Inflating with this as the root attaches the layout and returns this view, so
        // findViewById searches the inflated children.
        rv = LayoutInflater.from(context).inflate(R.layout.photos_horizontal_menu, this)
            .findViewById(R.id.photos_horizontal_menu_rv)

        rv.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
            val elevation = context.resources.getDimensionPixelSize(R.dimen.photos_menu_cardview_elevation)
            val roundedCornerRadius =
                context.resources.getDimensionPixelSize(R.dimen.photos_menu_cardview_rounded_corners_radius)
            // Space taken by the card's shadow and rounded corners
            val roundRectCornerOffset =
                (elevation.toFloat() + (1 - cos(Math.toRadians(45.0).toFloat())) * roundedCornerRadius).toInt()
            val horizontalShadowOffset = roundRectCornerOffset

            // For example, a 16px margin and a 6px offset give 10px of padding, and the card's own
            // 6px shadow padding then puts its visible edge back at 16px.
            val horizontalPadding = context.resources.getDimensionPixelOffset(R.dimen.main_screen_horizontal_margin) - horizontalShadowOffset
            setPadding(
                horizontalPadding,
                0,
                horizontalPadding,
                0
            )
        }
    }
}
