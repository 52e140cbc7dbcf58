/*
 * Fetches settings, playlists, DVR and VOD content through the API service and delivers the parsed
 * results to caller-supplied callbacks. Every call is enqueued asynchronously, and each callback
 * is invoked once per request, with null on network failure, on a missing body, or when parsing
 * gives nothing usable. Settings are handed back as a raw stream after being parsed, playlists go
 * through MobileCategoriesParser, and DVR and VOD bodies go through TraysParser with isDVR set to
 * true or false. Each response body is closed once its callback has returned.
 */
package com.renvivex.etlive.model.network.home

import com.renvivex.etlive.model.ETLiveTray
import com.renvivex.etlive.model.MobileCategory
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.io.InputStream

class TraysRepository {
    /**
     * Created once per repository instance and used by all four requests.
     */
    private val apiService: ApiService = RetrofitFactory.makeApiService()

    companion object {
        // Upper bound on the number of items kept in each VOD tray.
        const val TOP_CAROUSEL = 100
    }

    fun getSettings(settingsResponse: ((InputStream?) -> Unit)) {
        val call: Call<ResponseBody> = apiService.getSettings()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                settingsResponse(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val responseBody = response.body()
                if (responseBody != null) {
                    val source = responseBody.source()
                    // Loads the whole body into the source's buffer, so the clone below copies all
                    // of it and not just the first chunk.
                    source.request(Long.MAX_VALUE)
                    // The clone is taken before AndroidSettingsParser reads the source, so the
                    // stream passed to the callback still holds every byte of the body.
                    val buffer = source.buffer.clone()
                    AndroidSettingsParser.parse(source)
                    settingsResponse(buffer.inputStream())
                    // Closed only after the callback has returned.
                    responseBody.close()
                } else {
                    defaultSettings(settingsResponse)
                }
            }
        })
    }

    private fun defaultSettings(settingsResponse: ((InputStream?) -> Unit)) {
        settingsResponse(null)
    }

    /**
     * Completes with null on failure, a missing body, or a null parse result; otherwise with the
     * parsed categories, which may be empty.
     */
    fun getPlaylists(complete: (List<MobileCategory>?) -> Unit) {
        val call: Call<ResponseBody> = apiService.getPlaylists()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.e(t, "Failed to get a response from API for Playlists")
                complete.invoke(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val responseBody = response.body()
                if (responseBody != null) {
                    val playlistCategories =
                        MobileCategoriesParser.parseMobileCategories(responseBody.source())
                    if (playlistCategories != null) {
                        Timber.tag("TestingNetwork")
                            .d("SUCCESSFUL PLAYLIST MOBILE CATEGORIES PARSE!")
                        complete.invoke(playlistCategories)
                    } else {
                        Timber.e("Got Response but list was null")
                        complete.invoke(null)
                    }
                    responseBody.close()
                } else complete.invoke(null)
            }

        })
    }

    /**
     * Only the first tray of the response is used; an empty response, a missing first tray or a
     * tray with no items all complete with null.
     */
    fun getDVR(complete: (ETLiveTray?) -> Unit) {
        val call: Call<ResponseBody> = apiService.getDVR()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.e(t, "Failed to get response from API for DVR")
                complete.invoke(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val responseBody = response.body()
                if (responseBody != null) {
                    // With isDVR set to true, the first valid segment of each tray is marked LIVE
                    // and the rest DVR.
                    val dvrTray = TraysParser.parse(responseBody.source(), true)?.firstOrNull()

                    if (dvrTray != null) {
                        Timber.tag("TestingNetwork").d("SUCCESSFUL DVR PARSE!")
                        if (dvrTray.items.isNotEmpty()) {
                            complete.invoke(dvrTray)
                        } else {
                            Timber.e("DVR List wasn't null but was empty")
                            complete.invoke(null)
                        }
                    } else {
                        Timber.e("DVR List was null")
                        complete.invoke(null)
                    }
                    responseBody.close()
                } else complete.invoke(null)
            }
        })
    }

    /**
     * Completes with every parsed tray, each cut down to TOP_CAROUSEL items, or with null when the
     * list is null or empty.
     */
    fun getVOD(complete: (List<ETLiveTray>?) -> Unit) {
        val call: Call<ResponseBody> = apiService.getVOD()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.e(t, "Failed to get response from API for VOD")
                complete.invoke(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val responseBody = response.body()
                if (responseBody != null) {
                    val vodList = TraysParser.parse(responseBody.source(), false)

                    if (vodList != null) {
                        Timber.tag("TestingNetwork").d("SUCCESSFUL VOD PARSE!")
                        if (vodList.isNotEmpty()) {
                            // A tray of 150 items keeps items 0 to 99; a tray of 100 or fewer is
                            // left unchanged.
                            vodList.forEachIndexed { index, tray ->
                                if (tray.items.size > TOP_CAROUSEL) {
                                    val modifiedList = tray.items.subList(0, TOP_CAROUSEL)
                                    // subList is only a view of the original list, so it is copied
                                    // into a new ArrayList before being stored back on the tray.
                                    vodList[index].items = modifiedList.toCollection(ArrayList())
                                }
                            }
                            complete.invoke(vodList)
                        } else {
                            Timber.e("VOD List wasn't null but was empty")
                            complete.invoke(null)
                        }
                    } else {
                        Timber.e("VOD List was null")
                        complete.invoke(null)
                    }
                    responseBody.close()
                } else complete.invoke(null)
            }
        })
    }
}
