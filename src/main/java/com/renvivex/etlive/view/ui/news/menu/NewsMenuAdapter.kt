/*
 * Flattens a list of article categories into one RecyclerView list of sections, each a title row
 * followed by one row per item. The first category shows every item as a plain article row, with
 * position 1 drawn taller. Each later category shows its first item as a hero card and the rest as
 * article rows. getItemCount rebuilds lastListPos on every call, and getItemViewType,
 * onBindViewHolder and getHeaderForPos all read it, so they depend on RecyclerView having asked
 * for the count after articleList last changed. Clicks on hero and article rows pass the article
 * id to onMenuArticleClickListener.
 */
package com.renvivex.etlive.view.ui.news.menu

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvivex.etlive.ArticlesQuery
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import com.renvivex.etlive.fragment.ArticleCategoryPreviews
import com.renvivex.etlive.fragment.ArticlePreview
import com.renvivex.etlive.view.ui.news.stickyheader.HeaderAdapterInterface

/**
 * Implements HeaderAdapterInterface so a sticky header can ask which category name covers a given
 * position.
 */
class NewsMenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderAdapterInterface {
    private val TAG = "NewsMenuAdapter"

    /**
     * While this is null, taps on hero and article rows do nothing.
     */
    var onMenuArticleClickListener: OnMenuArticleClick? = null

