/*
 * Holds the home screen's tray data and playback state. Settings and mobile categories load once
 * at construction, while the DVR tray and VOD trays are fetched through TraysRepository again and
 * again, each reply rescheduling the next fetch on a Handler. The currently playing segment (null
 * meaning the livestream) decides the up-next title, which getNextSegment,
 * setLivestreamAsCurrentlyPlaying, setUpNextString and both refresh replies rewrite. A separate ad
 * timer records the position of the last ad, and pause and resume shift that mark. Refreshes run
 * between resumeRefreshes and pauseRefreshes, and a reply that arrives while paused is logged and
 * otherwise ignored.
 */
package com.renvivex.etlive.viewmodel

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.adobe.mobile.Config
import com.renvivex.etlive.model.CurrentlyPlayingSegment
import com.renvivex.etlive.model.ETLiveSegment
import com.renvivex.etlive.model.ETLiveTray
import com.renvivex.etlive.model.MobileCategory
import com.renvivex.etlive.model.RefreshSettings
import com.renvivex.etlive.model.network.TraysRepository
import com.renvivex.etlive.model.tracking.ADBMobile
import java.io.InputStream
import timber.log.Timber

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val traysRepository: TraysRepository = TraysRepository()
    private val vodTraysLiveData = MutableLiveData<List<ETLiveTray>>()
    private val dvrTrayLiveData = MutableLiveData<ETLiveTray>()
    private val mobileCategories = MutableLiveData<List<MobileCategory>>()
    private val isSettingsInit = MutableLiveData<Boolean>()
    private var upNextTitle = MutableLiveData<String>()

    init {
        //Fetch Settings
        fetchSettings()
        //Fetch Categories
        fetchMobileCategories()

    }

    /**
     * Playback position in ms at which the last ad ended; null means no ad has played since the
     * last reset, so injectAd answers true.
     */
    private var lastAdTimestamp: Long? = null
    /**
     * Position at which the ad timer was paused; 0 means it is not paused.
     */
    private var pauseAdTimerStamp: Long = 0
    /**
     * Null means the livestream is playing; otherwise the segment and the tray category it came
     * from.
     */
    private var currentlyPlayingSegment: CurrentlyPlayingSegment? = null
    private var isAppForeground = true
    var reloadUVP: Boolean = false

    fun resetAdTimer() {
        lastAdTimestamp = null
    }

    // Pass in Position when Player Finishes Playing Ad
    fun notifyAdDone(currentMs: Long) {
        timber.log.Timber.tag("contentStart").d("Notifying ad done")

        lastAdTimestamp = currentMs
    }

    /**
     * First ends any pending pause, then reports whether more than contentTimeForAds seconds of
     * position have passed since the last ad. With 300 s, a last ad at 60000 and currentMs 400000,
     * diff is 340000, which is over 300000, so an ad is due.
     */
    fun injectAd(currentMs: Long): Boolean {
        timber.log.Timber.tag("contentStart").d("Checking for Ad Injection")

        if (pauseAdTimerStamp > 0) {
            resumeAdTimer(System.currentTimeMillis())
        }

        if (lastAdTimestamp != null) {
            val diff = currentMs - lastAdTimestamp!!
            return diff > RefreshSettings.contentTimeForAds * 1000L
        }

        return true
    }

    fun pauseAdTimer(currentMs: Long) {
        timber.log.Timber.tag("contentStart").d("Pausing Ad Timer")

        pauseAdTimerStamp = currentMs
    }

    /**
     * Moves the last-ad mark forward by the paused span so paused time does not count. Last ad at
     * 10000, paused at 50000, resumed at 70000 gives 30000. The pause stamp is cleared even when
     * no ad has played yet.
     */
    fun resumeAdTimer(currentMs: Long) {
        timber.log.Timber.tag("contentStart").d("Resuming Ad Timer")
        if (pauseAdTimerStamp != 0L && lastAdTimestamp != null) {
            lastAdTimestamp = lastAdTimestamp!! +  (currentMs - pauseAdTimerStamp)
        }
        pauseAdTimerStamp = 0
    }

    /**
     * Clearing the segment makes isLivestreaming true. Up-next comes from the first DVR item's
     * upNext field, falling back to "ET Live", and the ad timer reset makes the next injectAd
     * return true.
     */
    fun setLivestreamAsCurrentlyPlaying() {
        currentlyPlayingSegment = null
        //Update upNext string
        upNextTitle.value = dvrTrayLiveData.value?.items?.get(0)?.upNext ?: "ET Live"
        resetAdTimer()


    }

    fun setCurrentlyPlayingSegment(currentlyPlayingSegment: CurrentlyPlayingSegment) {
        this.currentlyPlayingSegment = currentlyPlayingSegment
    }

    fun getCurrentlyPlayingSegment(): CurrentlyPlayingSegment? {
        return currentlyPlayingSegment
    }

    fun isLivestreaming(): Boolean = currentlyPlayingSegment == null

    // Check to see if the tray being passed in is the DVR or VOD
    /* Returns true or false if list that is using this segment is the DVR tray
   that we are currently playing */
    fun isDVRTray(trayCategory: String): Boolean {
        // With no DVR tray loaded this compares against null, so no non-null category matches.
        return trayCategory == dvrTrayLiveData.value?.category
    }

    // Updates the current segment to the one that comes next in its tray,
    // or clears it if there is no next segment
    fun getNextSegment(): CurrentlyPlayingSegment? {
        // In the DVR tray the next segment sits at index - 1. In a VOD tray it sits at index + 1.
        var newSegment: ETLiveSegment? = null

        // If we are currently on the DVR tray
        if (currentlyPlayingSegment?.trayCategory == dvrTrayLiveData.value?.category) {
            // Find the current segment in the DVR tray; the next segment is the one before it
            if(currentlyPlayingSegment != null)
            {
                val tray = dvrTrayLiveData.value
                if (tray != null) {
                    var index: Int = tray.items.indexOf(currentlyPlayingSegment!!.segment)

                    if (index != -1) {

                        newSegment = tray.items.getOrNull(index - 1)

                        // Stepping onto DVR item 0 is not accepted. From index 3 the new segment
                        // is index 2 and up-next is index 1, but from index 1 the code falls
                        // through and returns to the livestream.
                        if (newSegment != null && index - 1 != 0) {
                            var upNextSegment = tray.items.getOrNull(index - 2) ?: tray.items[0]
                            upNextTitle.value = upNextSegment.storyHead
                            currentlyPlayingSegment = CurrentlyPlayingSegment(tray.category, newSegment!!)
                            return currentlyPlayingSegment
                        }
                    }
                }
            }
        } else {
        // If we are playing the VOD tray
            // Find the first VOD tray that holds what is currently playing
            vodTraysLiveData.value?.firstOrNull { currentlyPlayingSegment?.trayCategory == it.category }?.let { tray ->

                var index: Int = tray.items.indexOf(currentlyPlayingSegment!!.segment)

                if (index != -1) {

                    // From the last VOD item getOrNull gives null, so playback falls back to the
                    // livestream below.
                    newSegment = tray.items.getOrNull(index + 1)

                    if (newSegment != null) {
                        // Up-next is the item after the new one. For a new segment that ends its
                        // tray, it is the first DVR item, or "ET Live" when there is none.
                        var upNextSegment = tray.items.getOrNull(index + 2) ?: getDVR().value?.items?.getOrNull(0)
                        upNextTitle.value = upNextSegment?.storyHead ?: "ET Live"
                        currentlyPlayingSegment = CurrentlyPlayingSegment(tray.category, newSegment!!)
                        return currentlyPlayingSegment
                    }
                }
            }
        }

        // Any unmatched case (segment not found, tray missing, end of tray) clears to the
        // livestream. Unlike setLivestreamAsCurrentlyPlaying, this neither resets the ad timer nor
        // rewrites up-next.
        currentlyPlayingSegment = null
        return null
    }

    /**
     * With the flag cleared, replies still in flight neither update data nor reschedule, so no
     * refresh loop survives the pause.
     */
    fun pauseRefreshes() {
        isAppForeground = false
        this.handler.removeCallbacks(dvrRunnable)
        this.handler.removeCallbacks(vodRunnable)
    }

    fun resumeRefreshes() {
        // Cancelling first means repeated resumes do not stack pending runnables before the
        // immediate fetches below.
        pauseRefreshes()
        isAppForeground = true
        fetchDVR()
        fetchVOD()
    }

    /**
     * Handler() binds to the looper of the constructing thread. The runnables are kept as fields
     * so removeCallbacks can cancel exactly these posts.
     */
    private val handler = Handler()
    private val dvrRunnable: Runnable = Runnable { fetchDVR() }
    private val vodRunnable: Runnable = Runnable { fetchVOD() }

    fun getVOD(): LiveData<List<ETLiveTray>> {
        return vodTraysLiveData
    }

    fun getDVR(): LiveData<ETLiveTray> {
        return dvrTrayLiveData
    }

    fun getMobileCategories(): LiveData<List<MobileCategory>> {
        return mobileCategories
    }

    val upNextString: LiveData<String>
        get() {
            return upNextTitle
        }

    fun setUpNextString(upNextString: String?) {
        // A null argument falls back to the first DVR item's storyHead, then to "ET Live".
        upNextTitle.value = upNextString ?: getDVR().value?.items?.getOrNull(0)?.storyHead ?: "ET Live"
    }

    val settings: LiveData<Boolean>
        get() {
            return isSettingsInit
        }

    private fun fetchSettings() {
        timber.log.Timber.tag("TestingFetch").d("Fetching Settings")
        // The first callback starts tracking from the settings stream, or only sets the tracking
        // context when the stream is null. The second callback marks settings as initialised for
        // observers of settings.
        traysRepository.getSettings({ response: InputStream? ->
            if (response != null) {
                ADBMobile.startADBMobile(getApplication(), response)
            } else {
                timber.log.Timber.tag("Settings Response").w("InputStream from settings was null")

                Config.setContext(getApplication())
            }
        }, {
            isSettingsInit.value = true
        })
    }

    private fun fetchMobileCategories() {
        timber.log.Timber.tag("TestingFetch").d("Fetching Playlists")

        // On failure the categories keep their previous value and no retry is scheduled.
        traysRepository.getPlaylists({ response: List<MobileCategory>?, errorMessage: String? ->
            if (response != null) {
                timber.log.Timber.tag("TestingNetwork").d("Playlists Returned -> Setting Mobile Categories")
                mobileCategories.value = response!!
            } else {
                timber.log.Timber.tag("TestingNetwork").e("Returning Error in Playlists Mobile Categories: %s", errorMessage)
            }
        })
    }

    private fun fetchVOD() {
        timber.log.Timber.tag("TestingFetch").d("Fetching VOD")

        traysRepository.getVOD({ response: List<ETLiveTray>?, errorMessage: String? ->

            if (isAppForeground) {
                // A fetch still in flight at a resume answers too: its repeat replaces the pending one.
                this.handler.removeCallbacks(vodRunnable)
                if (response != null) {
                    timber.log.Timber.tag("TestingNetwork").d("Setting VOD Tray Values")
                    vodTraysLiveData.value = response

                    if (currentlyPlayingSegment != null) {

                        // Every tray whose category matches overwrites up-next, so the last
                        // matching tray decides.
                        response.forEach tray@{ tray ->
                            if (currentlyPlayingSegment!!.trayCategory == tray.category) {
                                val index = tray.items.indexOf(currentlyPlayingSegment!!.segment)

                                // A segment that is last in its tray, or not found, hands up-next
                                // to the first DVR item, then "ET Live".
                                if (index != -1 && index < tray.items.size - 1) {
                                    upNextTitle.value = tray.items[index + 1].storyHead
                                } else {
                                    upNextTitle.value = getDVR().value?.items?.getOrNull(0)?.storyHead ?: "ET Live"
                                }
                            }
                        }
                    }

                    // Success waits vodRefreshInterval, while failure retries after
                    // errorStateRefreshTime.
                    this.handler.postDelayed(vodRunnable, RefreshSettings.vodRefreshInterval)
                } else {
                    timber.log.Timber.tag("TestingNetwork").d("Returning an error in the View Model: %s", errorMessage)
                    this.handler.postDelayed(vodRunnable, RefreshSettings.errorStateRefreshTime)
                }
            } else {
                timber.log.Timber.tag("FetchVODOnPause").w("VOD fetch returned while app paused")
            }
        })
    }

    private fun fetchDVR() {
        timber.log.Timber.tag("TestingFetch").d("Fetching DVR")
        timber.log.Timber.tag("TestingNetwork").d("Value for DVR Refresh %s", RefreshSettings.dvrRefreshInterval.toString())

        traysRepository.getDVR({ response: ETLiveTray?, errorMessage: String? ->

            if (isAppForeground) {
                this.handler.removeCallbacks(dvrRunnable)
                if (response != null) {
                    timber.log.Timber.tag("TestingNetwork").d("Setting DVR Tray Values")
                    dvrTrayLiveData.value = response

                    if (currentlyPlayingSegment != null) {
                        // A segment from a VOD tray leaves up-next to fetchVOD; only DVR segments
                        // are handled here.
                        if (currentlyPlayingSegment!!.trayCategory == response.category) {
                            val index: Int = response.items.indexOf(currentlyPlayingSegment!!.segment)

                            // DVR up-next is the item before the current one. Index 0, or a
                            // segment no longer in the refreshed tray, takes item 0's storyHead
                            // instead.
                            if (index != -1 && index != 0) {
                                upNextTitle.value = response.items[index - 1].storyHead
                            } else {
                                upNextTitle.value = response.items.getOrNull(0)?.storyHead
                            }
                        }
                    } else {
                        // An empty item list on the livestream leaves no up-next text.
                        upNextTitle.value = response.items.getOrNull(0)?.upNext
                    }

                    // Success waits dvrRefreshInterval, while failure retries after
                    // errorStateRefreshTime.
                    this.handler.postDelayed(dvrRunnable, RefreshSettings.dvrRefreshInterval)

                } else {
                    timber.log.Timber.tag("TestingNetwork").d("Returning an error in the View Model: %s", errorMessage)

                    this.handler.postDelayed(dvrRunnable, RefreshSettings.errorStateRefreshTime)
                }
            } else {
                timber.log.Timber.tag("FetchDVROnPause").w("DVR fetch returned while app paused")
            }
        })
    }

}
