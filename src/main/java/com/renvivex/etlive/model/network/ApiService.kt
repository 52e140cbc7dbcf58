/*
 * Retrofit interface declaring four GET endpoints for playlists and Android settings. Each method
 * returns an unexecuted Call of a raw ResponseBody, so the caller executes or enqueues it, then
 * parses and closes the body itself.
 */
package com.renvivex.etlive.model.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

interface ApiService {
    /**
     * all playlists
     */
    @GET("/api/v1/playlists")
    fun getPlaylists(): Call<ResponseBody>

    /**
     * DVR playlist only
     */
    @GET("/api/v1/playlists/dvronly")
    fun getDVR(): Call<ResponseBody>

    /**
     * VOD playlist only
     */
    @GET("/api/v1/playlists/vodonly")
    fun getVOD(): Call<ResponseBody>

    /**
     * Settings
     */
    @GET("/api/v1/settings/android")
    fun getSettings(): Call<ResponseBody>
}
