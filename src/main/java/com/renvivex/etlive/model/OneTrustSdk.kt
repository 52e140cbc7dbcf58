/*
 * Wraps the OneTrust headless consent SDK. initialize starts it with a fixed storage location,
 * domain ID and English language, showPreferenceCenter opens the consent screen for an activity,
 * and privacyString reads the IAB US privacy string from the default SharedPreferences. Each call
 * builds a new OTPublishersHeadlessSDK from the context it is given, and the object keeps no state
 * of its own.
 */
package com.renvivex.etlive.model

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import timber.log.Timber

object OneTrustSdk {

    private const val storageLocation = "cdn.cookielaw.org"
    private const val domainId = "ONETRUST_DOMAIN_ID_PLACEHOLDER"

    fun initialize(context: Context) {
        OTPublishersHeadlessSDK(context)
            .startSDK(
                storageLocation,
                domainId,
                "en",
                null,
                object : OTCallback {
                    // Success and failure are both only logged at verbose level. Nothing retries,
                    // and the app keeps running either way.
                    override fun onSuccess(resp: OTResponse) {
                        Timber.v("OneTrust startSDK Success")
                    }

                    override fun onFailure(resp: OTResponse) {
                        Timber.v(
                            "OneTrust startSDK failure errorCode=${resp.responseCode} " +
                                "errorDetails=${resp.responseMessage}"
                        )
                    }
                }
            )
    }

    fun showPreferenceCenter(activity: AppCompatActivity) {
        OTPublishersHeadlessSDK(activity).showPreferenceCenterUI(activity)
    }

    /**
     * Reads the IAB US privacy string from the default SharedPreferences, or "" if not set
     */
    fun privacyString(context: Context): String {
        // A missing key gives "" rather than null, so callers always receive a non-null string.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("IABUSPrivacy_String", null)
            ?: ""
    }
}
