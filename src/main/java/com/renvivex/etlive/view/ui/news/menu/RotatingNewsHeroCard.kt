/*
 * A compound card that inflates the news_hero_card layout into itself and exposes its image,
 * category, headline and author views, so the rotating hero view can fill and animate them
 * directly.
 */
package com.renvivex.etlive.view.ui.news.menu

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvivex.etlive.R

class RotatingNewsHeroCard(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private val root = inflate(context, R.layout.news_hero_card, this)

    val imageView: ImageView = root.findViewById(R.id.news_hero_card_iv)
    val category: TextView = root.findViewById(R.id.news_hero_category)
    val storyHead: TextView = root.findViewById(R.id.news_hero_storyhead)
    val author: TextView = root.findViewById(R.id.news_hero_author)
}
