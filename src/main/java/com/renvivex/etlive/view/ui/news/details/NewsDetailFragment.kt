/*
 * Shows one news article and lets the user play its hero video in a player that slides into view.
 * onCreateView binds the views, builds the two constraint sets and their transitions, registers
 * the fragment with UVP, and asks the activity-scoped NewsViewModel for the article, whose
 * emissions fill the header and the RecyclerView body. The play button slides the video container
 * in, and playback on the "androidPlayer" inline player starts only when that slide ends. Sliding
 * it out destroys the player once the animation ends, and finished content is followed by a
 * different resource. The header's MotionLayout progress is kept in headerProgress across pause,
 * save and restore.
 */
package com.renvivex.etlive.view.ui.news.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.renvivex.etlive.ArticleDetailsQuery
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import com.renvivex.etlive.app.destroy
import com.renvivex.etlive.model.ETLiveSegment
import com.renvivex.etlive.model.TraySegment
import com.renvivex.etlive.model.VideoViewMode
import com.renvivex.etlive.model.getDAIResourceConfiguration
import com.renvivex.etlive.model.getIMAResourceConfiguration
import com.renvivex.etlive.model.getTrackingMetadata
import com.renvivex.etlive.model.tracking.objects.ADBMobile
import com.renvivex.etlive.model.tracking.objects.DeeplinkObject
import com.renvivex.etlive.view.MainActivity
import com.renvivex.etlive.view.MediaController.UvpControllerView
import com.renvivex.etlive.view.UVP
import com.renvivex.etlive.view.ui.news.NewsViewModel
import com.galsavio.android.uvp.player.dao.ResourceConfigurationInterface
import com.galsavio.android.uvp.player.util.UVPUtil
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException
import com.google.android.exoplayer2.ui.SubtitleView
import timber.log.Timber
import java.util.Locale

/**
 * The fragment is its own listener for adapter clicks, UVP playback and time events, and
 * controller events, so those callbacks touch views that are bound in onCreateView.
 */
