/*
 * Holds the home screen's state and exposes it as LiveData: VOD trays, the DVR tray, mobile
 * categories, the settings and FMS ready flags, a pending deeplink target, the current story head
 * and the up-next title. Data comes from TraysRepository and FMSRepository callbacks, and the VOD
 * and DVR fetches reschedule themselves on a Handler while the app is in the foreground.
 * getNextSegment reads and rewrites the shared UVP.currentlyPlayingSegment to step through trays:
 * forward in a VOD tray, toward index 0 in the DVR tray. A small ad timer decides through injectAd
 * whether enough content time has passed since the last ad, and time spent paused is left out of
 * that count.
 */
package com.renvivex.etlive.view.ui.home

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvivex.etlive.model.ETLiveTray
import com.renvivex.etlive.model.MobileCategory
import com.renvivex.etlive.model.RefreshSettings
import com.renvivex.etlive.model.TraySegment
import com.renvivex.etlive.model.fms.App
import com.renvivex.etlive.model.fms.Device
import com.renvivex.etlive.model.fms.FMSLookup
import com.renvivex.etlive.model.fms.Identifiers
import com.renvivex.etlive.model.network.fms.FMSRepository
import com.renvivex.etlive.model.network.home.TraysRepository
import com.renvivex.etlive.model.tracking.objects.ADBMobile
import com.renvivex.etlive.model.tracking.objects.DeeplinkObject
import com.renvivex.etlive.view.UVP
import timber.log.Timber

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the content brand of the first DVR item from the latest successful DVR fetch, and is
     * null until then.
     */
    val contentBrandDVRLive get() = contentBrand
    private var contentBrand: String? = null

    /**
     * Set by consumeDeeplink. While it is true, getNextSegment returns null without advancing,
     * until disablePostDeeplinkBehavior clears it.
     */
    private var forceLivestreamFromDeeplink = false
    /**
     * Null means no ad has finished since the last reset, so injectAd answers true.
     */
    private var lastAdTimestamp: Long? = null
    /**
     * Zero means the ad timer is not paused. Any other value is the millisecond time the pause
     * began.
     */
    private var pauseAdTimerStamp:Long = 0

    private val traysRepository: TraysRepository = TraysRepository()
    private val fmsRepository: FMSRepository = FMSRepository()

    private val vodTraysLiveData : MutableLiveData<List<ETLiveTray>> = MutableLiveData()
    private val dvrTrayLiveData : MutableLiveData<ETLiveTray> = MutableLiveData()
    private val _mobileCategories : MutableLiveData<List<MobileCategory>> = MutableLiveData()
    private val isSettingsInit : MutableLiveData<Boolean> = MutableLiveData()
    private val isFMSInit = MutableLiveData<Boolean>()

    /**
     * JvmName gives Java callers getVOD()/getDVR() instead of getVod()/getDvr().
     */
    val vod : LiveData<List<ETLiveTray>> @JvmName("getVOD") get() = vodTraysLiveData
    val dvr : LiveData<ETLiveTray> @JvmName("getDVR") get() = dvrTrayLiveData
    val mobileCategories : LiveData<List<MobileCategory>> get() = _mobileCategories

    private var _deepLink = MutableLiveData<TraySegment>()
    private var upNextTitle = MutableLiveData<String>()
    private var _storyHead = MutableLiveData<String>()
    private var isAppForeground = true

    val storyHead: LiveData<String> get() = _storyHead
    val upNextString : LiveData<String> get() {
        return upNextTitle
    }
    val deepLink : LiveData<TraySegment> get() = _deepLink
    val isFMSInitialized : LiveData<Boolean>
            get() = isFMSInit
    val isSettingsInitialized : LiveData<Boolean>
            get() = isSettingsInit

    /**
     * This runs before handler and the runnables below are initialized, so only work that does not
     * touch them may start here.
     */
    init {
        isSettingsInit.value = false
        fetchMobileCategories()
    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this ViewModel
     * must be created on a thread with a looper.
     */
    private val handler = Handler()
    private val dvrRunnable = Runnable { fetchDVR() }
    private val vodRunnable = Runnable { fetchVOD() }

    fun resetAdTimer(){
        lastAdTimestamp = null
    }

    fun notifyAdDone(currentMs: Long){
        Timber.tag("contentStart").d("Notifying ad done" )
        lastAdTimestamp = currentMs
    }

    fun injectAd(currentMs: Long) : Boolean {
        Timber.tag("contentStart").d("Checking for Ad Injection")
        //AdTimer Resume Support
        if (pauseAdTimerStamp > 0) resumeAdTimer(System.currentTimeMillis())

        lastAdTimestamp?.let {
            // contentTimeForAds is in seconds and the difference is in milliseconds. For example,
            // with 300 an ad is due once more than 300000 ms have passed since the last ad ended.
            if((currentMs - it) > RefreshSettings.contentTimeForAds * 1000L){
                return true
            }
            else {
                return false
            }
        }?:run {
            return true
        }
    }

    //AdTimer Resume Support
    fun pauseAdTimer(currentMs:Long){
        Timber.tag("contentStart").d("Pausing Ad Timer")
        pauseAdTimerStamp = currentMs
    }

    //AdTimer Resume Support
    fun resumeAdTimer(currentMs:Long){
        Timber.tag("contentStart").d("Resuming Ad Timer")
        // Shifts the last ad time forward by the paused span so the pause doesn't count. For
        // example, an ad ends at 10000, a pause starts at 50000 and play resumes at 80000, so
        // lastAdTimestamp becomes 40000.
        pauseAdTimerStamp.let {
            lastAdTimestamp?.let { timeStamp ->
                if (it != 0L)
                    lastAdTimestamp = timeStamp + (currentMs - it)
            }
        }
        pauseAdTimerStamp = 0
    }

    fun disablePostDeeplinkBehavior() {
        forceLivestreamFromDeeplink = false
    }

    fun setLivestreamAsCurrentlyPlaying() {
        disablePostDeeplinkBehavior()
        UVP.currentlyPlayingSegment = null
        // Livestream up-next text comes from the upNext field of the first DVR item, not from a
        // storyHead.
        upNextTitle.value = dvr.value?.items?.firstOrNull()?.upNext ?: ""
        resetAdTimer()
    }

    fun getNextSegment() : TraySegment? {
        // After a deeplink has been consumed, autoplay is held on the livestream.
        if (forceLivestreamFromDeeplink) {
            return null
        }

        UVP.currentlyPlayingSegment?.let { currentlyPlaying ->
            if (currentlyPlaying.trayCategory != dvrTrayLiveData.value?.category) {
                // VOD branch: the segment is looked up in the VOD tray whose category matches the
                // playing segment's category.
                this.vodTraysLiveData.value
                    ?.firstOrNull { tray -> currentlyPlaying.trayCategory == tray.category }
                    ?.let { tray ->
                        val indexOfSegment = tray.items.indexOf(currentlyPlaying.segment)
                        if (indexOfSegment != -1) {
                            val nextSegment = tray.items.getOrNull(indexOfSegment + 1)
                            nextSegment?.let {
                                // The title shown is the item after the new one. For example, if
                                // index 2 is playing, index 3 plays next and index 4 supplies the
                                // title. If index 3 is last, the first DVR item's story head is
                                // used.
                                upNextTitle.value =
                                    tray.items.getOrElse(indexOfSegment + 2) { dvr.value?.items?.get(0)}?.storyHead
                                        ?: "Mixible"
                                UVP.currentlyPlayingSegment = TraySegment(tray.category, it)
                                return UVP.currentlyPlayingSegment
                            }
                        }
                    }
            } else {
                // DVR segments advance toward the front of the list
                val indexOfSegment = dvrTrayLiveData.value?.let { tray ->
                    tray.items.indexOf(currentlyPlaying.segment)
                } ?: -1
                // DVR branch: the next segment is the item just before the current one. For
                // example, if index 3 is playing, index 2 plays next and index 1 supplies the
                // title. Moving from index 1 to index 0 is refused and falls through to the
                // clearing below.
                if (indexOfSegment != -1) {
                    val nextSegment = dvrTrayLiveData.value?.items?.getOrNull(indexOfSegment - 1)
                    if (nextSegment != null && indexOfSegment-1 != 0) {
                        dvrTrayLiveData.value?.let { tray ->
                            tray.items.getOrElse(indexOfSegment - 2) { tray.items[0] }.storyHead?.let { head ->
                                upNextTitle.value = head
                            }
                            UVP.currentlyPlayingSegment =
                                TraySegment(tray.category, nextSegment)
                            return UVP.currentlyPlayingSegment
                        }
                    }
                }
            }
        }
        // Reached when nothing is playing, the tray or segment can't be found, or there is no next
        // item. It clears the shared current segment.
        UVP.currentlyPlayingSegment = null
        return null
    }

    fun consumeDeeplink() {
        // The pending deeplink is cleared so observers don't act on it again.
        _deepLink.value = null
        forceLivestreamFromDeeplink = true
    }

    /**
     * Trays and their items are scanned in order, so with duplicate slugs the first match wins.
     */
    fun findVodSegment(slug: String) : TraySegment? {
        vodTraysLiveData.value
            ?.forEach { tray ->
                tray.items.forEach{ story ->
                    if (story.storySlug == slug) {
                        return TraySegment(tray.category, story)
                    }
                }
            }
        return null
    }

    fun findDvrSegment(slug: String) : TraySegment? {
        dvrTrayLiveData.value?.let { tray ->
            tray.items.forEach{ story ->
                if (story.storySlug == slug) {
                    return TraySegment(tray.category, story)
                }
            }
        }
        return null
    }

    fun pauseRefreshes() {
        // With the flag false, fetch callbacks that arrive later neither store data nor
        // reschedule.
        isAppForeground = false
        handler.removeCallbacks(dvrRunnable)
        handler.removeCallbacks(vodRunnable)
    }

    fun resumeRefreshes() {
        // Pending runnables are removed first so that resuming twice doesn't start two refresh
        // chains.
        pauseRefreshes()
        isAppForeground = true
        fetchDVR()
        fetchVOD()
    }

    fun setUpNextString(upNextString: String?){
        // Fallback order is the given string, then the first DVR item's story head, then the
        // literal default.
        upNextTitle.value = upNextString ?: dvr.value?.items?.get(0)?.storyHead ?: "Mixible"
    }

    fun fetchFMS(isLimitTrackingEnabled: Boolean, adid: String?) {
        fmsRepository.postFMSLookupRequest(getFMSLookup(isLimitTrackingEnabled, adid)) { fmsConfig ->
            Timber.tag("FMSConfig Object").d(fmsConfig.fms_id_ttl + "/" + fmsConfig.fms_params.fms_userid + "/" + fmsConfig.fms_params._fw_vcid2 + "/" +
                    fmsConfig.fms_params.fms_emailhash + "/" + fmsConfig.fms_params.fms_hh_ramp_id + "/" + fmsConfig.fms_params.fms_ifa + "/" + fmsConfig.fms_params.fms_ramp_id + "/" +
                    fmsConfig.fms_params.fms_subscriberid + "/" + fmsConfig.fms_params.fms_vcid2type)

            // The flag is set only inside the success callback. This code never sets it to false.
            isFMSInit.value = true
        }
    }

    private fun getFMSLookup(isLimitTrackingEnabled: Boolean, adid: String?): FMSLookup {
        return FMSLookup(
            App("com.renvivex.etlive", 0, 0),
            Device(if (isLimitTrackingEnabled) 1 else 0),
            Identifiers(adid, "aaid", ADBMobile.vguid.toString())
        )
    }

    fun fetchSettings() {
        traysRepository.getSettings { inputStream ->
            if(inputStream != null)
                ADBMobile.startADBMobile(getApplication(), inputStream)
            else
                Timber.tag("Settings Response").w("InputStream from settings was null")

            // Set whether or not the settings stream arrived, so observers waiting on settings are
            // never left blocked.
            isSettingsInit.value = true
        }
    }

    /**
     * Runs once from init. A null result leaves the categories unset rather than clearing them.
     */
    private fun fetchMobileCategories() {
        traysRepository.getPlaylists { categories ->
            if (categories != null) {
                _mobileCategories.value = categories
            }
        }
    }

    private fun fetchVOD() {
        traysRepository.getVOD { trays ->
            if (isAppForeground) {
                // A fetch still in flight at a resume answers too: its repeat replaces the pending one.
                handler.removeCallbacks(vodRunnable)
                if (trays != null) {
                    vodTraysLiveData.value = trays
                    // If the playing segment belongs to a refreshed VOD tray, the up-next title is
                    // the item after it. If it is last or missing, the first DVR story head is
                    // used.
                    UVP.currentlyPlayingSegment?.let { playing ->
                        trays.forEach { tray ->
                            if (playing.trayCategory == tray.category) {
                                val position = tray.items.indexOf(playing.segment)
                                if (position != -1 && position < tray.items.size - 1) {
                                    upNextTitle.value = tray.items[position + 1].storyHead ?: ""
                                } else {
                                    upNextTitle.value =
                                        dvr.value?.items?.getOrNull(0)?.storyHead ?: "Mixible"
                                }
                            }
                        }
                    }

                    // The deeplink slug is searched in VOD trays only once. The checked flag is
                    // set even when nothing matched.
                    if (!DeeplinkObject.isVodChecked() && DeeplinkObject.storySlug.isNotBlank()) {
                        findVodSegment(DeeplinkObject.storySlug)?.let { trayItem ->
                            _deepLink.value = trayItem
                        }
                        DeeplinkObject.setVodChecked()
                    }

                    // On success the next fetch waits the normal VOD interval. A null result
                    // retries after the error interval instead.
                    handler.postDelayed(vodRunnable, RefreshSettings.vodRefreshInterval)
                } else {
                    handler.postDelayed(vodRunnable, RefreshSettings.errorStateRefreshTime)
                }
            } else {
                Timber.tag("FetchVODOnPause").w("VOD fetch returned while app paused")
            }
        }
    }

    private fun fetchDVR() {
        traysRepository.getDVR { dvrTray ->
            if (isAppForeground) {
                // Drops any pending refresh so this callback's reschedule below is the only one
                // queued.
                handler.removeCallbacks(dvrRunnable)
                if (dvrTray != null) {
                    dvrTrayLiveData.value = dvrTray
                    contentBrand = dvrTray.items.firstOrNull()?.contentBrand

                    _storyHead.value = dvrTray.items.firstOrNull()?.storyHead ?: ""

                    // This let block yields Unit, so the run branch runs only when nothing is
                    // playing.
                    UVP.currentlyPlayingSegment?.let { playing ->
                        if (playing.trayCategory == dvrTray.category) {
                            val itemIndex = dvrTray.items.indexOf(playing.segment)
                            // DVR up-next is the item one position toward the front. At index 0 or
                            // when not found, item 0 is used.
                            if (itemIndex != -1 && itemIndex != 0)
                                upNextTitle.value = dvrTray.items[itemIndex - 1].storyHead ?: ""
                            else
                                upNextTitle.value = dvrTray.items[0].storyHead ?: ""
                        }
                    }?:run{
                        upNextTitle.value = dvrTray.items[0].upNext ?: ""
                    }

                    // Like the VOD check, the DVR slug search happens once per deeplink flag,
                    // whether or not it matches.
                    if (!DeeplinkObject.isDvrChecked() && DeeplinkObject.storySlug.isNotBlank()) {
                        findDvrSegment(DeeplinkObject.storySlug)?.let { trayItem ->
                            _deepLink.value = trayItem
                        }
                        DeeplinkObject.setDvrChecked()
                    }

                    // On success the next fetch waits the DVR interval. A null tray retries after
                    // the error interval.
                    handler.postDelayed(dvrRunnable, RefreshSettings.dvrRefreshInterval)
                } else {
                    handler.postDelayed(dvrRunnable, RefreshSettings.errorStateRefreshTime)
                }
            } else {
                Timber.tag("FetchDVROnPause").w("DVR fetch returned while app paused")
            }

        }
    }
}
