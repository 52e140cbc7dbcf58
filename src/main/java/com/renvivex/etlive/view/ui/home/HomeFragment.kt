package com.renvivex.etlive.view.ui.home

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.adobe.marketing.mobile.AdobeCallbackWithError
import com.adobe.marketing.mobile.AdobeError
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.MobileCore
import com.renvivex.etlive.R
import com.renvivex.etlive.app.destroy
import com.renvivex.etlive.app.pause
import com.renvivex.etlive.app.resume
import com.renvivex.etlive.model.ETLiveSegment
import com.renvivex.etlive.model.TraySegment
import com.renvivex.etlive.model.VideoViewMode
import com.renvivex.etlive.model.getDAIResourceConfiguration
import com.renvivex.etlive.model.getIMAResourceConfiguration
import com.renvivex.etlive.model.getTrackingMetadata
import com.renvivex.etlive.model.network.home.ConnectivityReceiver
import com.renvivex.etlive.model.tracking.objects.ADBMobile
import com.renvivex.etlive.model.tracking.objects.DeeplinkObject
import com.renvivex.etlive.view.AdaptiveConstraintLayout
import com.renvivex.etlive.view.AdaptiveUVPFrameLayout
import com.renvivex.etlive.view.CategoryAdapter
import com.renvivex.etlive.view.FullscreenMenuView
import com.renvivex.etlive.view.MainActivity
import com.renvivex.etlive.view.MediaController.UvpControllerView
import com.renvivex.etlive.view.ParentAdapter
import com.renvivex.etlive.view.ScrollOptionLinearLayoutManager
import com.renvivex.etlive.view.UVP
import com.galsavio.android.uvp.player.dao.ResourceConfigurationInterface
import com.galsavio.android.uvp.player.util.UVPUtil
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import timber.log.Timber

