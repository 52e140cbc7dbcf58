/*
 * A compound hero card view that inflates its layout into itself and exposes the image, category,
 * headline and image-count views as fields for callers to fill.
 */
package com.renvivex.etlive.view.ui.photos

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvivex.etlive.R

class RotatingPhotosHeroCard(context : Context, attrs : AttributeSet) : ConstraintLayout(context, attrs){
    val image : ImageView
    val category : TextView
    val storyHead : TextView
    val imageCount : TextView
    init {
       // Inflating with this as the root returns this card, so the lookups below search its
       // inflated children.
       val photoHeroCard = inflate(context, R.layout.photos_hero_card, this)
        image =  photoHeroCard.findViewById(R.id.photos_hero_card_iv)
        category = photoHeroCard.findViewById(R.id.photos_hero_category)
        storyHead = photoHeroCard.findViewById(R.id.photos_hero_storyhead_tv)
        imageCount = photoHeroCard.findViewById(R.id.photos_hero_image_count_tv)
    }
}