    /**
     * Holder for the first item of each category after the first.
     */
    class HeroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val heroImage: ImageView = itemView.findViewById(R.id.news_hero_card_iv)
        val topGradient: View = itemView.findViewById(R.id.news_hero_top_gradient)
        val category: TextView = itemView.findViewById(R.id.news_hero_category)
        val storyHead: TextView = itemView.findViewById(R.id.news_hero_storyhead)
        val author: TextView = itemView.findViewById(R.id.news_hero_author)
    }

    /**
     * Holder for every other item row; the first category's items all use it.
     */
    class NewsMenuArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val storyHead: TextView = itemView.findViewById(R.id.news_menu_article_storyhead)
        val publishDate: TextView = itemView.findViewById(R.id.news_menu_article_publish_date)
        val image: ImageView = itemView.findViewById(R.id.news_menu_article_image)
    }
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val header: TextView = itemView.findViewById(R.id.menu_article_header_tv)
    }
    class NewsMenuAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.menu_ad)
    }
    // For each category, the adapter position just past its last row (an empty category repeats the end before it)
    var lastListPos = mutableListOf<Int>()
    /**
     * Any null entry, or one with null or empty items, counts as an empty category and gets no
     * rows; every assignment redraws the whole list.
     */
    var articleList: List<ArticlesQuery.ArticlesList?> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Position 1 is forced to ARTICLE so the first category has no hero. Example with lastListPos
     * [4, 4, 7]: position 3 gives listPos 0 and ARTICLE, position 4 gives listPos 2 and offset 4 -
     * 4 = 0 (TITLE), position 5 gives offset 1 (HERO) and position 6 gives ARTICLE.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TITLE
        } else if (position == 1) {
            return ARTICLE
        }

        var offset = position

        val listPos = getListPos(position)
        if (listPos > 0) {
            // An empty previous category repeats the end before it, so the offset stays right.
            offset -= lastListPos[listPos - 1]
        }
        return when (offset) {
            0 -> TITLE
            1 -> HERO
            else -> ARTICLE
        }
    }

    /**
     * Any view type other than HERO, TITLE and ARTICLE inflates the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View
        return when (viewType) {
            HERO -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.news_hero_card, parent, false)
                HeroViewHolder(view)
            }
            TITLE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.menu_article_header, parent, false)
                HeaderViewHolder(view)
            }
            ARTICLE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.news_article_preview, parent, false)
                NewsMenuArticleViewHolder(view)
            }
            else->{
                view = LayoutInflater.from(parent.context).inflate(R.layout.ad_view, parent, false)
                NewsMenuAdViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        // Clearing first keeps exactly one entry per category, since add(i, size) inserts rather
        // than replaces.
        lastListPos.clear()
        var size = 0
        for (i in 0 until articleList.size) {
            val items = articleList.getOrNull(i)?.fragments?.articleCategoryPreviews?.items?.size ?: 0
            if (items > 0) {
                // Each non-empty category takes one title row plus one row per item. Example:
                // categories with 3, 0 and 2 items give lastListPos [4, 4, 7] and a count of 7.
                size += items + 1
                lastListPos.add(i, size)
            } else {
                // Empty categories store the previous end so getListPos never matches them, since
                // an earlier category takes every position below it.
                lastListPos.add(i, size)
            }
        }
        return size
    }

    /**
     * Each branch finds its category through getListPos, so lastListPos must already match
     * articleList.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listPos = getListPos(position)
        when (holder.itemViewType) {
            HERO -> {
                holder as NewsMenuAdapter.HeroViewHolder
                // A position past the last category gives listPos -1; getOrNull then yields null
                // and the row binds empty text.
                val headerData = articleList.getOrNull(listPos)
                val articleData = headerData?.fragments?.articleCategoryPreviews?.items?.getOrNull(0)
                val articlePreview = articleData?.fragments?.articlePreview
                val category = headerData?.fragments?.articleCategoryPreviews?.category
                val author = articlePreview?.author

                // The author line is formatted through the string resource only when there is an
                // author; otherwise it is blank.
                val authorLabel = if (!author.isNullOrEmpty()) {
                    holder.itemView.resources.getString(R.string.hero_image_author, author)
                } else {
                    ""
                }
                holder.category.text = category ?: ""
                holder.storyHead.text = articlePreview?.title ?: ""
                holder.author.text = authorLabel
                // The top gradient is hidden on every bind.
                holder.topGradient.visibility = View.GONE

                GlideApp.with(holder.heroImage)
                    .load(articlePreview?.hero_url)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.heroImage)

                // The listener is replaced on every bind so a recycled card opens its current
                // article, not the one it showed before.
                holder.itemView.setOnClickListener {
                    articlePreview?.id?.let { id -> onMenuArticleClickListener?.onArticleClick(id) }
                }
            }
            TITLE -> {
                val header = (holder as HeaderViewHolder).header
                val headerData = articleList.getOrNull(listPos)
                val category = headerData?.fragments?.articleCategoryPreviews?.category?:""
                header.text = category
            }
            ARTICLE -> {
                holder as NewsMenuArticleViewHolder
                var offset = position
                // Only the first category's first item has no top padding and the taller
                // first-item height; the else branch sets padding and height back explicitly,
                // because a recycled holder may still carry the first-item values.
                if (position == 1) {
                    holder.itemView.setPadding(
                        0,
                        0,
                        0,
                        0
                    )
                    val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    layoutParams.height =
                        holder.itemView.context.resources.getDimensionPixelSize(R.dimen.news_article_first_item_height)
                    holder.itemView.layoutParams = layoutParams
                } else {
                    holder.itemView.setPadding(
                        0, holder.itemView.context.resources.getDimensionPixelSize(R.dimen.news_article_menu_vertical_padding),
                        0,
                        0
                    )
                    val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    layoutParams.height =
                        holder.itemView.context.resources.getDimensionPixelSize(R.dimen.news_article_menu_item_height)
                    holder.itemView.layoutParams = layoutParams
                }

                // Same offset math as getItemViewType: offset 1 is the category's first item, so
                // items.get(offset - 1) maps row to item.
                if (listPos > 0) {
                    offset -= lastListPos[listPos - 1]
                }
                // Example with lastListPos [4, 4, 7]: position 6 gives offset 6 - 4 = 2 and
                // items[1], since the hero at position 5 took items[0]; in the first category
                // position 1 maps to items[0].
                val articleItem = articleList.getOrNull(listPos)?.fragments?.articleCategoryPreviews?.items?.get(offset - 1)
                holder.storyHead.text = articleItem?.fragments?.articlePreview?.title ?: ""

                holder.publishDate.text = articleItem?.fragments?.articlePreview?.published_date ?: ""

                val radius =
                    holder.image.context.resources.getDimensionPixelSize(R.dimen.news_menu_article_rounded_corner_radius)

                GlideApp.with(holder.image)
                    .load(articleItem?.fragments?.articlePreview?.hero_url)
                    .placeholder(R.drawable.news_thumbnail_placeholder)
                    .transform(CenterCrop(), RoundedCorners(radius))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.image)

                holder.itemView.setOnClickListener {
                    articleItem?.fragments?.articlePreview?.id?.let { id -> onMenuArticleClickListener?.onArticleClick(id) }
                }
            }
            AD->{
                // Every ad row except the list's last gets a bottom margin; the last one is set to
                // zero explicitly so a recycled view does not keep an earlier margin.
                if(position!=itemCount-1) {
                    val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    layoutParams.bottomMargin = holder.itemView.context.resources.getDimensionPixelOffset(R.dimen.ad_view_bottom_top_margin)
                    holder.itemView.layoutParams = layoutParams
                }else{
                    val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                    layoutParams.bottomMargin = 0
                    holder.itemView.layoutParams = layoutParams
                }


                holder as NewsMenuAdViewHolder
                GlideApp.with(holder.image)
                    .load(R.drawable.video_shadow)
                    .placeholder(ColorDrawable(Color.GRAY))
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image)
            }
            else->{
                holder as NewsMenuAdViewHolder
                GlideApp.with(holder.image)
                    .load(R.drawable.video_shadow)
                    .placeholder(ColorDrawable(Color.GRAY))
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image)
            }
        }
    }

    // Index of the category containing the given adapter position, or -1
    private fun getListPos(itemPos: Int): Int {
        // Linear scan for the first category whose end exceeds itemPos. With [4, 4, 7], position 3
        // gives 0, position 4 skips the empty category and gives 2, and position 7 gives -1.
        for (i in lastListPos.indices) {
            if (itemPos < lastListPos[i]) {
                return i
            }
        }
        return -1
    }

    /**
     * Returns the adapter position of the matching category's title row, comparing names without
     * case, or null if no category matches. It sums items + 1 only for non-empty categories, as
     * getItemCount does. Example: A with 3 items, B with 0 and C with 2, searching "c", gives 4 +
     * 0 = 4.
     */
    fun findCategoryHeaderPos(category: String): Int? {
        var index = 0
        for (articleCategoryPreview in articleList) {
            val name = articleCategoryPreview?.fragments?.articleCategoryPreviews?.category
            if (category.equals(name, true)) {
                return index
            }
            val items = articleCategoryPreview?.fragments?.articleCategoryPreviews?.items
            if (!items.isNullOrEmpty()) {
                index += (items.size + 1)
            }
        }


        return null
    }

    override fun getHeaderForPos(pos: Int): String {
        // Uses the same lookup as the binders, so the header text matches the section the position
        // belongs to.
        val listPos = getListPos(pos)
        // Falls back to "Unknown" when the position is past the last category or the category name
        // is null.
        return articleList.getOrNull(listPos)?.fragments?.articleCategoryPreviews?.category?:"Unknown"
    }

    /**
     * Receives the id of the tapped article from hero and article rows.
     */
    interface OnMenuArticleClick {
        fun onArticleClick(id: String)
    }

    companion object {
        /**
         * View type values returned by getItemViewType and matched in onCreateViewHolder and
         * onBindViewHolder.
         */
        const val HERO = 1
        const val TITLE = 2
        const val ARTICLE = 3
        const val AD = 4
    }
}
