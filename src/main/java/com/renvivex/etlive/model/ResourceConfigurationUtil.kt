/*
 * Builds the playback and ad configurations and the analytics metadata maps handed to the UVP
 * player for each video. The two resource builders fill player metadata keys. The IMA builder also
 * gets an ad tag URL that getFreeWheelIMAUrl assembles by hand from three parameter maps, keyword
 * tags and FMS identifiers, joined by formatMap. The DAI builder instead gets adTagParameters,
 * which carries much the same values under imafw_ keys. getVideoId is shared by ad URL and
 * tracking code, so both report the same id for a segment. The heartbeat and UVP helpers return
 * flat string maps of mostly fixed values plus the caller's title, id and autoplay flag.
 */
package com.renvivex.etlive.model

import android.content.Context
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import com.renvivex.etlive.R
import com.renvivex.etlive.app.SubApplication
import com.renvivex.etlive.model.network.fms.FMSConfig
import com.renvivex.etlive.model.tracking.objects.ADBMobile
import com.renvivex.etlive.view.UVP
import com.galsavio.android.uvp.player.dao.BaseResourceConfiguration
import com.galsavio.android.uvp.player.dao.DAIResourceConfiguration
import com.galsavio.android.uvp.player.dao.IMAResourceConfiguration
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import timber.log.Timber

/**
 * Util that contains all necessary resource configuration metadata
 */
@Throws(UnsupportedEncodingException::class)
fun getDAIResourceConfiguration(context: Context): DAIResourceConfiguration {
    // A fresh random id is drawn on every call, so two DAI configurations built for the same
    // stream never share an id.
    val configuration = DAIResourceConfiguration(context, Random.nextLong())
    configuration.setMetadata(BaseResourceConfiguration.AUTO_PLAY, true)
    configuration.setMetadata(400, true)
    configuration.setMetadata(DAIResourceConfiguration.DAI_ID, StreamKeys.daiKey)
    configuration.setMetadata(DAIResourceConfiguration.API_KEY, "")
    configuration.setMetadata(BaseResourceConfiguration.ENABLE_EMBEDDED_CAPTIONS_FOR_NON_LIVE, true)
    configuration.setMetadata(BaseResourceConfiguration.ENABLE_FREEWHEEL_MODE, true)
    // Null FMS values are dropped here, so only identifiers that FMSConfig actually holds reach
    // AD_PARAMS.
    configuration.setMetadata(DAIResourceConfiguration.AD_PARAMS, adTagParameters(context).filterNotNullValues())
    return configuration
}

@Throws(UnsupportedEncodingException::class)
fun getIMAResourceConfiguration(context: Context,
                                category: String,
                                segment: ETLiveSegment,
                                injectPreroll: Boolean,
                                isDVR: Boolean = false,
                                traySegment: TraySegment?,
                                isSegmentAutoPlayed: Boolean): IMAResourceConfiguration {
    // The id comes from storyId.hashCode(), so the same story always yields the same configuration
    // id within and across calls.
    val configuration = IMAResourceConfiguration(context, segment.storyId.hashCode().toLong())
    configuration.setMetadata(IMAResourceConfiguration.URL, segment.assetURL)
    configuration.setMetadata(BaseResourceConfiguration.AUTO_PLAY, true)
    configuration.setMetadata(400, false)
    configuration.setMetadata(602, injectPreroll)
    configuration.setMetadata(BaseResourceConfiguration.ENABLE_FREEWHEEL_MODE, true)

    //Set Freewheel IMA dynamically
    val adurl = getFreeWheelIMAUrl(context, getAppTypeIMA(context), getVideoId(traySegment), segment.adTags, isSegmentAutoPlayed)
    Timber.tag("adUrl").d("adUrl: $adurl")
    configuration.setMetadata(IMAResourceConfiguration.AD_TAG_URL, adurl)

    configuration.setMetadata(BaseResourceConfiguration.NAME, category)
    configuration.setMetadata(BaseResourceConfiguration.TITLE, segment.storyHead)
    // CUSTOM_PARAMS is set only when a sponsor exists, as a one-entry map keyed "Sponsor".
    // Otherwise the key is left unset.
    if (segment.sponsor != null) {
        val adTagName = "Sponsor"
        val map = HashMap<String, Any?>().apply { put(adTagName, segment.sponsor) }
        configuration.setMetadata(IMAResourceConfiguration.CUSTOM_PARAMS, map)
    }
    // In DVR mode StreamKeys.mpxDvrID replaces the segment's own referenceId under the same key.
    if (isDVR) {
        configuration.setMetadata(101, StreamKeys.mpxDvrID)
        Timber.d("override DVR MPX_ID: %s", StreamKeys.mpxDvrID)
    } else {
        configuration.setMetadata(101, segment.referenceId)
    }
    configuration.setMetadata(111, segment.storyId)
    configuration.setMetadata(BaseResourceConfiguration.ENABLE_EMBEDDED_CAPTIONS_FOR_NON_LIVE, true)
    return configuration
}

