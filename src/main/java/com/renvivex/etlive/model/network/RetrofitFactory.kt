/*
 * Builds the ApiService client against a fixed base URL with a Moshi converter; each call creates
 * a new Retrofit instance.
 */
package com.renvivex.etlive.model.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitFactory {
    private const val BASE_URL = "https://api.streaming-service.example"

    fun makeApiService(): ApiService {
        // The client is built but not attached to Retrofit
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(FakeAPI())

        // Endpoint paths in ApiService begin with a slash, so they resolve from the host root of
        // BASE_URL.
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
