/*
 * Sends an FMSLookup through the FMS ApiService asynchronously. When a response has a body, it
 * parses that body into FMSConfig before calling complete with the singleton.
 */
package com.renvivex.etlive.model.network.fms

import com.renvivex.etlive.model.fms.FMSLookup
import com.renvivex.etlive.model.network.home.ApiService
import com.renvivex.etlive.model.network.home.RetrofitFactory
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class FMSRepository {
    private val apiService: ApiService = RetrofitFactory.makeApiServiceFMS()

    fun postFMSLookupRequest(fmsLookup: FMSLookup, complete: (config: FMSConfig) -> Unit) {
        val resultCall = apiService.postFMSLookupRequest(fmsLookup)
        // enqueue returns at once and the callback runs later, so complete fires only after
        // parsing and never on failure.
        resultCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body: ResponseBody? = response.body()
                // Retrofit gives a null body for non-2xx statuses, so an error status lands in the
                // else branch and complete is not called.
                if (body != null) {
                    FMSParser.parse(body.source())
                    complete(FMSConfig)
                    body.close()
                } else {
                    Timber.e("FMS response body was null")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.e(t, "FMS request failed")
            }
        })
    }
}
