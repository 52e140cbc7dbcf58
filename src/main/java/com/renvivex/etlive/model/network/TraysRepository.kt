/*
 * Fetches settings, playlist categories, DVR and VOD feeds through the Retrofit service built by
 * RetrofitFactory, parses each response body, and reports back through callbacks supplied by the
 * caller. Every request is enqueued asynchronously. A network failure, a missing body, a null
 * parse result or an empty list each ends in one completion call carrying an error message instead
 * of data. Parsing is handed to AndroidSettingsParser, MobileCategoriesParser and TraysParser, and
 * each body that is read is closed after the callbacks return.
 */
package com.renvivex.etlive.model.network

import com.renvivex.etlive.model.ETLiveTray
import com.renvivex.etlive.model.MobileCategory
import okhttp3.ResponseBody
import okio.BufferedSource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.io.InputStream

/**
 * This repository handles the network request for all remote data
 *
 * Its methods use a Retrofit service to request the data from the remote source
 * This class is also responsible for invoking methods to parse the data
 * */
class TraysRepository {

    private val apiService = RetrofitFactory.makeApiService()

    /**
     * On each path that returns, settingsResponse is called before configsParsed. settingsResponse
     * receives null on a network failure or a missing body, and otherwise receives a stream over a
     * copy of the raw body.
     */
    fun getSettings(
        settingsResponse: (settingsInputStream: InputStream?) -> Unit,
        configsParsed: () -> Unit
    ) {
        apiService.getSettings().enqueue(
            object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // data request failure
                    settingsResponse.invoke(null)
                    configsParsed.invoke()
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    val responseBody = response.body()
                    if(responseBody != null) {
                        val source: BufferedSource = responseBody.source()
                        // request(Long.MAX_VALUE) pulls the whole body into source.buffer, so the
                        // clone below is a complete copy. AndroidSettingsParser then reads the
                        // original source while the copy stays readable for settingsResponse.
                        source.request(Long.MAX_VALUE)
                        val buffered = source.buffer.clone()
                        AndroidSettingsParser.parse(source)

                        settingsResponse.invoke(buffered.inputStream())
                        configsParsed.invoke()
                        // Closing here does not affect the stream already handed to
                        // settingsResponse, because that stream reads the cloned buffer rather
                        // than the network source.
                        responseBody.close()
                    } else {
                        defaultSettings(settingsResponse, configsParsed)
                    }
                }

            }
        )
    }

    private fun defaultSettings(
        settingsResponse: (settingsInputStream: InputStream?) -> Unit,
        configsParsed: () -> Unit
    ) {
        settingsResponse.invoke(null)
        configsParsed.invoke()
    }

    /**
     * The callback receives either a non-null list with a null error or a null list with a
     * message.
     */
    fun getPlaylists(complete: (list: List<MobileCategory>?, err: String?) -> Unit) {
        apiService.getPlaylists().enqueue(
            object : Callback<ResponseBody> {
                // The Throwable is discarded, and only a fixed message reaches the caller.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    complete.invoke(null, "Failed to get a response from API for Playlists")
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // A null body, such as a non-2xx status, is reported the same way as a
                    // network failure.
                    response.body()?.let {
                        val source: BufferedSource = it.source()
                        val playlists = MobileCategoriesParser.parseMobileCategories(source)
                        // complete returns Unit, so the elvis branch runs only when the parser
                        // returned null, not after a successful call.
                        playlists?.let {
                            Timber.tag("TestingNetwork").d("SUCCESSFUL PLAYLIST MOBILE CATEGORIES PARSE!")
                            complete.invoke(playlists, null)
                        } ?: complete.invoke(null, "Got Response but list was null")
                        it.close()
                    } ?: complete.invoke(null, "Failed to get a response from API for Playlists")
                }
            }
        )
    }

    fun getDVR(complete: (dvr: ETLiveTray?, err: String?) -> Unit) {
        apiService.getDVR().enqueue(
            object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    complete.invoke(null, "Failed to get response from API for DVR")
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    response.body()?.let {
                        val source: BufferedSource = it.source()
                        // true marks every parsed tray as DVR. Only the first tray of the response
                        // is passed on, and any later trays are discarded.
                        val dvrList = TraysParser.parse(source, true)
                        dvrList?.let {
                            Timber.tag("TestingNetwork").d("SUCCESSFUL DVR PARSE!")
                            if(dvrList.isNotEmpty()) {
                                complete.invoke(dvrList[0], null)
                            } else {
                                complete.invoke(null, "DVR List wasn't null but was empty")
                            }
                        } ?: complete.invoke(null, "DVR List was null")
                        it.close()
                    } ?: complete.invoke(null, "Failed to get response from API for DVR")
                }
            }
        )
    }

    fun getVOD(complete: (vod: List<ETLiveTray>?, err: String?) -> Unit) {
        apiService.getVOD().enqueue(
            object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    complete.invoke(null, "Failed to get response from API for VOD")
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    response.body()?.let {
                        val source: BufferedSource = it.source()
                        // false marks the trays as VOD. Unlike getDVR, every tray is passed on,
                        // but an empty list is still reported as an error.
                        val vodList = TraysParser.parse(source, false)
                        vodList?.let {
                            Timber.tag("TestingNetwork").d("SUCCESSFUL VOD PARSE!")
                            if(vodList.isNotEmpty()) {
                                complete.invoke(vodList, null)
                            } else {
                                complete.invoke(null, "VOD List wasn't null but was empty")
                            }
                        } ?: complete.invoke(null, "VOD List was null")
                        it.close()
                    } ?: complete.invoke(null, "Failed to get response from API for VOD")

                }
            }
        )
    }

}