/**
 * A null videoId is only logged. The request is still built, with caid encoded as an empty value.
 */
private fun getFreeWheelIMAUrl(context: Context, appType: String, videoId: String?, adTags: List<String>, continuous: Boolean): String {
    if (videoId == null) {
        Timber.w("Video id was null")
    }
    var adTagsQueries = ""
    // Empty tags are skipped. Each other tag becomes its own keywords parameter, e.g. "Red Carpet"
    // becomes "red_carpet", appending "&keywords=red_carpet".
    for (tag in adTags) {
        if (tag.isNotEmpty()) {
            val formattedTag = tag.replace(" ", "_").lowercase()
            adTagsQueries += "&keywords=" + URLEncoder.encode(formattedTag, "utf-8")
        }
    }

    // Uri.Builder supplies only scheme, authority and path. The query is concatenated by hand
    // because its sections are split by ';', so every value must be encoded before formatMap sees
    // it.
    val urlBuilder = Uri.Builder()
            .scheme("https")
            .authority("7f077" + ".v.fwmrm.net")
            .path("/ad/g/1")

    // URLEncoder is applied per value because formatMap writes values verbatim. "metr" is a plain
    // digit string and needs no encoding.
    val fwParams = mutableMapOf<String, Any?>(
            "asnw" to URLEncoder.encode("520311", "utf-8"),
            "caid" to URLEncoder.encode(videoId ?: "", "utf-8"),
            "csid" to URLEncoder.encode(appType, "utf-8"),
            "flag" to URLEncoder.encode("+amcb+emcr+dtrd+sltp+slcb+vicb+fbad+sync+nucr+aeti", "utf-8"),
            "metr" to "1023",
            "nw" to URLEncoder.encode("520311", "utf-8"),
            "prof" to URLEncoder.encode("520311:GoogleDAICSAI_v01", "utf-8"),
            "pvrn" to URLEncoder.encode("[RANDOM]", "utf-8"),
            "resp" to URLEncoder.encode("vmap1+vast4", "utf-8"),
            "ssnw" to URLEncoder.encode("520311", "utf-8"),
            "vprn" to URLEncoder.encode("[RANDOM]", "utf-8")
    )
    val crossPlatformParameters = mutableMapOf<String, Any?>(
            "_fw_app_bundle" to URLEncoder.encode("com.renvivex.etlive", "utf-8"),
            "_fw_continuous_play" to if (continuous) "1" else "0",
            "_fw_nielsen_app_id" to URLEncoder.encode("YOUR_NIELSEN_APP_ID", "utf-8"),
            "_fw_us_privacy" to URLEncoder.encode(OneTrustSdk.privacyString(context), "utf-8")
    )
    val playerSpecificParameters = mutableMapOf<String, Any?>(
            "sz" to URLEncoder.encode("640x480", "utf-8"),
            "cpPre" to "0",
            "cpSession" to if (!continuous) "0" else "1",
            "vguid" to URLEncoder.encode(UUID.randomUUID().toString(), "utf-8")
    )

    // The order matters. The cross-platform params lose their trailing '&', each keyword brings
    // its own leading '&', and then a literal '&' follows. The player params keep their trailing
    // '&' so the FMS params attach directly. If every FMS value is null, that map formats to ""
    // and the suffix ends in '&'.
    val adUrlSuffix = formatMap(crossPlatformParameters.filterNotNullValues(), true) + adTagsQueries + "&" +
            formatMap(playerSpecificParameters.filterNotNullValues(), false) +
            formatMap(fmsQueryItems(useImaPrefix = false).filterNotNullValues(), true)

    // The result has the shape base?fwParams;suffix; with a terminating ';'.
    return urlBuilder.build().toString() +
            "?" + formatMap(fwParams.filterNotNullValues(), true) +
            ";" + adUrlSuffix + ";"
}

/**
 * Fills context.* and data.* tracking keys. With a null traySegment, videoId and mediaId are "",
 * both titles are "undefined", and mediaContentType is the text "null".
 */
