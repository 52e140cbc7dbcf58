/*
 * Declares the Retrofit endpoints, each returning a raw ResponseBody call so callers parse bodies
 * themselves; RetrofitFactory builds this one interface against two different base URLs.
 */
package com.renvivex.etlive.model.network.home

import com.renvivex.etlive.model.fms.FMSLookup
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @GET("/api/v1/playlists")
    fun getPlaylists(): Call<ResponseBody>

    @GET("/api/v1/playlists/dvronly")
    fun getDVR(): Call<ResponseBody>

    @GET("/api/v1/playlists/vodonly")
    fun getVOD(): Call<ResponseBody>

    /**
     * The FMSLookup body is serialised by the converter factory of whichever Retrofit instance
     * created the service.
     */
    @POST("/lookup")
    @JvmSuppressWildcards
    fun postFMSLookupRequest(@Body requestBody: FMSLookup): Call<ResponseBody>

    @GET("/api/v1/settings/android")
    fun getSettings(): Call<ResponseBody>
}
