/*
 * Builds ApiService instances, building a new Retrofit on each call. The base URL comes from a
 * system property when set, otherwise from the staging or production constant chosen by the
 * SubApplication flag at call time. The FMS builder adds KotlinJsonAdapterFactory so Kotlin
 * classes can be serialised by reflection, while the main builder uses Moshi's defaults.
 */
package com.renvivex.etlive.model.network.home

import com.renvivex.etlive.app.SubApplication
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitFactory {

    private class BasicAuthInterceptor(user: String, password: String) : Interceptor {
        private val credentials: String

        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            request = request.newBuilder().header("Authorization", credentials).build()
            return chain.proceed(request)
        }

        init {
            credentials = Credentials.basic(user, password)
        }
    }

    fun makeApiService(): ApiService {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("etlive.api.url", if (SubApplication.getINSTANCE().getDevStageEndpointsShow()) BASE_URL_DEV else BASE_URL))
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun makeApiServiceFMS(): ApiService {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("etlive.fms.url", if (SubApplication.getINSTANCE().getDevStageEndpointsShow()) FMS_BASE_URL_DEV else FMS_BASE_URL_PROD))
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(ApiService::class.java)
    }

    // URLs
    private const val BASE_URL = "https://api.media-app.example"

    /**
     * ApiService paths start with "/", so they resolve against the host root; any path segment
     * added to these base URLs would be dropped.
     */
    private const val BASE_URL_DEV = "https://stage-api.media-app.example"
    private const val FMS_BASE_URL_PROD ="https://fms.feature-lookup.example"
    private const val FMS_BASE_URL_DEV ="https://fms.dev.feature-lookup.example"
}