fun getTrackingMetadata(context: Context, isAutoPlay: Boolean, traySegment: TraySegment?, mediaRegion: String?, contentBrand: String?): HashMap<String, Any> {
    val trackingMetadata = HashMap<String, Any>()

    trackingMetadata["context.marketingCloudUserId"] = UVP.visitorIdTracking.toString()
    trackingMetadata["context.appId"] = String.format("Mixible %s (%s)", "3.0.1", 30024)
    trackingMetadata["context.brandPlatformId"] = "mixible_app_android"
    val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Whatever text networkOperatorName returns is stored as is, including an empty string.
    trackingMetadata["context.carrierName"] = manager.networkOperatorName.toString()
    // contentBrand is added only when non-null, while a null mediaRegion is still stored as the
    // text "null".
    contentBrand?.let {
        trackingMetadata["context.contentBrand"] = it
    }
    trackingMetadata["context.deviceId"] = ADBMobile.android_id
    trackingMetadata["context.deviceName"] = Build.MODEL
    trackingMetadata["context.deviceType"] = "mobile"
    trackingMetadata["context.isDev"] = false
    trackingMetadata["context.mediaAutoPlay"] = isAutoPlay.toString()
    trackingMetadata["context.mediaContentType"] = traySegment?.segment?.videoViewMode.toString()
    trackingMetadata["context.mediaRegion"] = mediaRegion.toString()
    trackingMetadata["context.osVersion"] = Build.VERSION.RELEASE
    trackingMetadata["context.pageType"] = "front_door"
    trackingMetadata["context.pageViewGuid"] = ADBMobile.vguid.toString()
    trackingMetadata["context.resolution"] = UVP.displayMetricsTracking.widthPixels.toString() + "x" + UVP.displayMetricsTracking.heightPixels
    trackingMetadata["context.screenName"] = "/"
    trackingMetadata["context.siteSection"] = "home"
    trackingMetadata["context.siteType"] = "native app"
    // This needs the application context to be a SubApplication, or the cast throws. toSeconds
    // truncates, so 95,900 ms since startTime reports "95".
    trackingMetadata["context.timeSinceLaunch"] = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - (context.applicationContext as SubApplication).startTime).toString()
    trackingMetadata["context.videoId"] = getVideoId(traySegment) ?: ""
    trackingMetadata["context.videoTitle"] = traySegment?.segment?.storyHead
            ?: "undefined"
    trackingMetadata["data.mediaId"] = getVideoId(traySegment) ?: ""
    trackingMetadata["data.mediaTitle"] = traySegment?.segment?.storyHead
            ?: "undefined"
    // Live segments and missing segments both get -1. Otherwise the seconds are truncated: 125.7
    // gives 125 and 125000 ms. Millis come from the truncated seconds, so -1 becomes -1000.
    val isLive = traySegment?.segment?.videoViewMode == VideoViewMode.LIVE
    val duration = if(isLive) -1.0 else (traySegment?.segment?.getDurationSeconds() ?: -1.0)
    val durationSecond = if (duration == -1.0) -1L else duration.toLong()
    trackingMetadata["data.mediaDuration"] = durationSecond
    trackingMetadata["data.mediaDurationMillis"] = 	durationSecond * 1000

    return trackingMetadata
}

/**
 * Removes entries whose value is null, then narrows the type so callers get non-null values.
 * Insertion order is kept, which fixes the parameter order formatMap writes.
 */
private fun Map<String, Any?>.filterNotNullValues(): Map<String, Any> =
    filterValues { it != null } as Map<String, Any>

/**
 * The tablet resource flag picks the VOD site id. adTagParameters picks the live variant of the
 * same pair.
 */
private fun getAppTypeIMA(context: Context) : String {
    return if(context.resources.getBoolean(R.bool.isTablet)) "vcbs_mixible_mobile_androidtablet_vod" else "vcbs_mixible_mobile_androidphone_vod"
}

/**
 * Supplies the DAI stream the same bundle, size, vguid and privacy values as the IMA URL, using
 * imafw_ keys. The FMS items are merged in with the matching prefix, and null values still need
 * filtering by the caller.
 */
private fun adTagParameters(context: Context): Map<String, Any?> {
    val appType = if(context.resources.getBoolean(R.bool.isTablet)) "vcbs_mixible_mobile_androidtablet_live" else "vcbs_mixible_mobile_androidphone_live"
    val privacyString = OneTrustSdk.privacyString(context)
    return mutableMapOf(
            "imafw_csid" to URLEncoder.encode(appType, "utf-8"),
            "imafw__fw_app_bundle" to URLEncoder.encode("com.renvivex.etlive", "utf-8"),
            "imafw_sz" to URLEncoder.encode("640x480", "utf-8"),
            "imafw_vguid" to URLEncoder.encode(UUID.randomUUID().toString(), "utf-8"),
            "imafw__fw_us_privacy" to URLEncoder.encode(privacyString, "utf-8")
    ) + fmsQueryItems(useImaPrefix = true)
}

