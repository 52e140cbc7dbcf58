/*
 * Feeds a RecyclerView with a fixed vertical photos menu built from in-memory lists: a rotating
 * hero, a title, one horizontal gallery row per testGalleries entry, an ad, a second title, grid
 * rows showing two testGrid entries each, and a closing ad. getItemCount and getItemViewType
 * derive that layout from the sizes of testGalleries and testGrid. onCreateViewHolder turns each
 * view type into its holder, and onBindViewHolder maps an adapter position back to list indexes to
 * fill it. The hero's animators are started when its holder is attached to the window and
 * cancelled when it is detached, so they run only while it is on screen.
 */
package com.renvivex.etlive.view.ui.photos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import com.renvivex.etlive.model.photos.PhotosGridListModel
import com.renvivex.etlive.model.photos.PhotosHorizontalListModel
import timber.log.Timber
import java.lang.ref.WeakReference
import kotlin.math.ceil

class PhotosMenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Shown by the title rows, indexed by position modulo its size.
     */
    var testTitle: List<String>
    var testAd: String
    /**
     * Each entry becomes one horizontal row, so its size also moves the positions of the ad, the
     * second title and every grid row.
     */
    var testGalleries: List<PhotosHorizontalListModel>
    /**
     * Shown two entries per grid row, so the row count is ceil(size / 2).
     */
    var testGrid: List<PhotosGridListModel>

    /**
     * Holds the hero view last created in onCreateViewHolder through a WeakReference, so this
     * field does not keep that view from being collected.
     */
    private var rotatingPhotosHero: WeakReference<RotatingPhotosHeroView>? = null

    /**
     * View type ids returned by getItemViewType and switched on by onCreateViewHolder and
     * onBindViewHolder; AD also covers any position past the grid rows.
     */
    companion object {
        const val ROTATING_HERO = 0
        const val TITLE = 1
        const val HORIZONTAL_LIST = 2
        const val GRID_ROW = 3
        const val AD = 4
    }

    init {
        // With three galleries the title rows sit at positions 1 and 6, so 1 % 4 and 6 % 4 pick
        // index 1 and index 2.
        testTitle = listOf(
            "Editors’ Picks",
            "Editors’ Picks",
            "Just Updated",
            "something else"
        )
        testAd =
            "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/ETO_OSCARS_TRENDING_Brad_Pitt_Win_020920_0.jpg?itok=9mwPcolQ"
        testGalleries = listOf(
            PhotosHorizontalListModel(
                "Some other example of Photos Galleries",
                "30 photos",
                listOf(
                    "https://media.example/sites/default/files/images/2020-02/eto_c04_love_is_blind_022820.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_b02_bold_and_beautiful_022820.jpg",
                    "https://media.example/sites/default/files/images/2020-02/snioooki_0.jpg",
                    "https://media.example/sites/default/files/images/2020-02/petervpnew_0.jpg",
                    "https://media.example/sites/default/files/images/2020-02/outlandervpnew.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_intv_rupaul_022720.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_c03_love_is_blind_022720.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_c01_jersey_shore_022720.jpg",
                    "https://media.example/sites/default/files/images/2020-02/etl_download_love_is_blind_022720.jpg",
                    "https://media.example/sites/default/files/images/2020-02/etl_download_snooki_022720.jpg",
                    "https://media.example/sites/default/files/images/2020-02/vidpic_mama_june_trailer_0.jpg",
                    "https://media.example/sites/default/files/images/2020-02/notokvp.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_clip_station_19_022620.jpg",
                    "https://media.example/sites/default/files/images/2020-02/unmasking_the_masked_singer_02.26_0.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_full_intv_lib_amber_barnett_022520_vidpic2.jpg"
                )
            ),
            PhotosHorizontalListModel(
                "A Shorter version of Gallery",
                "10000 Photos",
                listOf(
                    "https://media.example/sites/default/files/images/2020-02/etl_style_feed_spring_021220.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_trending_kimgoesblonde_021120_vidpic.jpg",
                    "https://media.example/sites/default/files/images/2020-02/etl_style_feed_c_block_021020_300.jpg",
                    "https://media.example/sites/default/files/images/2020-02/etl_style_feed_d_block_021020.jpg",
                    "https://media.example/sites/default/files/images/2020-02/etl_style_feed_vod_021020.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_a10_roses_and_rose_022520_0.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_roses_and_rose_022520_yt_vidpic.jpg"
                )
            ),
            PhotosHorizontalListModel(
                "Celeb Couples Pack on the PDA",
                "19 Photos",
                listOf(
                    "https://media.example/sites/default/files/images/2020-02/eto_trend_agt_new_judges_022720.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_intv_mark_wahlberg_prmiere_022720_vidpic_0.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_trending_kellymarkthirsttraps_022720_vidpic.jpg",
                    "https://media.example/sites/default/files/images/2020-02/madonnavp1.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_clip_kids_choice_awards_promo_022720.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_trend_rhianna_naacp_022320.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_naacp_intv_sterlingkbrown_022020vidpic.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_naacp_intv_ti_022220_vidpic.jpg",
                    "https://media.example/sites/default/files/images/2020-02/eto_ncaap_intv_yara_shahidi_022220.jpg",
                    "https://media.example/sites/default/files/images/2020-02/ETO_NAACP_INTV_MARSAI_M_022220_vidpic2.jpg"
                )
            )
        )
        // Eleven entries give ceil(11 / 2) = 6 grid rows, and the sixth row has no second item.
        testGrid = listOf(
            PhotosGridListModel(
                title = "Back to School: Celebs Share Their Kids' First Day Pics",
                photoCount = "14 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-01/roses_010720_v2.jpg?itok=j7XRe9MG"
            ),
            PhotosGridListModel(
                title = "Major Celeb Hair Transformations of 2019",
                photoCount = "33 Photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/eto_trending_meghan_harry_cutting_costs_021420.jpg?itok=zht57LCy"
            ),
            PhotosGridListModel(
                title = "Prince William and Kate Middleton: A Royal Family Photo Album",
                photoCount = "78 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/eto_trend_kate_middleton_snakes_021220.jpg?itok=PZS62BtT"
            ),
            PhotosGridListModel(
                title = "Prince Harry and Meghan Markle Rumored to Be Building Financial Empire!",
                photoCount = "109 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/eto_a10_royals_021220.jpg?itok=86p2Cj2r"
            ),
            PhotosGridListModel(
                title = "Prince Harry in Talks to Do New Interview Series",
                photoCount = "14 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/ETO_TRENDING_Prince_Harry_Discussion_021220.jpg?itok=hjbq8FsX"
            ),
            PhotosGridListModel(
                title = "Why Meghan Markle and Prince Harry Are Heading Back to England",
                photoCount = "28 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/eto_trending_sussexes_back_to_england_021120.jpg?itok=0ayqsJm8"
            ),
            PhotosGridListModel(
                title = "Every Major Must-See Moment From the 2020 BAFTAs",
                photoCount = "92 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/eto_c02_brad_baftas_020320.jpg?itok=ILwB-ocK"
            ),
            PhotosGridListModel(
                title = "Watch Kate Middleton and Prince William React to Rebel Wilson’s BAFTAs Joke About Prince Harry",
                photoCount = "87 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/baftavp.jpg?itok=-zIsCTOi"
            ),
            PhotosGridListModel(
                title = "Kate Middleton, Meghan Markle and Selena Gomez Prove Brown is the New Black",
                photoCount = "41 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-01/eto_style_feed_brown_012920.jpg?itok=qnpCqSR5"
            ),
            PhotosGridListModel(
                title = "Inside Hollywood’s Newest Trend: Face Tattoos ",
                photoCount = "76 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/eto_c02_face_tattoos_022820.jpg?itok=gPRVDGbP"
            ),
            PhotosGridListModel(
                title = "Prince William and Kate Middleton: A Royal Family Photo Album",
                photoCount = "78 photos",
                thumbnail = "https://media.example/sites/default/files/styles/300x169/public/images/2020-02/eto_trend_kate_middleton_snakes_021220.jpg?itok=PZS62BtT"
            )
        )
    }

    /**
     * Branches are tested in order, so each later test can rely on the earlier positions being
     * taken. With 3 galleries and 11 grid entries this yields hero 0, title 1, lists 2 to 4, ad 5,
     * title 6, grid rows 7 to 12 and ad 13.
     */
    override fun getItemViewType(position: Int): Int {

        return when {
            position == 0 -> ROTATING_HERO
            position == 1 -> TITLE
            // Position is at least 2 here, so this covers positions 2 through testGalleries.size +
            // 1.
            position - 2 < testGalleries.size -> HORIZONTAL_LIST
            // The first position after the last gallery row.
            position - 2 == testGalleries.size -> AD
            // The second title follows that ad.
            position == testGalleries.size + 3 -> TITLE
            // testGrid.size / 2f is a float division, and ceil rounds an odd count up, so one
            // extra row holds the last single entry. With 3 galleries and 11 entries this covers
            // positions 7 through 3 + 3 + 6 = 12; anything after falls to AD.
            position > testGalleries.size + 3 && position <= testGalleries.size + 3 + ceil(
                testGrid.size / 2f
            ) -> GRID_ROW
            else -> AD
        }

    }

    /**
     * Creates one holder per view type; only the hero view and the horizontal list view are built
     * in code, the rest are inflated without attaching to the parent so RecyclerView can add them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ROTATING_HERO -> {
                val heroView = RotatingPhotosHeroView(parent.context)
                // Each new hero view replaces the reference kept in rotatingPhotosHero.
                rotatingPhotosHero = WeakReference(heroView)
                return RotatingPhotosHeroViewHolder(heroView)
            }
            TITLE -> return PhotosHeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.menu_article_header, parent, false)
            )
            // The inner list of this view gets its adapter later, in onBindViewHolder.
            HORIZONTAL_LIST -> return HorizontalListViewHolder(PhotosHorizontalMenuView(parent.context))
            AD -> return PhotosMenuAdViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.ad_view,
                    parent,
                    false
                )
            )
            GRID_ROW -> return GridRowViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.photos_grid_list_row,
                    parent,
                    false
                )
            )
            else -> {
                // Unknown types get an ad holder, which matches the else branch of
                // onBindViewHolder that casts to PhotosMenuAdViewHolder.
                return PhotosMenuAdViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.ad_view,
                        parent,
                        false
                    )
                )
            }
        }
    }


    /**
     * Hero and first title (2), one row per gallery, ad and second title (2), ceil(testGrid.size /
     * 2) grid rows, then the closing ad (1). With 3 galleries and 11 grid entries that is 2 + 3 +
     * 2 + 6 + 1 = 14, and getItemViewType gives AD for the last position, 13.
     */
    override fun getItemCount(): Int {
        return 2 + testGalleries.size + 2 + ceil(testGrid.size / 2f).toInt() + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TITLE -> {
                with(holder as PhotosHeaderViewHolder) {
                    // Modulo keeps the index in range whatever the position.
                    header.text = testTitle[position % testTitle.size]
                }
            }
            // A new PhotosHorizontalMenuViewAdapter is created on every bind, so a recycled row
            // never shows the previous gallery. Position 2 maps to gallery 0.
            HORIZONTAL_LIST -> {
                (holder as HorizontalListViewHolder).rv.adapter =
                    PhotosHorizontalMenuViewAdapter(testGalleries[(position - 2) % testGalleries.size])
            }
            AD -> {
                (holder as PhotosMenuAdViewHolder).run {
                    // The same holder can be recycled between the middle ad and the closing ad, so
                    // both branches write the bottom margin; writing only one would leave a
                    // recycled holder with the other position's margin. With 14 items only
                    // position 13 takes the zero margin.
                    if (position != itemCount - 1) {
                        val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                        layoutParams.bottomMargin =
                            holder.itemView.context.resources.getDimensionPixelOffset(R.dimen.ad_view_bottom_top_margin)
                        // Assigning the params back makes the view pick up the changed margin.
                        holder.itemView.layoutParams = layoutParams
                    } else {
                        val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
                        layoutParams.bottomMargin =
                            0
                        holder.itemView.layoutParams = layoutParams
                    }

                    // Every ad position shows the same drawable.
                    GlideApp.with(image)
                        .load(R.drawable.video_shadow)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image)
                }
            }
            GRID_ROW -> {

                with(holder as GridRowViewHolder) {
                    // Rounds the corners of both grid thumbnails by the same radius.
                    val cornerRadius =
                        holder.itemView.context.resources.getDimensionPixelSize(R.dimen.news_menu_article_rounded_corner_radius)
                    // Subtracts the hero, the first title, the gallery rows, the ad and the second
                    // title; with 3 galleries position 7 gives row 0 and position 12 gives row 5.
                    val gridRowPos = position - 2 - testGalleries.size - 2
                    // Row r shows testGrid[2r] and testGrid[2r + 1]; row 5 asks for indexes 10 and
                    // 11.
                    val itemOne = gridRowPos * 2
                    val itemTwo = gridRowPos * 2 + 1

                    // Only the first grid row gets the first-row top margin; both branches write
                    // the margin so a recycled holder does not keep the other value.
                    when (itemOne) {
                        0 -> {
                            val topMargin = holder.itemView.resources
                                .getDimensionPixelOffset(R.dimen.photos_grid_first_row_top_margin)
                            val layoutParams =
                                holder.itemView.layoutParams as RecyclerView.LayoutParams
                            layoutParams.topMargin = topMargin
                            holder.itemView.layoutParams = layoutParams
                        }
                        else -> {
                            val topMargin = holder.itemView.resources
                                .getDimensionPixelOffset(R.dimen.photos_grid_top_margin)
                            val layoutParams =
                                holder.itemView.layoutParams as RecyclerView.LayoutParams
                            layoutParams.topMargin = topMargin
                            holder.itemView.layoutParams = layoutParams
                        }
                    }

                    Timber.tag("GridList")
                        .d("position: $position || gridRowPos: $gridRowPos || itemOne: $itemOne || itemTwo: $itemTwo")

                    // itemOne is always inside testGrid, because the last row is ceil(n / 2) - 1
                    // and twice that is at most n - 1; with 11 entries row 5 gives 10.
                    GlideApp.with(imageOne)
                        .load(mediaUrl(testGrid[itemOne].thumbnail))
                        .transform(
                            CenterCrop(),
                            RoundedCorners(cornerRadius)
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageOne)
                    // Title and photo count come straight from the model as already formatted
                    // strings.
                    titleOne.text = testGrid[itemOne].title
                    photoCountOne.text = testGrid[itemOne].photoCount

                    // itemTwo runs past the end only on the last row when testGrid has an odd
                    // size; with 11 entries row 5 asks for index 11 and takes the else branch.
                    if (itemTwo < testGrid.size) {
                        // Set on every filled row because a recycled holder may have been hidden
                        // on an earlier bind.
                        groupTwo.visibility = View.VISIBLE
                        GlideApp.with(imageTwo)
                            .load(mediaUrl(testGrid[itemTwo].thumbnail))
                            .transform(
                                CenterCrop(),
                                RoundedCorners(cornerRadius)
                            )
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageTwo)
                        titleTwo.text = testGrid[itemTwo].title
                        photoCountTwo.text = testGrid[itemTwo].photoCount
                    } else {
                        // INVISIBLE rather than GONE keeps the second slot's space in the row
                        // layout, so the lone item keeps its size and place; the old content stays
                        // in the views but is hidden.
                        groupTwo.visibility = View.INVISIBLE
                    }
                }
            }
            // The hero is not bound here; its animations are handled in onViewAttachedToWindow.
            ROTATING_HERO -> {
            }
            else -> {
                // Reached only by holders from the fallback branch of onCreateViewHolder, loaded
                // the same way as the AD case.
                with(holder as PhotosMenuAdViewHolder) {
                    GlideApp.with(image)
                        .load(R.drawable.video_shadow)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image)
                }
            }
        }
    }

    /**
     * Only wraps the RotatingPhotosHeroView; the attach and detach callbacks reach the hero
     * through itemView.
     */
    private class RotatingPhotosHeroViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private class PhotosHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Receives a title from testTitle on each bind.
         */
        val header: TextView = view.findViewById(R.id.menu_article_header_tv)
    }

    private class HorizontalListViewHolder(itemView: PhotosHorizontalMenuView) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Taken from the PhotosHorizontalMenuView so onBindViewHolder can swap its adapter.
         */
        val rv: RecyclerView = itemView.rv
    }

    private class PhotosMenuAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Receives the same drawable at every ad position.
         */
        val image: ImageView = view.findViewById(R.id.menu_ad)
    }

    /**
     * Holds the views for the two grid items shown side by side in one row.
     */
    private class GridRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Item One
        val imageOne: ImageView = view.findViewById(R.id.photos_grid_list_item_one_image)
        /**
         * Filled from testGrid[itemOne] on every bind.
         */
        val titleOne: TextView = view.findViewById(R.id.photos_grid_list_item_one_title)
        val photoCountOne: TextView = view.findViewById(R.id.photos_grid_list_item_one_photo_count)

        // Item Two
        val imageTwo: ImageView = view.findViewById(R.id.photos_grid_list_item_two_image)
        /**
         * Filled from testGrid[itemTwo] only when that index exists.
         */
        val titleTwo: TextView = view.findViewById(R.id.photos_grid_list_item_two_title)
        val photoCountTwo: TextView = view.findViewById(R.id.photos_grid_list_item_two_photo_count)
        /**
         * Toggles the second item's views together, so hiding it needs one visibility change.
         */
        val groupTwo: Group = view.findViewById(R.id.photos_grid_list_item_two_group)
    }

    /**
     * Stops the hero's animators when its holder leaves the window, so they do not keep running
     * off screen; the attach callback below builds and starts them again.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.itemViewType == ROTATING_HERO) {
            // The view type check above makes both casts hold, since onCreateViewHolder builds
            // only this holder around a RotatingPhotosHeroView for ROTATING_HERO.
            holder as RotatingPhotosHeroViewHolder
            val heroView = holder.itemView as RotatingPhotosHeroView
            Timber.tag("RotatingHero").d(
                "CANCELLING the animation in adapter"
            )
            // The safe call skips an animator that was never built.
            heroView.heroImageCrossFadeAnim?.cancel()
            heroView.progressAnimator?.cancel()
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Calls super first, then restarts the hero's animations if a detach has cleared them.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder.itemViewType == ROTATING_HERO) {
            holder as RotatingPhotosHeroViewHolder
            val heroView = holder.itemView as RotatingPhotosHeroView
            // Animations are built and started only when no progress animator exists yet. A detach
            // cancels them, and their cancel listeners set them back to null, so they start again.
            if (heroView.progressAnimator == null) {
                Timber.tag("RotatingHero").d(
                    "Starting the animation in adapter"
                )
                // Both animations are built before the progress animator is started.
                heroView.initProgressbarAnim()
                heroView.initHeroImageCrossfade()
                heroView.progressAnimator?.start()
            }
        }
    }

}