class HomeFragment : Fragment(), CategoryAdapter.OnSegmentClick,
        UVP.UVPContentTimeChangeListener, UVP.UVPEventListener, AdaptiveConstraintLayout.AdaptiveConstraintOrientationListener {


    private lateinit var homeViewModel: HomeViewModel
    private lateinit var adaptiveUVPContainer: AdaptiveUVPFrameLayout
    private lateinit var parentRecyclerView: RecyclerView

    private var parentRvAdapter: ParentAdapter? = null

    private var uvpApi: UVPAPI = UVPAPI.getInstance()

    private val displayMetrics = DisplayMetrics()
    private var screenHeight = 0
    private var screenWidth = 0
    private var maxUvpHeight = 0
    private var minUvpHeight = 0

    private val adobeCallback = object : AdobeCallbackWithError<String?> {
        override fun call(experienceCloudId: String?) {
            initVideoTracking(experienceCloudId)
        }

        override fun fail(adobeError: AdobeError?) {
            Timber.e("Fail with errorCode=${adobeError?.errorCode} errorName=${adobeError?.errorName}")
            initVideoTracking(null)
        }
    }

    private var isVideoShare: Boolean = false


/* ----------------------------------------------------------------------
    SETUP METHODS
    ---------------------------------------------------------------------- */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_home, container, false)

        // A deep link slug is copied into DeeplinkObject, and then the intent data is cleared, so
        // recreating the view does not handle the same link twice.
        val deepLinkSlug = activity?.intent?.data?.getQueryParameter("deeplink_slug")
        if (deepLinkSlug != null) {
            DeeplinkObject.setUrbanAirshipVideoDeeplink(activity?.intent?.data?.getQueryParameter("deeplink_slug") ?: "")
            activity?.intent?.data = null
        }

        // Setup UVP and controls
        UVP.setUVPEventListener(this)
        UVP.setUVPContentTimeChangeListener(this)
        // A new Home view plays no segment yet: the one left set by the player a tab switch or an
        // article destroyed would keep the launch video from starting live
        UVP.currentlyPlayingSegment = null

        // Get DisplayMetrics
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels

        // Set max height and min height values of UVP
        maxUvpHeight = screenWidth
        // Heights derive from screen width: a 1080 px wide screen gives a max height of 1080 and a
        // min of 1080 * 9 / 16 = 607 (integer division truncates 607.5). The min is a 16:9 frame
        // at full width.
        minUvpHeight = maxUvpHeight * 9 / 16

        // These calls depend on maxUvpHeight and minUvpHeight, so they must run after the heights
        // are computed above.
        initAdaptiveUVPContainerSize(root)
        initParentRecyclerView(root)

        root.findViewById<AdaptiveConstraintLayout>(R.id.fragment_home_constraint).orientationListener = this

        // The adapter is attached before the observers are registered, because the dvr and vod
        // observers cast parentRecyclerView.adapter to ParentAdapter and force-unwrap it.
        initRecyclerViews()
        // This starts the Adobe id request, whose callback leads to initVideoTracking. That later
        // reads homeViewModel inside a delayed block, so it runs after initModelObservers has
        // assigned it.
        initUVPForFragment(root)
        // This assigns homeViewModel. It must run before initFullscreenMenu below, which reads
        // that lateinit property.
        initModelObservers()

        root.findViewById<FullscreenMenuView>(R.id.fullscreen_menu).initFullscreenMenu(homeViewModel, this)

        root.findViewById<ImageView>(R.id.uvp_header_settings_cog).setOnClickListener {
            findNavController().navigate(R.id.settingsActivity)
        }

        return root
    }

    //START Setup Methods

    /**
     * Initialize UVP SDK Video Tracking with the Adobe id
     *
     * @param adobeExperienceCloudId Adobe Id for video tracking
     */
    private fun initVideoTracking(adobeExperienceCloudId: String?) {
        // Both the success and the failure path of the Adobe callback end here. On failure the id
        // is null.
        UVP.initAVIATracking(adobeExperienceCloudId, displayMetrics)
        // Initialize the trackers after a delay
        val mainHandler = Handler(Looper.getMainLooper())
        // After a 1250 ms delay the trackers are initialized and settings are fetched. Settings
        // readiness then triggers setViewListeners and the launch event, so the whole startup
        // chain waits on this delay. A fragment detached when the delay ends does none of it.
        mainHandler.postDelayed({
            if (!isAdded) return@postDelayed
            val trackingMetadata =
                    getTrackingMetadata(requireActivity(), true, null, null, homeViewModel.contentBrandDVRLive)
            uvpApi.initializeTrackers("androidPlayer", requireActivity(), trackingMetadata)
            homeViewModel.fetchSettings()
        }, 1250)
    }

    /**
     * Init UVP SDK with surfaceView
     *
     * @param root View root
     */
    private fun initUVPForFragment(root: View) {
        // Init UVP player
        try {
            val surfaceView = root.findViewById<SurfaceView>(R.id.uvp_container)
            uvpApi.createInlinePlayer("androidPlayer", surfaceView)
        } catch (e: UVPAPIException) {
            e.printStackTrace()
        }
        // These setup calls run even if creating the player threw above, because only the creation
        // is inside the try.
        uvpApi.setVideoScalingModeCropping("androidPlayer", false)
        uvpApi.setAdContainer("androidPlayer", root.findViewById(R.id.ad_container))
        uvpApi.setClosedCaptionView("androidPlayer", R.id.subtitles, true, true)

        // Adobe analytics
        Identity.getExperienceCloudId(adobeCallback)

        // Request focus for the player view
        val surfaceView = root.findViewById<SurfaceView>(R.id.uvp_container)
        surfaceView.requestFocus()
    }

    /**
     * Initialize variables for adapting UVP initial size
     *
     * @param root Inflated view through OnCreateView
     */
    private fun initAdaptiveUVPContainerSize(root: View?) {
        adaptiveUVPContainer = root!!.findViewById(R.id.uvp_framelay)
        val uvpLayoutParams = adaptiveUVPContainer.layoutParams
        uvpLayoutParams.height = maxUvpHeight
        adaptiveUVPContainer.layoutParams = uvpLayoutParams
        adaptiveUVPContainer.screenWidth = screenWidth
        adaptiveUVPContainer.screenHeight = screenHeight
        adaptiveUVPContainer.maxUvpHeight = maxUvpHeight
        adaptiveUVPContainer.minUvpHeight = minUvpHeight
    }

    /**
     * Initialize Parent RecyclerView and set bottom padding to include the size of the bottom navigation nav bar
     * RecyclerView item at 0th position is the DVR tray
     *
     * @param root Inflated view through onCreateView
     */
    private fun initParentRecyclerView(root: View?) {
        parentRecyclerView = root!!.findViewById(R.id.rv_parent_list)

        // The top padding equals the max player height, so the first list item starts just below
        // the fully expanded player. The bottom padding keeps the last item clear of the bottom
        // navigation bar.
        parentRecyclerView.setPadding(0, maxUvpHeight, 0, resources.getDimensionPixelOffset(R.dimen.bottom_navigation_height))

        parentRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // While the share sheet flow is active, scroll events do not resize the player.
                // The flag is set in onShareClick and cleared shortly after the next onResume.
                if (!isVideoShare) {
                    // Resize the player as the list scrolls
                    super.onScrolled(recyclerView, dx, dy)
                    // The container shrinks or grows by the scroll delta, within the min and max
                    // heights it was given in initAdaptiveUVPContainerSize.
                    adaptiveUVPContainer.resizeViews(dy)
                }
            }
        })
    }

    /**
     * Initiate RecyclerViews in HomeFragment
     */
    private fun initRecyclerViews() {
        parentRvAdapter = ParentAdapter(this)
        val linearLayoutManager = ScrollOptionLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        parentRecyclerView.layoutManager = linearLayoutManager
        parentRecyclerView.adapter = parentRvAdapter
    }

    /**
     * Set listeners for views within HomeFragment
     */
    private fun setViewListeners() {
        // This flag is captured by the click listener below. The fullscreen menu listener sets it
        // to false while the menu list is visible, so taps then toggle only the menu and not the
        // media controls.
        var allowHideControls = true
        // Listeners are only set once settings are ready, and that can happen after a rotation.
        // The landscape constraints are applied here as well, so the layout matches the current
        // orientation.
        if (requireView().findViewById<AdaptiveConstraintLayout>(R.id.fragment_home_constraint).isLandscape) {
            requireView().findViewById<AdaptiveConstraintLayout>(R.id.fragment_home_constraint).initConstraintsLandscape()
        }
        requireView().findViewById<View>(R.id.uvp_container).setOnClickListener {
            // Taps on the video are ignored during an ad, so the controls cannot cover the ad.
            if (!uvpApi.isInAd("androidPlayer")) {
                if (requireView().findViewById<AdaptiveConstraintLayout>(R.id.fragment_home_constraint).isLandscape) {
                    Timber.tag("toggleMenu").d("allowHideControls: %s", allowHideControls.toString())
                    if (allowHideControls) requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).toggleMediaControls()
                    requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).toggleMenuVisibility()
                } else {
                    requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).toggleMediaControls()
                }
            }
        }
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).listener = object : UvpControllerView.UvpControlsListener {
            override fun onPlayPauseClick(isPaused: Boolean) {
                // Pause or resume the ad timer
                if (isPaused) {
                    homeViewModel.pauseAdTimer(System.currentTimeMillis())
                } else {
                    //  Resume
                    homeViewModel.resumeAdTimer(System.currentTimeMillis())
                }
            }

            override fun onClosedCaptionClick(isEnabled: Boolean) {
                if (isEnabled) {
                    UVP.enableClosedCaptions()
                } else {
                    UVP.disableClosedCaptions()
                }
            }

            override fun onFullscreenClick() {
                val navActivity = requireActivity() as MainActivity
                navActivity.fullscreenButtonClicked(adaptiveUVPContainer.isLandscape())
            }

            override fun onShareClick() {
                // Launch Share Sheet
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // FLAG_ACTIVITY_NEW_DOCUMENT opens the chooser as its own document task, separate
                // from this activity's task.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

                // Check if player is viewing content
                val playingSegment: TraySegment? = UVP.currentlyPlayingSegment
                // When nothing is playing, for example during the livestream, no share sheet is
                // launched and isVideoShare stays false, so scrolling still resizes the player.
                if (playingSegment != null) {
                    isVideoShare = true
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, playingSegment.segment.storyHead)
                    val shareTitle = "Share This Video"
                    // The share link is built by joining the base URL, the story path and the
                    // slug, with no separator added between them.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.celebrity-clips.example" + playingSegment.segment.storyPath + playingSegment.segment.storySlug)
                    context?.startActivity(Intent.createChooser(shareIntent, shareTitle))
                }
            }

            override fun uvpControlsTimeout() {
                if (requireView().findViewById<AdaptiveConstraintLayout>(R.id.fragment_home_constraint) != null) { // Guard against the layout being gone when the timer fires
                    if (requireView().findViewById<AdaptiveConstraintLayout>(R.id.fragment_home_constraint).isLandscape) {
                        requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).hideAll()
                    }
                }
            }
        }
        requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).fullscreenMenuListener = object : FullscreenMenuView.FullscreenListener {
            override fun fullscreenPlayLivestreamClick() {
                if (!UVP.isLivestreaming) playLivestream(false)
            }

            override fun fullscreenRvHidden() {
                requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).startVisibilityTimer()
                allowHideControls = true
            }

            override fun fullscreenRvVisible() {
                requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).cancelVisibilityTimer()
                allowHideControls = false
            }
        }
    }

    private fun triggerADBMobileLaunchEvent() {
        if (ADBMobile.isInitialized()) {
            // getAdvertisingIdInfo blocks and must not be called on the main thread, so this work
            // runs on a plain background thread.
            val thread = Thread {
                // This captures the application context on the worker thread. requireContext
                // throws if the fragment is already detached when the thread starts.
                val context = requireContext().applicationContext
                var idInfo: AdvertisingIdClient.Info? = null
                var advertisingId: String? = null
                var isLimitAdTrackingEnabled = false
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    if (idInfo != null) {
                        advertisingId = idInfo.id
                        isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled
                        UVP.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled
                    }
                } catch (e: Exception) {
                    Timber.e(e.localizedMessage)
                }
                // If the lookup fails, advertisingId stays null, and null is passed on to
                // MobileCore.
                MobileCore.setAdvertisingIdentifier(advertisingId)
                Timber.tag("isLimitTrackingEnabled").d(isLimitAdTrackingEnabled.toString())
                Timber.tag("idInfo").d(idInfo.toString())
                Timber.tag("adid").d(advertisingId.toString())
                MobileCore.lifecycleStart(ADBMobile.getADBLifecycleContext())
                ADBMobile.trackState(ADBMobile.SiteSection.HOME, ADBMobile.PageType.FRONT_DOOR, ADBMobile.ScreenName.HOME, ADBMobile.ScreenName.HOME)
                // When limit ad tracking is on, FMS is fetched without the advertising id.
                if (isLimitAdTrackingEnabled) {
                    homeViewModel.fetchFMS(true, null)
                } else {
                    homeViewModel.fetchFMS(false, advertisingId)
                }
            }
            thread.start()
        }
    }

    /**
     * Initialize ViewModels and set Observers
     */
    private fun initModelObservers() {
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        homeViewModel.isSettingsInitialized.observe(viewLifecycleOwner, { isReady: Boolean ->
            if (isReady) {
                Timber.tag("SettingsResponse").d("Settings Ready to be used")
                // Settings readiness can be observed more than once, for example after view
                // recreation. Each time, the view listeners are reset and another launch event is
                // sent.
                setViewListeners()
                triggerADBMobileLaunchEvent()
            }
        })

        homeViewModel.isFMSInitialized.observe(viewLifecycleOwner, { isReady: Boolean ->
            if (isReady) startLaunchVideo()
        })
        homeViewModel.dvr.observe(viewLifecycleOwner, { dvrTray ->
            if (dvrTray != null && !dvrTray.items.isEmpty()) {
                (parentRecyclerView.adapter as ParentAdapter?)!!.dvrTray = dvrTray
                // The DVR tray sits at adapter position 0. Its view holder is null when it is not
                // laid out or is scrolled off screen, so then only the adapter data is updated.
                val viewHolder = parentRecyclerView.findViewHolderForAdapterPosition(0)
                if (viewHolder != null) {
                    val dvrRecyclerView = viewHolder.itemView.findViewById<RecyclerView>(R.id.rv_dvr)
                    val dvrCategoryAdapter = dvrRecyclerView.adapter as CategoryAdapter?
                    dvrCategoryAdapter?.segmentList = ArrayList(dvrTray.items)
                    dvrCategoryAdapter?.notifyDataSetChanged()
                    // While livestreaming, the first DVR item's headline becomes the now-playing
                    // text.
                    if (UVP.isLivestreaming) setPlayingNowText(dvrTray.items[0].storyHead)
                } else {
                    Timber.tag("DVRUpdate").d("viewHolder IS NULL NULL NULL")
                }
            }
        })

        homeViewModel.storyHead.observe(viewLifecycleOwner, { storyHead ->
            if (UVP.isLivestreaming) setPlayingNowText(storyHead)
        })

        homeViewModel.vod.observe(viewLifecycleOwner, { trays ->
            if (trays != null) {
                (parentRecyclerView.adapter as ParentAdapter?)!!.parentTrays = trays
            } else {
                Timber.tag("TestingNetwork").d("vodTray observance is NULL")
            }
        })

        /*
        Listen for updates to the Up Next String, and set the UI element
         */
        homeViewModel.upNextString.observe(viewLifecycleOwner, { upNext ->
            requireView().findViewById<TextView>(R.id.up_next_tv)?.setText(upNext)
        })

        /*
        Listen for deeplink change, and set up the UI and player accordingly
         */
        homeViewModel.deepLink.observe(viewLifecycleOwner, { deeplinkSegment ->
            if (deeplinkSegment != null) {
                Timber.tag("playDeeplink").d("Deeplink observed || playing traySegment: " + deeplinkSegment.segment.storyHead)
                // An upNext string of null is passed here. The launch path in startLaunchVideo
                // passes the segment's own upNext value instead.
                playAndConsumeDeeplink(deeplinkSegment, null)
            }
        })
    }

    /**
     * Start our video on launch
     */
    private fun startLaunchVideo() {
        // When an article deep link is pending, nothing autoplays at launch. Otherwise a pending
        // video deep link takes precedence over the livestream, and a segment that already plays
        // (from a link or a tap; the FMS answer comes again on each resume) is kept.
        if (!DeeplinkObject.isArticleDeeplinkFound()) {
            val deeplinkSegment = homeViewModel.deepLink.value
            if (deeplinkSegment != null) playAndConsumeDeeplink(deeplinkSegment, deeplinkSegment.segment.upNext) else if (UVP.isLivestreaming) playLivestream()
        }
    }

    /**
     * Plays appropriate video given value of LiveData
     *
     * @param traySegment TraySegment obtained from the deeplink data
     */
    private fun playAndConsumeDeeplink(traySegment: TraySegment, upNextString: String?) {
        // Replaying the same segment is skipped. The deep link is then not consumed, so its
        // LiveData keeps its value.
        if (UVP.currentlyPlayingSegment != null && UVP.currentlyPlayingSegment == traySegment) return
        Timber.tag("playDeeplink").d("playAndConsumeDeeplink called: " + traySegment.segment.storyHead)
        UVP.currentlyPlayingSegment = traySegment
        // This must run after setCurrentlyPlayingSegment. updateParentRvAdapter reads the current
        // segment as the previous one, so here the previous tray's tag is not cleared.
        // onSegmentClick calls them in the opposite order.
        updateParentRvAdapter(traySegment)
        homeViewModel.setUpNextString(upNextString)
        playNextSegment(traySegment, true)
        homeViewModel.consumeDeeplink()
    }

    //START Update Views Methods
    /**
     * Sets the livestreaming state on the parent adapter and on the DVR category adapter
     */
    private fun setParentAdapterLivestreaming(isLivestreaming: Boolean) {
        (parentRecyclerView.adapter as ParentAdapter?)!!.isLivestreaming = isLivestreaming
        getCategoryAdapterFromPosition(0)?.setLivestreamStatus(isLivestreaming)
    }

    /**
     * Updates the playing tags in the ParentAdapter and the fullscreen menu
     *
     * @param newTraySegment TraySegment now playing. Null means the livestream is playing
     */
    private fun updateParentRvAdapter(newTraySegment: TraySegment?) {
        parentRvAdapter?.setAdapterCurrentlyPlaying(newTraySegment)
        // This reads the segment that was playing before the switch. Callers that want the old
        // tray's tag removed must call this before UVP.setCurrentlyPlayingSegment.
        val previousSegment = UVP.currentlyPlayingSegment
        var trayPosition: Int
        if (previousSegment != null) {

            // Remove the playing tag from the previous tray's adapter
            if (newTraySegment?.trayCategory != previousSegment.trayCategory) {
                trayPosition = parentRvAdapter?.getTrayIndex(previousSegment.trayCategory) ?: -1
                if (trayPosition != -1) {
                    getCategoryAdapterFromPosition(trayPosition)?.removePreviouslyPlayingTag()
                }
            }
        } else {
            // A null previous segment means the livestream was playing, so its tag in the DVR tray
            // is cleared.
            getCategoryAdapterFromPosition(0)?.setLivestreamStatus(false)
        }
        if (newTraySegment != null) {
            trayPosition = parentRvAdapter?.getTrayIndex(newTraySegment.trayCategory) ?: -1
            if (trayPosition != -1) getCategoryAdapterFromPosition(trayPosition)?.setPlayingTag(newTraySegment.segment)
            requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).updatePlayingTag(newTraySegment.segment)
        } else {
            // Livestream tag lives in the adapter at position 0
            getCategoryAdapterFromPosition(0)?.setLivestreamStatus(true) ?: Timber.tag("Pos0").d("Adapter Pos 0 == Null")
        }
    }

    /**
     * Returns HomeFragment parentRecyclerview adapter at XML index position
     *
     * @param position XML index of item to get
     * @return HomeFragment parentRecyclerview adapter at XML index position
     */
    private fun getCategoryAdapterFromPosition(position: Int): CategoryAdapter? {
        val viewHolder = parentRecyclerView.findViewHolderForAdapterPosition(position)
        // Position 0 always holds a DvrViewHolder, and every other position holds a VodViewHolder.
        // It returns null when the holder is not currently bound.
        return if (position == 0) (viewHolder as ParentAdapter.DvrViewHolder?)?.dvrRecyclerview?.adapter as CategoryAdapter? else (viewHolder as ParentAdapter.VodViewHolder?)?.categoryRecyclerview?.adapter as CategoryAdapter?
    }

    /**
     * Updates the player controls and the now playing title for the livestream
     */
    private fun updateUIForLivestream() {
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).updateAll(true, true)
        // When no headline is available, the fixed title "Mixible" is shown instead.
        val nowPlaying = if (homeViewModel.storyHead.value != null) homeViewModel.storyHead.value else "Mixible"
        setPlayingNowText(nowPlaying)
    }


    //END Update Views Methods
    //START Video Playback Methods
    /**
     * Instruct UVP player to play given [TraySegment]
     *
     * @param traySegment TraySegment to be played
     * @param isSegmentAutoPlayed  true if autoplay and false if pressing play
     */
    private fun playSegment(traySegment: TraySegment, isSegmentAutoPlayed: Boolean) {
        UVP.isVideoDone = false

        // Reset closed captions
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).resetClosedCC()
        Timber.tag("UVPLifecycle").d("playSegment called")

        // Update Controls UI
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).updateAll(false,
                traySegment.segment?.videoViewMode == VideoViewMode.DVR)
        setPlayingNowText(traySegment.segment?.storyHead)
        setLiveTitleVisibility(false)

        // Decide on ad injection from the forceAdPlay and forceNoAd flags
        val isInjectingAd: Boolean
        // Null flags count as false. forceAdPlay wins over forceNoAd. Only when neither is set
        // does the view model decide, based on the current time.
        val forceAdPlay = if (traySegment.segment?.forceAdPlay == null) false else (traySegment.segment?.forceAdPlay)!!
        val forceNoAd = if (traySegment.segment?.forceNoAd == null) false else (traySegment.segment?.forceNoAd)!!
        isInjectingAd = if (forceAdPlay) true else if (forceNoAd) false else homeViewModel.injectAd(System.currentTimeMillis())
        UVP.isSegmentAutoPlayed = isSegmentAutoPlayed

        // --------------------------------------------------------------------
        // Resets UVP Player:
        // Recreates the player, sets the ad container, and clears the resources & Custom Ad Parameters in the playlist
        // before the new resource is added
        // --------------------------------------------------------------------
        val surfaceView = requireView().findViewById<SurfaceView>(R.id.uvp_container)
        val adContainer: ViewGroup = requireView().findViewById(R.id.ad_container)
        try {
            // The player is destroyed and recreated for every new resource, so the playlist and ad
            // parameters from the previous stream do not carry over. Events are subscribed again
            // on the new instance.
            uvpApi.destroy("androidPlayer")
            uvpApi.createInlinePlayer("androidPlayer", surfaceView)
            uvpApi.subscribeToEvents(UVP)
        } catch (e: UVPAPIException) {
            e.printStackTrace()
        }
        uvpApi.setVideoScalingModeCropping("androidPlayer", false)
        uvpApi.setAdContainer("androidPlayer", adContainer)
        uvpApi.clearResourcesFromPlaylist("androidPlayer")
        uvpApi.clearCustomAdParameters("androidPlayer")

        // Create resource configurators
        val context = requireContext()
        val rcIMA: ResourceConfigurationInterface? =
                getIMAResourceConfiguration(context, traySegment.trayCategory, traySegment.segment, isInjectingAd,
                        traySegment.segment?.videoViewMode === VideoViewMode.DVR, traySegment, UVP.isSegmentAutoPlayed)
        uvpApi.addResourcesToPlaylist("androidPlayer", rcIMA)
        uvpApi.playResources("androidPlayer")
        UVP.setHomeVideoPlaying()
        uvpApi.updateTrackerParameters("androidPlayer", getTrackingMetadata(requireActivity(), isSegmentAutoPlayed, traySegment,
                traySegment.trayCategory, null))
    }

    //END Video Playback Methods
    //START UVP Listeners
    override fun onContentProgressChange(position: Long) {
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).updateContentProgress(position)
    }

    override fun onContentDurationChange(duration: Long) {

        // Durations are ignored while livestreaming
        if (!UVP.isLivestreaming) {
            requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).updateContentDuration(duration)
        }
    }

    /**
     * Shows or hides the live indicator
     *
     * @param isVisible whether the live indicator should be visible
     */
    private fun setLiveTitleVisibility(isVisible: Boolean) {
        val liveIndicatorTextView = requireView().findViewById<TextView?>(R.id.live_indicator_tv)
        liveIndicatorTextView?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
    //END UVP Listeners

    //START Player Controls UI
    /**
     * Set "Now Playing" Title in UVP overlay
     *
     * @param segmentTitle Title of segment currently playing
     */
    private fun setPlayingNowText(segmentTitle: String?) {
        val nowPlayingTextView = requireView().findViewById<TextView?>(R.id.now_playing_tv)
        nowPlayingTextView?.text = segmentTitle
    }

//----------------------------------------------------------------
    /*
    Video Playback Methods
     */
    private fun playLivestream(segmentAutoPlayed: Boolean = true) {
        UVP.isVideoDone = false
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).resetClosedCC()
        // A livestream start clears any ad state left over from the previous item, so resizing is
        // not blocked.
        adaptiveUVPContainer.isInAd = false
        setLiveTitleVisibility(true)
        setParentAdapterLivestreaming(true)
        // A null argument marks the livestream as playing in the DVR tray.
        updateParentRvAdapter(null)
        homeViewModel.setLivestreamAsCurrentlyPlaying()
        updateUIForLivestream()
        UVP.isSegmentAutoPlayed = segmentAutoPlayed

        /*
        Resets UVP Player
         */
        val surfaceView = requireView().findViewById<SurfaceView>(R.id.uvp_container)
        val adContainer: ViewGroup = requireView().findViewById(R.id.ad_container)
        try {
            uvpApi.destroy("androidPlayer")
            uvpApi.createInlinePlayer("androidPlayer", surfaceView)
            uvpApi.subscribeToEvents(UVP)
        } catch (e: UVPAPIException) {
            e.printStackTrace()
        }
        uvpApi.setVideoScalingModeCropping("androidPlayer", false)
        uvpApi.setAdContainer("androidPlayer", adContainer)
        uvpApi.clearResourcesFromPlaylist("androidPlayer")
        uvpApi.clearCustomAdParameters("androidPlayer")

        Timber.tag("deepLink").d("Playing Livestream")
        val rcDAI: ResourceConfigurationInterface? = getDAIResourceConfiguration(requireContext())

        uvpApi.addResourcesToPlaylist("androidPlayer", rcDAI)
        uvpApi.playResources("androidPlayer")
        UVP.setHomeVideoPlaying()
        uvpApi.updateTrackerParameters("androidPlayer", getTrackingMetadata(requireActivity(), segmentAutoPlayed,
                null, null, homeViewModel.contentBrandDVRLive))
    }

    /**
     * Marks the parent adapter as not livestreaming and plays the new segment
     *
     * @param newTraySegment      Instance of TraySegment class that contains the new segment/traycard
     * @param segmentAutoPlayed true if autoplay and false if pressing play
     */
    private fun playNextSegment(newTraySegment: TraySegment, segmentAutoPlayed: Boolean = true) {
        setParentAdapterLivestreaming(false)
        playSegment(newTraySegment, segmentAutoPlayed)
    }

    override fun onSegmentClick(category: String, segment: ETLiveSegment, upNextTitle: String?) {
        if (ConnectivityReceiver.isConnected) {
            val traySegment = TraySegment(category, segment)

            // This relies on TraySegment equality. Tapping the item that is already playing does
            // nothing.
            if (UVP.currentlyPlayingSegment != traySegment) { // Content Switching Path
                adaptiveUVPContainer.isInAd = false
                homeViewModel.disablePostDeeplinkBehavior()
                if (requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).isVisible) {
                    requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).hideAll()
                }
                if (requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).isVisible() &&
                        requireView().findViewById<AdaptiveConstraintLayout>(R.id.fragment_home_constraint).isLandscape) {
                    requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).hideMediaControls()
                }
                setUvpLoadingIndicator(true)
                // This is called before setCurrentlyPlayingSegment, so the previous tray's playing
                // tag is still cleared.
                updateParentRvAdapter(traySegment)
                homeViewModel.setUpNextString(upNextTitle)
                UVP.currentlyPlayingSegment = traySegment
                playNextSegment(traySegment, false)
            }
        } else {
            (requireActivity() as MainActivity).showNoInternetToast()
        }
    }

    override fun onLivestreamClick() {
        if (ConnectivityReceiver.isConnected) { // If is connected to network
            if (!UVP.isLivestreaming) {
                if (requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).isVisible()) requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).hideMediaControls()
                if (requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).isVisible) {
                    requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).hideAll()
                }
                setUvpLoadingIndicator(true)
                playLivestream(false)
            }
        }
    }

    override fun onAdStart() {
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).hideMediaControls()
        requireView().findViewById<FullscreenMenuView>(R.id.fullscreen_menu).hideAllNoAnimation()
        Timber.tag("isInAd").d("Ad Start")
        adaptiveUVPContainer.isInAd = true
    }

    override fun onAdDone() {
        homeViewModel.notifyAdDone(System.currentTimeMillis())
        Timber.tag("isInAd").d("Ad Done")
        adaptiveUVPContainer.isInAd = false
    }

    override fun onVideoDone() {
        setUvpLoadingIndicator(true)
        // When a segment finishes, the view model's next segment plays. If there is none, playback
        // falls back to the livestream. A livestream finishing is ignored, but the loading
        // indicator stays visible.
        if (!UVP.isLivestreaming) {
            val nextSegment = homeViewModel.getNextSegment()
            if (nextSegment != null) {
                updateParentRvAdapter(nextSegment)
                playNextSegment(nextSegment, true)
            } else {
                updateParentRvAdapter(null)
                playLivestream(true)
            }
        }
    }

    override fun onEventClosedCaptionCheck() {
        requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).updateCCButton((requireActivity() as MainActivity).isCaptioningEnabled)
    }

    override fun onContentLoadingStarted() {
        setUvpLoadingIndicator(true)
    }

    override fun onContentLoadingFinished() {
        setUvpLoadingIndicator(false)
    }

    override fun onSetAdClickthroughEnabled() {
        if (UVPUtil.isTouchEnabled(requireContext())) {
            requireView().findViewById<FrameLayout>(R.id.ad_container).visibility = View.VISIBLE
        } else {
            // Without touch input, the ad container is hidden only when the player has video data.
            val uvpPlayerData = UVPAPI.getInstance().getVideoData("androidPlayer")
            if (uvpPlayerData != null) {
                requireView().findViewById<FrameLayout>(R.id.ad_container).visibility = View.GONE
            }
        }
    }

    /**
     * Toggles the visibility of the loading indicator over the UVP.
     *
     * @param isLoading whether or not the loading indicator should be visible.
     */
    private fun setUvpLoadingIndicator(isLoading: Boolean = true) {
        val uvpLoadingIndicator = requireView().findViewById<ProgressBar>(R.id.uvp_loading_indicator)
        uvpLoadingIndicator?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        // Resume LiveData (EagleView) updates
        homeViewModel.resumeRefreshes()

        // Resume UVP stream
        if (!DeeplinkObject.isArticleDeeplinkFound()) {
            // Paused on-demand content resumes where it stopped. The livestream is restarted
            // instead, matching onPause, which destroys the player for live streams.
            if (!UVP.isLivestreaming && UVP.hasUvpPlayedContent) {
                Timber.tag("UVPLifecycle").d("onResume called resume")
                val surfaceView = requireView().findViewById<SurfaceView>(R.id.uvp_container)
                uvpApi.resume(surfaceView, true)
            } else if (UVP.hasUvpPlayedContent) {
                Timber.tag("UVPLifecycle").d("onResume called playLivestream || \n playerActive: " +
                        UVPAPI.getInstance().isPlayerActive("androidPlayer") + " || " +
                        !UVP.isLivestreaming + " || ")
                playLivestream(true)
            }
        }

        // Update ADB Manually
        if (!isVideoShare) {
            triggerADBMobileLaunchEvent()
        }
        if (isVideoShare) {
            // Reset the share flag after a short delay
            val mainHandler = Handler(Looper.getMainLooper())
            // The flag stays true for 500 ms, so scroll events from the layout restore right after
            // returning do not resize the player.
            mainHandler.postDelayed({ isVideoShare = false }, 500 /* ms */)
        }
        super.onResume()
    }

    override fun onPause() {
        // Only active on-demand playback is paused for resume. For live or inactive players, the
        // player is destroyed.
        if (uvpApi.isPlayerActive("androidPlayer") && !uvpApi.isLive("androidPlayer")) {
            val surfaceView = requireView().findViewById<SurfaceView>(R.id.uvp_container)
            uvpApi.pause(surfaceView)
        } else {
            uvpApi.destroy()
        }

        // Pause LiveData (Eagle View) updates
        homeViewModel.pauseRefreshes()
        super.onPause()
    }

    override fun onOrientationChange(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).hideMediaControls()
                setSystemUIVisibility(true)
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                requireView().findViewById<UvpControllerView>(R.id.uvp_media_controls).hideMediaControls()
                setSystemUIVisibility(false)
            }
            else -> Timber.w("AdaptiveConstraintLayout used an unsupported Configuration as a parameter. Configuration int: %s", orientation)
        }
    }

    /**
     * Sets the visibility of status bar and navigation bar
     *
     * @param isVisible For status bar and navigation bar
     */
    private fun setSystemUIVisibility(isVisible: Boolean) {
        val decorView = requireActivity().window.decorView
        if (!isVisible) {
            // Landscape uses immersive fullscreen: both the status bar and the navigation bar are
            // hidden until the user swipes from an edge.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}