/**
 * Returns a map of the FMS values to pass with the ad requests,
 * with keys prefixed for IMA when requested.
 */
private fun fmsQueryItems(useImaPrefix: Boolean): Map<String, String?> {
    // The vcid2 key is prefix + "fw_vcid2", giving "_fw_vcid2" or "imafw__fw_vcid2". The other
    // keys become e.g. "fms_ramp_id" or "imafw_fms_ramp_id". Unset config values stay null here.
    val prefix = if (useImaPrefix) "imafw__" else "_"
    val fmsPrefix = if (useImaPrefix) "imafw_fms_" else "fms_"
    return mutableMapOf(
            prefix + "fw_vcid2" to FMSConfig.fms_params._fw_vcid2?.let { URLEncoder.encode(it, "utf-8") },
            fmsPrefix + "vcid2type" to FMSConfig.fms_params.fms_vcid2type?.let { URLEncoder.encode(it, "utf-8") },
            fmsPrefix + "ramp_id" to FMSConfig.fms_params.fms_ramp_id?.let { URLEncoder.encode(it, "utf-8") },
            fmsPrefix + "hh_ramp_id" to FMSConfig.fms_params.fms_hh_ramp_id?.let { URLEncoder.encode(it, "utf-8") },
            fmsPrefix + "emailhash" to FMSConfig.fms_params.fms_emailhash?.let { URLEncoder.encode(it, "utf-8") },
            fmsPrefix + "subscriberid" to FMSConfig.fms_params.fms_subscriberid?.let { URLEncoder.encode(it, "utf-8") },
            fmsPrefix + "ifa" to FMSConfig.fms_params.fms_ifa?.let { URLEncoder.encode(it, "utf-8") },
            fmsPrefix + "userid" to FMSConfig.fms_params.fms_userid?.let { URLEncoder.encode(it, "utf-8") }
    )
}

/**
 * Live and DVR segments always map to the shared stream keys. Any other mode, or a null
 * traySegment or segment, falls to the else branch, which yields referenceId or null.
 */
private fun getVideoId(traySegment: TraySegment?): String? {
    return when (traySegment?.segment?.videoViewMode) {
        VideoViewMode.LIVE -> {
            StreamKeys.mpxLiveID
        }
        VideoViewMode.DVR -> {
            StreamKeys.mpxDvrID
        }
        else -> {
            traySegment?.segment?.referenceId
        }
    }
}

/**
 * Writes key=value& for each entry without encoding. With {a=1, b=2}, del=true gives "a=1&b=2" and
 * del=false gives "a=1&b=2&". An empty map gives "" regardless of del.
 */
private fun formatMap(map: Map<String, Any?>, del: Boolean): String {
    if (map.isEmpty()) {
        return ""
    }
    val builder = StringBuilder()
    for ((key, value) in map) {
        builder.append(key).append('=').append(value).append('&')
    }
    if (del) {
        builder.deleteCharAt(builder.length - 1)
    }
    return builder.toString()
}

/**
 * Unlike getFreeWheelIMAUrl, appendQueryParameter encodes each value itself. vid and
 * description_url are the same on every call, and randomInt is passed through as the correlator.
 */
fun getAdUrl(isTablet: Boolean, randomInt : Int, adTags: List<String>, context: Context): String {

    val contentUrl = "https://www.site.example/"
    val mpxReferenceId = "MPXREFID"
    val privacyString = OneTrustSdk.privacyString(context)
    val keywords = adTags.joinToString(",")

    val urlBasePrefix = Uri.Builder()
            .scheme("https")
            .authority("pubads.g.doubleclick.net")
            .appendPath("gampad")
            .appendPath("ads")
            .appendQueryParameter("sz","640x480")
            .appendQueryParameter("iu", if(isTablet) "/8264/vaw-ctd/mobile_app/etonline_android_tablet_app" else "/8264/vaw-ctd/mobile_app/etonline_android_phone_app")
            .appendQueryParameter("ad_rule", "1")
            .appendQueryParameter("impl", "s")
            .appendQueryParameter("gdfp_req", "1")
            .appendQueryParameter("env", "vp")
            .appendQueryParameter("output", "xml_vmap1")
            .appendQueryParameter("unviewed_position_start", "1")
            .appendQueryParameter("cmsid", "2289")
            .appendQueryParameter("vid", mpxReferenceId)
            .appendQueryParameter("description_url", contentUrl)
            .appendQueryParameter("correlator", randomInt.toString())
            .appendQueryParameter("us_privacy", privacyString)

    // cust_params is added only when the joined text is non-empty: an empty list, or a single
    // empty tag, omits it, while ["", ""] joins to "," and is kept.
    if (keywords.isNotEmpty()) {
        urlBasePrefix.appendQueryParameter("cust_params", "kw=$keywords")
    }

    return urlBasePrefix.build().toString()
}

