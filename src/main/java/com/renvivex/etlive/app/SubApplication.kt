/*
 * Application subclass whose onCreate plants a Timber tree, loads the player's tracking
 * configuration, starts the Adobe Mobile extensions, records a start time, and publishes itself
 * through a static accessor. It then starts comScore and OneTrust. Other code reaches the instance
 * through getINSTANCE, which throws until onCreate has stored it. A private preference file holds
 * a developer flag for stage endpoints.
 */
package com.renvivex.etlive.app

import android.app.Application
import android.content.Context
import com.adobe.marketing.mobile.Assurance
import com.adobe.marketing.mobile.Audience
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.InvalidInitException
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.Signal
import com.renvivex.etlive.model.OneTrustSdk
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import timber.log.Timber

class SubApplication : Application() {
    private val uvpApi = UVPAPI.getInstance()

    var startTime: Long = 0

    override fun onCreate() {
        super.onCreate()

        Timber.plant(CrashlyticsTimberTree())
        // The tracking URL is read from a JVM system property, and the literal is used only when
        // that property is unset.
        uvpApi.loadTrackingConfiguration(System.getProperty("etlive.tracking.url", "https://tags.tiqcdn.com/utag/YOUR_ACCOUNT/YOUR_PROFILE/prod/utag.js"), this, true, null)
        startTime = System.currentTimeMillis()
        adobeSetUp()
        // The instance is stored only after the tracking and Adobe setup, so a getINSTANCE call
        // made during those steps throws.
        INSTANCE = this
        val configuration = PublisherConfiguration.Builder()
                .publisherId("YOUR_COMSCORE_PUBLISHER_ID")
                .build()
        Analytics.getConfiguration().addClient(configuration)
        Analytics.start(applicationContext)

        OneTrustSdk.initialize(this)

    }


    private fun adobeSetUp() {

        MobileCore.setApplication(this)

        // An InvalidInitException from any registration stops the remaining Adobe steps and is
        // only logged, and onCreate still goes on to comScore and OneTrust.
        try {
            Assurance.registerExtension()
            Audience.registerExtension()
            com.adobe.marketing.mobile.Analytics.registerExtension()
            Identity.registerExtension()
            Lifecycle.registerExtension()
            Signal.registerExtension()
            // Configuration by app ID runs in the start callback, after every extension above has
            // been registered.
            MobileCore.start {
                MobileCore.configureWithAppID("YOUR_ADOBE_LAUNCH_APP_ID")
            }
        } catch (e: InvalidInitException) {
            Timber.e(e, "Adobe initialization failed")
        }
    }

    companion object {
        private var INSTANCE: SubApplication? = null

        //This serves as a central state for the Application and provides Application context
        @Synchronized
        fun getINSTANCE(): SubApplication = INSTANCE
                ?: throw UninitializedPropertyAccessException("lateinit property INSTANCE has not been initialized")
    }


    /**
     * Returns true when the flag has never been written.
     */
    fun getDevStageEndpointsShow(): Boolean =
            getSharedPreferences("dev_sf", Context.MODE_PRIVATE).getBoolean("stage_endpoints", true)


    fun setDevStageEndpointsShow(showStageEndpoints: Boolean) {
        getSharedPreferences("dev_sf", Context.MODE_PRIVATE).edit().putBoolean("stage_endpoints", showStageEndpoints)
                .apply()
    }


}
