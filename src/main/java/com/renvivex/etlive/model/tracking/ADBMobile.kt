package com.renvivex.etlive.model.tracking

import android.content.Context
import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.google.firebase.iid.FirebaseInstanceId
import timber.log.Timber
import java.io.InputStream
import java.util.UUID

/**
 * Holds device and page-view identifiers for Adobe Analytics calls; startADBMobile must run before
 * trackState so the config stream and context are set.
 */
object ADBMobile {

    const val brandPlatformId = "etlive_app_android"
    const val siteType = "native app"
    var android_id: String
        private set
    var vguid: UUID
        private set
    var isInitialized = false
        private set
    private var trackingId: String? = null

    init {
        vguid = UUID.randomUUID()
        // Throws on first access to this object if the Firebase instance is null, so no ADBMobile
        // member can be read before Firebase is set up.
        android_id = FirebaseInstanceId.getInstance()!!.id
    }

    fun startADBMobile(context: Context, inputStream: InputStream) {
        Config.overrideConfigStream(inputStream)
        Config.setContext(context)
        isInitialized = true
        Timber.tag("DebugID").d("android_id: $android_id")
        // Read after the config is applied, so calls made before startADBMobile send no
        // trackingId.
        trackingId = Analytics.getTrackingIdentifier()
    }

    /**
     *
     * Tracks a State using an Adobe Analytics Call
     * @param siteHier - Adobe Tracking formatted site heirarchy
     * @param pageType - Adobe Tracking formatted page type
     * @param screenName - Adobe track formatted screen name
     * @param state - An Event to track
     */
    fun trackState(siteHier: String,
                   pageType: String = siteHier,
                   screenName: String,
                   state: String) {

        Analytics.trackState(state, createCdata(siteHier, pageType, screenName))
    }

    /**
     * Generates the Cdata object to conform to Adobe Data Object Specs
     * @param siteHier - Adobe Tracking formatted site heirarchy
     * @param pageType - Adobe Tracking formatted page type
     * @param screenName - Adobe track formatted screen name
     */
    private fun createCdata(siteHier: String,
                            pageType: String = siteHier,
                            screenName: String): HashMap<String, Any> {

        val cdata = HashMap<String, Any>()
        cdata["brandPlatformId"] = brandPlatformId
        cdata["deviceId"] = android_id

        // A UUID string is never empty, so pageViewGuid is always sent; vguid is created once per
        // process, not per page view.
        if (vguid.toString().isNotEmpty()) {
            cdata["pageViewGuid"] = vguid.toString()
        }

        cdata["siteType"] = siteType
        cdata["siteHier"] = siteHier
        cdata["pageType"] = pageType
        // Omitted rather than sent as null, since the map holds non-null values only.
        trackingId?.let { cdata["trackingId"] = it }
        cdata["screenName"] = screenName

        return cdata
    }

    /**
     * A smaller set than createCdata: no page or tracking fields, only the constant identifiers.
     */
    fun getADBLifecycleContext(): HashMap<String, Any> {
        val cdata = HashMap<String, Any>()
        cdata["siteType"] = siteType
        cdata["deviceId"] = android_id
        cdata["brandPlatformId"] = brandPlatformId

        return cdata
    }
}