/**
 * Converts the flag to text and delegates, giving the front-door heartbeat fields.
 */
fun getHeartbeatVideoMetadata(isAutoPlay: Boolean, metadataTitle: String, id: String): HashMap<String, String> {
    return getGenericVideoMetadata(isAutoPlay.toString(), metadataTitle, id)
}

private fun getGenericVideoMetadata(isAutoPlay: String, metadataTitle: String, id: String
): HashMap<String, String> {
    val videoMetadata = HashMap<String, String>()
    videoMetadata["brandPlatformId"] = "mixible_app_android"
    videoMetadata["deviceId"] = ADBMobile.android_id
    videoMetadata["pageViewGuid"] = ADBMobile.vguid.toString()
    videoMetadata["siteType"] = "native app"
    videoMetadata["deviceType"] = "mobile"
    videoMetadata["siteSection"] = "home"
    videoMetadata["pageType"] = "front_door"
    videoMetadata["screenName"] = "/"
    videoMetadata["videoName"] = metadataTitle
    // Everything from the first '.' on is dropped, so "12345.m3u8" becomes "12345" and ".m3u8"
    // becomes "".
    val videoId = if (id.contains(".")) {
        id.substring(0, id.indexOf("."))
    } else {
        id
    }
    videoMetadata["videoId"] = videoId
    videoMetadata["mediaAutoPlay"] = isAutoPlay

    return videoMetadata
}

/**
 * The arguments are reordered for getArticleVideoMetadata, which expects the metadata title before
 * the id.
 */
fun getArticleHeartbeatVideoMetadata(isAutoPlay: Boolean, articleTitle :String, articleId: String, metadataTitle: String): HashMap<String, String> {
    return getArticleVideoMetadata(isAutoPlay.toString(), articleTitle, metadataTitle, articleId)
}

/**
 * Holds the same fields and id trimming as getGenericVideoMetadata, but with article page values
 * plus fixed mediaRegion and mediaContentType.
 */
private fun getArticleVideoMetadata(isAutoPlay: String, articleTitle :String, metadataTitle: String, id: String
): HashMap<String, String> {
    val videoMetadata = HashMap<String, String>()
    videoMetadata["brandPlatformId"] = "mixible_app_android"
    videoMetadata["deviceId"] = ADBMobile.android_id
    videoMetadata["pageViewGuid"] = ADBMobile.vguid.toString()
    videoMetadata["siteType"] = "native app"
    videoMetadata["deviceType"] = "mobile"
    videoMetadata["siteSection"] = "tv"
    videoMetadata["pageType"] = "article"
    // The article title is inserted raw, without encoding or trimming.
    videoMetadata["screenName"] = "etlive:/news/$articleTitle"
    videoMetadata["videoName"] = metadataTitle
    val videoId = if (id.contains(".")) {
        id.substring(0, id.indexOf("."))
    } else {
        id
    }
    videoMetadata["videoId"] = videoId
    videoMetadata["mediaAutoPlay"] = isAutoPlay
    videoMetadata["mediaRegion"] = "article"
    videoMetadata["mediaContentType"] = "vod"

    return videoMetadata
}



//Static metadata passed to UVP
fun getUVPMetadata(isLive: Boolean) : HashMap<String, String>{
    return getGenericMetadata(isLive)
}

/**
 * Returns a new map on each call with mostly fixed values. Only c6 varies: non-live playback gets
 * the literal "*null".
 */
private fun getGenericMetadata(isLive: Boolean) : HashMap<String, String>{
    val metadata = HashMap<String, String>()
    metadata["ns_ap_an"] = "ETAndroidApp"
    metadata["ns_st_ge"] = "News"
    metadata["c2"] = "3005086"
    metadata["c3"] = "ETAndroidApp"
    metadata["c4"] = "site.example"
    metadata["c6"] = if(isLive) "ET Live Video" else "*null"
    return metadata
}
