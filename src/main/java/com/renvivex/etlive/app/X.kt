/*
 * Top-level extension helpers. Moshi JsonReader loops wrap the begin and end calls around a
 * per-element body. UVPAPI wrappers drive one player under the fixed id "androidPlayer", alongside
 * small list, null and layout utilities. Each play variant first destroys any player with that id,
 * creates and subscribes a new one, then sets up ads, replaces the playlist and starts playback.
 * Pause and resume toggle background mode with surface release on that same player, and
 * UVPAPIException is printed rather than rethrown.
 */
package com.renvivex.etlive.app

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.renvivex.etlive.view.UVP
import com.galsavio.android.uvp.player.dao.ResourceConfigurationInterface
import com.galsavio.android.uvp.player.event.dao.EventHandlerInterface
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import com.galsavio.android.uvp.player.uvp_api.UVPAPIException
import com.squareup.moshi.JsonReader

/**
 * The body must consume one name and its value on each call, or the reader never advances past
 * hasNext.
 */
inline fun JsonReader.readObject(crossinline body: () -> Unit) {
    beginObject()
    while (hasNext())
        body()
    endObject()
}

/**
 * The body must consume exactly one element per call for the loop to reach endArray.
 */
inline fun JsonReader.readArray(crossinline body: () -> Unit) {
    beginArray()
    while (hasNext())
        body()
    endArray()
}

// body receives true only for the first element; null results are skipped
inline fun <T> JsonReader.readArrayToList(crossinline body: (Boolean) -> T?): List<T> {
    var first = true
    val list = mutableListOf<T>()
    beginArray()
    while (hasNext()) {
        body(first)?.let(list::add)
        // For an array of three elements, body receives true, false, false.
        first = false
    }
    endArray()
    return list
}

/**
 * Because the catch returns, the also block runs only when destroy, creation and subscription all
 * succeed. Old resources and custom ad parameters are cleared before the new configuration is
 * added. resourceConfiguration is invoked only at that point.
 */
inline fun UVPAPI.play(view: View,
                       adView: ViewGroup,
                       eventInterface: EventHandlerInterface,
                       resourceConfiguration: () -> ResourceConfigurationInterface) {
    // Any UVPAPIException from teardown, creation or subscription is printed and ends the setup.
    try {
        // Tears down any player already using this id before one is created under it again.
        destroy("androidPlayer")
        createInlinePlayer("androidPlayer", view)
        subscribeToEvents(eventInterface)
    } catch (e: UVPAPIException) {
        e.printStackTrace()
        return
    }.also {
        setVideoScalingModeCropping("androidPlayer", false)
        setAdContainer("androidPlayer", adView)
        clearResourcesFromPlaylist("androidPlayer")
        clearCustomAdParameters("androidPlayer")
        addResourcesToPlaylist("androidPlayer", resourceConfiguration())
        playResources("androidPlayer")
    }
}

/**
 * Same setup sequence as play, after which UVP is told that the home video is playing.
 */
inline fun UVPAPI.playHomeVideo(view: View,
                                adView: ViewGroup,
                                eventInterface: EventHandlerInterface,
                                resourceConfiguration: () -> ResourceConfigurationInterface) {
    try {
        destroy("androidPlayer")
        createInlinePlayer("androidPlayer", view)
        subscribeToEvents(eventInterface)
    } catch (e: UVPAPIException) {
        e.printStackTrace()
        return
    }.also {
        setVideoScalingModeCropping("androidPlayer", false)
        setAdContainer("androidPlayer", adView)
        clearResourcesFromPlaylist("androidPlayer")
        clearCustomAdParameters("androidPlayer")
        addResourcesToPlaylist("androidPlayer", resourceConfiguration())
        playResources("androidPlayer")
        UVP.setHomeVideoPlaying()
    }
}


/**
 * Same setup sequence as play, after which UVP records the article title and id of the playing
 * video.
 */
inline fun UVPAPI.playNewsVideo(articleTitle: String,
                                articleId: String,
                                view: View,
                                adView: ViewGroup,
                                eventInterface: EventHandlerInterface,
                                resourceConfiguration: () -> ResourceConfigurationInterface) {
    try {
        destroy("androidPlayer")
        createInlinePlayer("androidPlayer", view)
        subscribeToEvents(eventInterface)
    } catch (e: UVPAPIException) {
        e.printStackTrace()
        return
    }.also {
        setVideoScalingModeCropping("androidPlayer", false)
        setAdContainer("androidPlayer", adView)
        clearResourcesFromPlaylist("androidPlayer")
        clearCustomAdParameters("androidPlayer")
        addResourcesToPlaylist("androidPlayer", resourceConfiguration())
        playResources("androidPlayer")
        UVP.setArticleVideoPlaying(articleTitle, articleId)
    }
}


/**
 * Passing true moves the player to background mode and hands it the surface to release.
 */
inline fun UVPAPI.pause(surfaceView: SurfaceView) {
    try {
        setBackgroundWithSurfaceRelease("androidPlayer", true, surfaceView)
    } catch (e: UVPAPIException) {
        e.printStackTrace()
    }
}

/**
 * Passing false brings the player back from background, and autoPlay decides whether playback
 * restarts.
 */
inline fun UVPAPI.resume(surfaceView: SurfaceView, autoPlay: Boolean) {
    try {
        setBackgroundWithSurfaceRelease("androidPlayer", false, autoPlay, surfaceView)
    } catch (e: UVPAPIException) {
        e.printStackTrace()
    }
}

/**
 * The player is notified it is done before being destroyed, and an exception from either call is
 * only printed.
 */
fun UVPAPI.destroy() {
    try {
        notifyDone("androidPlayer")
        destroy("androidPlayer")
    } catch (e: UVPAPIException) {
        e.printStackTrace()
    }
}


/**
 * body gets the first matching index and is skipped when the element is absent, so for [a, b, a]
 * and a it runs once with 0.
 */
inline fun <T : Any> List<T>.safeIndexOf(element: T, body: (index: Int) -> Unit) {
    indexOf(element).takeIf { it != -1 }?.let {
        body(it)
    }
}

// Runs block only when both values are non-null
inline fun <T1 : Any, T2 : Any, R : Any> guardLet(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? =
    if (p1 != null && p2 != null) block(p1, p2)
    else null

/**
 * The listener removes itself before calling f, so f runs once on the next global layout pass even
 * if f triggers another layout.
 */
inline fun View.doAfterLayout(crossinline f: () -> Unit) {
    val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            f()
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
}
