/*
 * Sends Adobe state calls for app screens through MobileCore.trackState, each with a context-data
 * map. trackState and trackNewsArticleDetail lowercase their section and page names and hand them
 * to createCdata, which adds the fixed platform, device and site fields. vguid and android_id are
 * computed once, when the object is first used, and are shared by every call. trackingId stays
 * null until the callback requested in startADBMobile returns, so events sent before then carry no
 * trackingId entry.
 */
package com.renvivex.etlive.model.tracking.objects

import android.content.Context
import com.adobe.marketing.mobile.Analytics
import com.adobe.marketing.mobile.MobileCore
import com.google.firebase.iid.FirebaseInstanceId
import java.io.InputStream
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import timber.log.Timber

object ADBMobile {
    const val brandPlatformId = "mixible_app_android"
    /**
     * Generated once per process, so every page view sends the same pageViewGuid.
     */
    val vguid = UUID.randomUUID()
    val android_id = FirebaseInstanceId.getInstance().id
    const val siteType = "native app"
    const val deviceType = "mobile"
    private var isInitialized = false
    private var trackingId: String? = null
    fun isInitialized() = isInitialized

    /**
     * The flag is set before the identifier callback has stored trackingId.
     */
    fun startADBMobile(context: Context, inputStream: InputStream) {
        isInitialized = true
        Timber.tag("DebugID").d("android_id: $android_id")
        Analytics.getTrackingIdentifier {
            trackingId = it
        }
    }

    fun trackState(
        siteSection: SiteSection,
        pageType: PageType,
        screenName: ScreenName,
        state: ScreenName
    ) {
        val siteSectionName = siteSection.name.lowercase(Locale.US)
        val pageTypeName = pageType.name.lowercase(Locale.US)
        MobileCore.trackState(
            state.trackingVariable, createCdata(
                siteSectionName, pageTypeName, screenName.trackingVariable
            )
        )
    }

    fun trackNewsArticleDetail(
        siteSection: String,
        pageType: PageType,
        screenName: ScreenName,
        state: ScreenName,
        articleTitle: String,
        editorialContentName: String,
        editorialContentId: String,
    ) {
        // With state NEWS and title "Big Win", the state becomes "etlive:/news/big win".
        val title = articleTitle.lowercase(Locale.US)
        val siteSectionName = siteSection.lowercase(Locale.US)
        val pageTypeName = pageType.name.lowercase(Locale.US)
        val cdata = createCdata(
            siteSectionName, pageTypeName, "${screenName.trackingVariable}/$title"
        )
        cdata["editorialContentName"] = editorialContentName.lowercase(Locale.US)
        // The id is sent unchanged, unlike the lowercased content name.
        cdata["editorialContentId"] = editorialContentId
        Timber.tag("trackState").d("state: ${state.trackingVariable}/$title \n cdata: $cdata")

        MobileCore.trackState(
            "${state.trackingVariable}/$title", cdata
        )
    }

    /**
     * Both callers here pass pageType explicitly, so the default is not used by them.
     */
    private fun createCdata(
        siteSection: String,
        pageType: String = siteSection,
        screenName: String
    ): HashMap<String, String> {
        return hashMapOf<String, String>().apply {
            put("brandPlatformId", brandPlatformId)
            put("deviceId", android_id)
            put("deviceType", deviceType)
            if (vguid.toString().isNotEmpty())
                put("pageViewGuid", vguid.toString())
            put("siteType", siteType)
            put("siteSection", siteSection)
            put("pageType", pageType)
            // The key is left out entirely while no tracking identifier has been received.
            trackingId?.let { put("trackingId", it) }
            put("screenName", screenName)
        }
    }

    fun getADBLifecycleContext(): HashMap<String, String> {
        return hashMapOf<String, String>().apply {
            // Yields "Mixible 3.0.1 (30024)".
            put("appId", String.format("Mixible %s (%s)", "3.0.1", 30024))
            put("siteType", siteType)
            put("deviceId", android_id)
            put("brandPlatformId", brandPlatformId)
        }
    }

    enum class SiteSection { HOME, NEWS }
    enum class PageType { FRONT_DOOR, SECTION_DOOR, ARTICLE, GALLERY }
    /**
     * trackingVariable serves both as the state prefix and as the screenName value.
     */
    enum class ScreenName(val trackingVariable: String) {
        HOME("etlive:/"),
        SETTINGS("etlive:/settings"),
        NEWS("etlive:/news");

        override fun toString() = trackingVariable
    }
}