class NewsDetailFragment : Fragment(),
    NewsDetailAdapter.NewsDetailAdapterListener,
    UVP.UVPContentTimeChangeListener,
    UVP.UVPEventListener, UvpControllerView.ControlsVisibilityListener, UvpControllerView.UvpControlsListener {

    private lateinit var root: ConstraintLayout
    private lateinit var mainMotionLayout: MotionLayout
    private lateinit var category: TextView
    private lateinit var title: TextView
    private lateinit var authorAndDate: TextView
    private lateinit var heroImage: ImageView
    /**
     * The MotionLayout progress kept outside the view: copied from the layout in onPause, saved in
     * the bundle, and reapplied on create and restore; it starts at 0f on a fresh open.
     */
    private var headerProgress: Float = 0f
    private lateinit var xButton: ImageView

    private lateinit var heroVideoContainer: ConstraintLayout
    private lateinit var heroVideoSurfaceView: SurfaceView
    private lateinit var heroVideoAdContainer: FrameLayout
    private lateinit var heroVideoProgressbar: ProgressBar
    private lateinit var heroVideoController: UvpControllerView
    private lateinit var heroVideoSubtitles: SubtitleView
    private lateinit var uvpCloseBtn: ImageView

    private lateinit var playButton: ImageView

    /**
     * Both transitions and both constraint sets are built once in initStickyPlayerView; their end
     * listeners start or tear down playback.
     */
    private lateinit var showStickyTransition: Transition
    private lateinit var hideStickyTransition: Transition
    private lateinit var stickyVisibleConstraint: ConstraintSet
    private lateinit var stickyHiddenConstraint: ConstraintSet

    private lateinit var bodyRv: RecyclerView

    private val viewModel: NewsViewModel by activityViewModels()
    private val args: NewsDetailFragmentArgs by navArgs()

    /**
     * Null until the first non-null articleDetail emission; the player code falls back to "NONE"
     * for the title and "-1" for the id while it is null.
     */
    private var article: ArticleDetailsQuery.ArticleItem? = null

    /**
     * Set only when the article has a hero video URL; the show transition falls back to empty
     * strings or "unknown" while it is null.
     */
    private var stickyVideoData: StickyVideoData? = null

    /**
     * Created with the fragment rather than the view, so it survives view recreation; its listener
     * is attached in onCreateView.
     */
    private val bodyAdapter = NewsDetailAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_news_detail, container, false) as ConstraintLayout

        mainMotionLayout = root.findViewById(R.id.news_detail_motionlayout)

        category = mainMotionLayout.findViewById(R.id.news_detail_category_tv)
        title = mainMotionLayout.findViewById(R.id.news_detail_title_tv)
        authorAndDate = mainMotionLayout.findViewById(R.id.news_detail_author_tv)

        heroImage = mainMotionLayout.findViewById(R.id.news_detail_hero)
        xButton = mainMotionLayout.findViewById(R.id.news_detail_x_btn)
        // Defers to the activity's back handling; leaving the screen reaches onPause, which
        // destroys the player.
        xButton.setOnClickListener {
            activity?.onBackPressed()
        }

        heroVideoContainer = root.findViewById(R.id.news_detail_uvp_container)
        heroVideoSurfaceView = heroVideoContainer.findViewById(R.id.news_detail_uvp_surfaceview)
        heroVideoAdContainer = heroVideoContainer.findViewById(R.id.news_detail_uvp_ad_container)
        heroVideoProgressbar = heroVideoContainer.findViewById(R.id.news_detail_uvp_progressbar)
        heroVideoController = heroVideoContainer.findViewById(R.id.news_detail_uvp_controllerview)
        heroVideoSubtitles = heroVideoContainer.findViewById(R.id.news_detail_uvp_subtitles)
        // Visibility changes drive the close button (onControlsShown/onControlsHidden), and button
        // clicks reach the UvpControlsListener methods below.
        heroVideoController.controlsVisibilityListener = this
        heroVideoController.listener = this
        uvpCloseBtn = heroVideoContainer.findViewById(R.id.news_detail_uvp_close_btn)

        // Must run after the lookups above, because it clones root and reads heroVideoContainer's
        // id.
        initStickyPlayerView()

        // Registered after all player views are bound, since UVP callbacks update the progress
        // bar, controller and ad container.
        UVP.setUVPEventListener(this)
        UVP.setUVPContentTimeChangeListener(this)

        // Taps on the video toggle the controls only outside an ad; onAdStart also hides them when
        // an ad begins.
        heroVideoSurfaceView.setOnClickListener {
            if (!UVP.uvpApi.isInAd("androidPlayer"))
                heroVideoController.toggleMediaControls()
        }

        // On recreation the saved progress goes to both the field and the layout;
        // onViewStateRestored applies it once more after view state is restored.
        if (savedInstanceState != null) {
            val progress = savedInstanceState.getFloat("scrollProgress")
            Timber.tag("fragSaved")
                .d("Saved instance found, scrollProgress $progress")
            headerProgress = progress
            mainMotionLayout.progress = progress
        }


        bodyRv = mainMotionLayout.findViewById<RecyclerView>(R.id.news_detail_rv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = bodyAdapter
            // Keeps up to 40 off-screen item views bound; a pool limit of 0 means ARTICLE, GALLERY
            // and VIDEO holders are never reused from the pool and are created fresh.
            setItemViewCacheSize(40)
            // per view type limits of the recycled view pool
            recycledViewPool.setMaxRecycledViews(NewsDetailAdapter.HTML, 30)
            recycledViewPool.setMaxRecycledViews(NewsDetailAdapter.IMAGE, 5)
            recycledViewPool.setMaxRecycledViews(NewsDetailAdapter.ARTICLE, 0)
            recycledViewPool.setMaxRecycledViews(NewsDetailAdapter.GALLERY, 0)
            recycledViewPool.setMaxRecycledViews(NewsDetailAdapter.TEXT, 5)
            recycledViewPool.setMaxRecycledViews(NewsDetailAdapter.VIDEO, 0)
        }

        bodyAdapter.detailAdapterListener = this

        // the article id comes from the intent data when opened via deep link, otherwise from the nav args
        val articleId = activity?.intent?.data?.getQueryParameter("articleid") ?: args.articleId

        // Requests the fetch and then observes the result; the header and body are filled only
        // when a non-null article arrives.
        observeArticleFetch(articleId)

        //remove articleId from the intent data
        if (activity?.intent?.data?.getQueryParameter("articleid") != null) {
            // Nulling the data removes the whole Uri, so later reads of the intent data return
            // null and this fragment falls back to args.articleId.
            activity?.intent?.data = null
        }
        //reset the article deeplink object
        DeeplinkObject.resetArticleDeeplink()

        return root
    }

    /**
     * The hidden set is root as inflated; the visible set differs only in where heroVideoContainer
     * is anchored, and the transitions animate between the two.
     */
    private fun initStickyPlayerView() {
        stickyHiddenConstraint = ConstraintSet().apply {
            clone(root)
        }
        stickyVisibleConstraint = ConstraintSet().apply {
            clone(root)
            // Dropping the bottom constraint and pinning the top to the parent top moves the
            // container onto the screen; the play button treats a top below 0 as the hidden
            // position.
            clear(heroVideoContainer.id, ConstraintSet.BOTTOM)
            connect(heroVideoContainer.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }

        hideStickyTransition = ChangeBounds().apply {
            addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    Timber.tag("UVPDestroy").d("hide sticky finished")
                    // Playback is torn down only after the slide-out finishes, so the video stays
                    // on screen while it animates away.
                    UVP.uvpApi.destroy()
                }

                override fun onTransitionResume(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionCancel(transition: Transition) {}
                override fun onTransitionStart(transition: Transition) {}

            })
        }

        showStickyTransition = ChangeBounds().apply {
            addListener(object : Transition.TransitionListener {
                // Playback is set up here rather than in the click handler, so the video starts
                // only once the container has reached its on-screen position.
                override fun onTransitionEnd(transition: Transition) {
                    Timber.tag("transitionTest").d("show sticky finished")

                    // The controller is told an article video has started, so it shows the pause
                    // state for this user-started video.
                    heroVideoController.updateAll(isArticleVOD = true)

                    // storyId fills both storyId and referenceId; without sticky data every field
                    // falls back to "" or "unknown".
                    val segment = ETLiveSegment(
                        storyHead = stickyVideoData?.storyHead ?: "",
                        storyId = stickyVideoData?.storyId ?: "unknown",
                        referenceId = stickyVideoData?.storyId ?: "unknown",
                        assetURL = stickyVideoData?.url ?: "",
                        duration = stickyVideoData?.duration ?: "",
                        videoViewMode = VideoViewMode.VOD
                    )

                    // The category label's current text is paired with the segment; the resource
                    // configuration and tracking below both read this shared segment.
                    UVP.currentlyPlayingSegment = TraySegment(category.text.toString(), segment)

                    // Captions are drawn into heroVideoSubtitles, which is found by its view id.
                    UVP.uvpApi.setClosedCaptionView("androidPlayer", heroVideoSubtitles.id, true, true)

                    val uvpApi = UVP.uvpApi
                    val articleTitle = article?.fragments?.articleHeader?.title ?: "NONE"
                    val articleId = article?.id ?: "-1"
                    // The player is rebuilt on the surface and resubscribed to UVP events; a
                    // UVPAPIException is only printed, and the configuration calls below still
                    // run.
                    try {
                        uvpApi.destroy("androidPlayer")
                        uvpApi.createInlinePlayer("androidPlayer", heroVideoSurfaceView)
                        uvpApi.subscribeToEvents(UVP)
                    } catch (e: UVPAPIException) {
                        e.printStackTrace()
                    }
                    uvpApi.setVideoScalingModeCropping("androidPlayer", false)
                    uvpApi.setAdContainer("androidPlayer", heroVideoAdContainer)
                    // Clearing the playlist and custom ad parameters keeps resources from a
                    // previous video from carrying over.
                    uvpApi.clearResourcesFromPlaylist("androidPlayer")
                    uvpApi.clearCustomAdParameters("androidPlayer")
                    // A single resource is queued; the preroll flag is asked of the view model at
                    // play time, and this fragment raises its per-article count on each loaded
                    // article and resets it in onAdDone.
                    uvpApi.addResourcesToPlaylist(
                        "androidPlayer",
                        *arrayOf<ResourceConfigurationInterface>(
                            getIMAResourceConfiguration(
                                requireContext(),
                                "Article",
                                segment,
                                viewModel.isPrerollRequired(),
                                false,
                                UVP.currentlyPlayingSegment,
                                false
                            )
                        )
                    )
                    uvpApi.playResources("androidPlayer")
                    // Uses the same "NONE" and "-1" fallbacks as the tracking call in the article
                    // observer.
                    UVP.setArticleVideoPlaying(articleTitle, articleId)

                    // Tracking runs after playResources and reads isSegmentAutoPlayed, which the
                    // play button set to false for this user-started play.
                    UVP.uvpApi.updateTrackerParameters(
                        "androidPlayer",
                        getTrackingMetadata(
                            requireActivity(),
                            UVP.isSegmentAutoPlayed,
                            UVP.currentlyPlayingSegment,
                            "article",
                            null
                        )
                    )
                }

                override fun onTransitionResume(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionCancel(transition: Transition) {}
                override fun onTransitionStart(transition: Transition) {}

            })
        }

        playButton = mainMotionLayout.findViewById(R.id.news_detail_play_btn)
        playButton.setOnClickListener {
            // The container's current top decides the direction, so a click always moves the
            // player to the other state.
            if (heroVideoContainer.top < 0) {
                //if top is less than zero, the video is collapsed and needs to be expanded and played
                UVP.isSegmentAutoPlayed = false

                // Any running playback is stopped and an empty inline player is bound to the
                // surface before the slide-in; the show transition's end rebuilds it again with
                // the article's resource.
                UVP.uvpApi.destroy()
                UVP.uvpApi.destroy("androidPlayer")
                UVP.uvpApi.createInlinePlayer("androidPlayer", heroVideoSurfaceView)
                UVP.uvpApi.clearResourcesFromPlaylist("androidPlayer")
                showStickyPlayer()
            } else {
                // The player is already on screen, so this slides it out; the player is destroyed
                // when that transition ends.
                hideStickyPlayer()
                UVP.isSegmentAutoPlayed = true
            }
        }

        uvpCloseBtn.setOnClickListener {
            // Same path as the play button's hide branch; the button can be tapped only while the
            // controls are shown.
            hideStickyPlayer()
            UVP.isSegmentAutoPlayed = true
        }
    }

    private fun hideStickyPlayer(){
        // beginDelayedTransition records the current bounds first, so the constraint change
        // applied next is animated instead of jumping.
        TransitionManager.beginDelayedTransition(root, hideStickyTransition)
        stickyHiddenConstraint.applyTo(root)
    }

    private fun showStickyPlayer(){
        TransitionManager.beginDelayedTransition(root, showStickyTransition)
        stickyVisibleConstraint.applyTo(root)

    }

    /**
     * Runs after the framework has restored view state, so the header ends at headerProgress,
     * whether that came from the bundle or from onPause.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Timber.tag("fragSaved").d("onViewStateRestored -> $headerProgress")
        mainMotionLayout.progress = headerProgress
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putFloat("scrollProgress", headerProgress)
    }

    override fun onPause() {
        Timber.tag("fragSaved").d("onPause called: ${mainMotionLayout.progress}")
        // The progress is taken before the player is touched, so a later onSaveInstanceState saves
        // the position the user left.
        headerProgress = mainMotionLayout.progress

        Timber.tag("UVPDestroy").d("NewsDetailFragment called onPause and uvp destroy")
        // Playback is destroyed at once rather than waiting for the hide transition's end
        // listener, which calls destroy again.
        UVP.uvpApi.destroy()

        hideStickyPlayer()

        super.onPause()
    }

    private fun observeArticleFetch(id: String) {
        fetchArticle(id)
        viewModel.articleDetail.observe(viewLifecycleOwner, { value ->
            if (value != null) {
                article = value
                // Raised once per non-null emission; onAdDone resets this count.
                viewModel.addArticleToViewedSinceLastPrerollCount()
                updateHeader()
                // Null entries are dropped before the body reaches the adapter; a null body is
                // passed as null.
                bodyAdapter.articleBody = value.fragments.articleBody.body?.filterNotNull()

                if (value.media_hero_video?.url != null) {
                    stickyVideoData = StickyVideoData(
                        url = value.media_hero_video.url,
                        storyId = value.media_hero_video.media_id ?: "",
                        storyHead = value.media_hero_video.title ?: "",
                        duration = value.media_hero_video.duration ?: ""
                    )

                    // The button is only ever made visible here, so articles without a hero video
                    // URL never show it.
                    playButton.visibility = View.VISIBLE
                }

                // get article names for analytics tagging
                val articleCategory = value.fragments.articleHeader.category ?: ""
                // The header title, or "NONE", is passed for both title arguments, and the id
                // falls back to "-1".
                ADBMobile.trackNewsArticleDetail(
                    articleCategory,
                    ADBMobile.PageType.ARTICLE,
                    ADBMobile.ScreenName.NEWS,
                    ADBMobile.ScreenName.NEWS,
                    value.fragments.articleHeader.title ?: "NONE",
                    value.fragments.articleHeader.title ?: "NONE",
                    value.id ?: "-1"
                )
            }
        })
    }

    private fun fetchArticle(articleId: String) {
        viewModel.fetchArticleDetail(articleId)
    }

    /**
     * Example: author "Staff" with published date D gives "BY STAFF, " followed by D, all
     * uppercased; with a null or empty author only the uppercased date remains.
     */
    private fun updateHeader() {
        if (article != null) {
            category.text = article!!.fragments.articleHeader.category
            title.text = article!!.fragments.articleHeader.title

            // only prefix "BY" and the author followed by a comma when the author is not empty
            var byLine = ""
            if (article!!.fragments.articleHeader.author != null && article!!.fragments.articleHeader.author!!.isNotEmpty())
                byLine = "BY " + article!!.fragments.articleHeader.author + ", "

            byLine += article!!.fragments.articleHeader.published_date
            // A fixed Locale.US keeps the uppercasing the same whatever the device's language.
            authorAndDate.text = byLine.uppercase(Locale.US)

            // Bound to this fragment, so the load follows the fragment's lifecycle; center crop
            // fills the hero ImageView.
            GlideApp.with(this)
                .load(article!!.fragments.articleHeader.media_hero_image?.url)
                .centerCrop()
                .into(heroImage)
        }
    }

    /**
     * Opens the tapped article in a new instance of this screen through the self action, after
     * clearing the view model's selected article.
     */
    override fun onArticleShortcodeClick(id: String) {
        Timber.tag("shortcode").d("Shortcode Clicked and captured in NewsDetailFragment")
        viewModel.resetCurrentSelectedArticle()
        val action = NewsDetailFragmentDirections.actionNewsDetailFragmentSelf(id)
        val navController = findNavController()
        // Navigation happens only while this detail screen is the current destination, so a second
        // tap after the destination has changed does not navigate again.
        if (navController.currentDestination?.id == R.id.newsDetailFragment) {
            Timber.tag("shortcode").d("Shortcode Clicked and navigating")
            navController.navigate(action)
        }
    }

    /**
     * Holds the hero video fields from the fetched article for the show transition; the three
     * optional fields default to "".
     */
    private data class StickyVideoData(
        val url: String,
        val storyId: String,
        val storyHead: String,
        val duration: String,
    )

    /* UvpControlsListener */
    override fun onFullscreenClick() {
    }
    override fun onPlayPauseClick(isPaused: Boolean) {
    }
    /**
     * The chosen caption state goes straight to UVP; onEventClosedCaptionCheck later updates the
     * button from the activity's flag.
     */
    override fun onClosedCaptionClick(isEnabled: Boolean) {
        if (isEnabled) {
            UVP.enableClosedCaptions()
        } else {
            UVP.disableClosedCaptions()
        }
    }
    override fun onShareClick() {
    }
    override fun uvpControlsTimeout() {
    }
    /* End */

    /* UVPEventListener callbacks */
    override fun onVideoDone() {

        // Anything that follows is marked as auto-played, and no article segment is current any
        // more.
        UVP.isSegmentAutoPlayed = true

        UVP.currentlyPlayingSegment = null

        // controller is still visible need to inform it about the state change (the next resource plays)
        heroVideoController.updateAll(isArticleVOD = true)

        // Rebuilds the player as in the show transition, but queues getDAIResourceConfiguration
        // instead of the article's segment, so the same inline player goes on to that resource.
        val uvpApi = UVP.uvpApi
        val articleTitle = article?.fragments?.articleHeader?.title ?: "NONE"
        val articleId = article?.id ?: "-1"
        try {
            uvpApi.destroy("androidPlayer")
            uvpApi.createInlinePlayer("androidPlayer", heroVideoSurfaceView)
            uvpApi.subscribeToEvents(UVP)
        } catch (e: UVPAPIException) {
            e.printStackTrace()
        }
        uvpApi.setVideoScalingModeCropping("androidPlayer", false)
        uvpApi.setAdContainer("androidPlayer", heroVideoAdContainer)
        uvpApi.clearResourcesFromPlaylist("androidPlayer")
        uvpApi.clearCustomAdParameters("androidPlayer")
        uvpApi.addResourcesToPlaylist(
            "androidPlayer",
            *arrayOf<ResourceConfigurationInterface>(getDAIResourceConfiguration(requireContext()))
        )
        uvpApi.playResources("androidPlayer")
        UVP.setArticleVideoPlaying(articleTitle, articleId)
    }

    override fun onAdDone() {
        // Resets the count that each loaded article raises, which sits next to the preroll
        // decision made at play time.
        viewModel.resetArticleViewedSinceLastPrerollCount()
    }

    override fun onAdStart() {
        // Hidden controls also hide the close button through onControlsHidden.
        heroVideoController.hideMediaControls()
    }

    override fun onEventClosedCaptionCheck() {
        // Reads the caption state from MainActivity; this cast fails if the fragment is hosted by
        // a different activity.
        heroVideoController.updateCCButton((requireActivity() as MainActivity).isCaptioningEnabled)
    }

    override fun onContentLoadingStarted() {
        heroVideoProgressbar.visibility = View.VISIBLE
    }

    override fun onContentLoadingFinished() {
        heroVideoProgressbar.visibility = View.GONE
    }

    override fun onSetAdClickthroughEnabled() {
        // On touch-enabled devices the ad container is shown; otherwise it is hidden only when the
        // player has video data, and left unchanged when it has none.
        if (UVPUtil.isTouchEnabled(requireContext())) {
            heroVideoAdContainer.visibility = View.VISIBLE
        } else if (UVPAPI.getInstance().getVideoData("androidPlayer") != null) {
            heroVideoAdContainer.visibility = View.GONE
        }
    }
    /* End */



    /* UVPContentTimeChangeListener callbacks */
    override fun onContentProgressChange(timeMs: Long) {
        // Playback time from UVP is forwarded unchanged, in milliseconds, to the controller's
        // progress display.
        heroVideoController.updateContentProgress(timeMs)
    }

    override fun onContentDurationChange(timeMs: Long) {
        heroVideoController.updateContentDuration(timeMs)
    }
    /* End */

    override fun onEmbeddedVideoPlay() {

        // A video starting in the body slides the hero player out, and its end listener destroys
        // the hero playback.
        hideStickyPlayer()
    }
    /* Delegate methods for controlsVisibilityListener */
    override fun onControlsShown() {
        // The close button is shown only together with the controls.
        uvpCloseBtn.visibility = View.VISIBLE
    }

    override fun onControlsHidden() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the container does
        // not re-lay out as the controls toggle.
        uvpCloseBtn.visibility = View.INVISIBLE
    }
    /* End delegate methods for controlsVisibilityListener */

}
