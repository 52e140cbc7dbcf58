/*
 * Builds SettingsActivity directly and checks each button by the intent it starts, which is read
 * from the shadow's queue of started activities after the main looper has idled. Tests that need
 * an app to handle an implicit intent add one to the shadow package manager first, so intent
 * resolution has something to find. The last test clears the local-backend URL properties and
 * reads the base URL of each Retrofit service by reflection, to see which endpoints
 * RetrofitFactory picks with the stage switch off and on.
 */
package com.renvivex.etlive.view

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.renvivex.etlive.AppHarness
import com.renvivex.etlive.AppTestBase
import com.renvivex.etlive.R
import com.renvivex.etlive.app.SubApplication
import com.renvivex.etlive.model.OneTrustSdk
import com.renvivex.etlive.model.network.home.RetrofitFactory
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

/** Settings: legal pages in the web view, e-mail and rate links, version label, stage switch. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestBase() {
    /**
     * setup() runs create, start and resume, so the views exist and listeners are set before a
     * click.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Idling after the click runs anything the click posted. nextStartedActivity also removes the
     * intent from the queue, so successive clicks each return their own intent, or null when
     * nothing was started.
     */
    private fun SettingsActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    /** Lets the package manager resolve the intent to an app of the given package. */
    private fun install(pkg: String, action: String, scheme: String) {
        // Only the package and the intent filter matter for resolution; the class name is
        // arbitrary.
        val component = ComponentName(pkg, "$pkg.Main")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        // CATEGORY_DEFAULT is needed because startActivity with an implicit intent matches only
        // filters that carry the default category.
        packageManager.addIntentFilterForActivity(component,
            IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test
    fun theHomeCogOpensSettings() {
        // The cog is in MainActivity's Home header, so the whole app is launched rather than
        // Settings alone.
        val controller = AppHarness.launch(null)
        val activity = controller.get()
        activity.findViewById<View>(R.id.uvp_header_settings_cog).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        controller.pause().stop().destroy()
    }

    @Test
    fun legalButtonsOpenTheirPagesInTheWebView() {
        // The version label's exact text is checked as well.
        val activity = settings()
        assertEquals("Android Version: 3.0.1", activity.findViewById<TextView>(R.id.settings_version_num).text.toString())
        for ((button, page) in listOf(R.id.bt_terms_of_use to R.string.terms_of_use_url,
                R.id.bt_privacy_policy to R.string.privacy_policy_url,
                R.id.bt_cookies_policy to R.string.cookies_policy,
                R.id.bt_closed_captioning to R.string.closed_captioning)) {
            val url = activity.getString(page)
            val intent = activity.click(button)!!
            assertEquals(WebviewActivity::class.java.name, intent.component?.className)
            assertEquals(url, intent.getStringExtra("URL"))
            // The WebviewActivity is built from the very intent Settings started, so it receives
            // the same URL extra it would on a device.
            val web = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
            assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.webview_page)).lastLoadedUrl)
        }
        // the action bar's back button leaves Settings
        (activity.supportActionBar!!.customView.findViewById<View>(R.id.settings_appbar_back_button)).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun doNotSellOpensTheConsentCentre() {
        val activity = settings()
        // Only the third character changes between the two strings, from N to Y.
        assertEquals("1YNN", OneTrustSdk.privacyString(activity))
        activity.click(R.id.bt_ca_do_not_sell)
        // the consent centre's choice: opted out of sale
        assertEquals("1YYN", OneTrustSdk.privacyString(activity))
    }

    @Test
    fun emailButtonsWriteToTheirAddressesWhenAMailAppIsThere() {
        val activity = settings()
        // no mail app: the tap does nothing
        assertNull(activity.click(R.id.bt_submit_question))

        // From here on a mailto handler exists, so each button starts its intent instead of doing
        // nothing.
        install("mail.app", Intent.ACTION_SENDTO, "mailto")
        for ((button, address) in listOf(R.id.bt_submit_question to R.string.submit_a_question_email_address,
                R.id.bt_send_feedback to R.string.send_feedback_email_address)) {
            val intent = activity.click(button)!!
            assertEquals(Intent.ACTION_SENDTO, intent.action)
            assertEquals(Uri.parse("mailto:"), intent.data)
            // EXTRA_EMAIL holds exactly one address, the one from the button's string resource.
            assertArrayEquals(arrayOf(activity.getString(address)), intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        }
    }

    @Test
    fun rateButtonOpensTheStoreOrElseItsWebPage() {
        val activity = settings()
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves, as on a device. Here only a browser is installed, so the market URI fails and
        // the button falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        install("browser.app", Intent.ACTION_VIEW, "http")
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.renvivex.etlive"),
            activity.click(R.id.bt_rate_app)!!.data)

        // Once a market handler is installed, the same button starts the market URI instead.
        install("store.app", Intent.ACTION_VIEW, "market")
        assertEquals(Uri.parse("market://details?id=com.renvivex.etlive"), activity.click(R.id.bt_rate_app)!!.data)
    }

    /**
     * Retrofit.create returns a dynamic proxy whose invocation handler keeps its Retrofit instance
     * in the enclosing-instance field this$0, which is read here after setAccessible.
     */
    private fun baseUrl(service: Any): String {
        // the Retrofit instance behind the service proxy
        val handler = Proxy.getInvocationHandler(service)
        val retrofit = handler.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(handler)
        return (retrofit as Retrofit).baseUrl().toString()
    }

    @Test
    fun stageSwitchChoosesTheEndpointsOfTheNextStart() {
        val activity = settings()
        val checkBox = activity.findViewById<CheckBox>(R.id.checkbox_endpoints)
        // the process is killed 1.5 s after a tap: the clock is not advanced here
        checkBox.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The label follows the flag: it reads Enable while the flag is on and Disable while it is
        // off.
        assertTrue(SubApplication.getINSTANCE().getDevStageEndpointsShow())
        assertEquals("Stage Development Endpoints Enable", checkBox.text.toString())
        checkBox.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SubApplication.getINSTANCE().getDevStageEndpointsShow())
        assertEquals("Stage Development Endpoints Disable", checkBox.text.toString())

        // clearProperty returns the old value, which the finally block restores so that later
        // tests in the class still reach the local backend; without the property the factories use
        // their own endpoints.
        val api = System.clearProperty("etlive.api.url")
        val fms = System.clearProperty("etlive.fms.url")
        try {
            assertEquals("https://api.media-app.example/", baseUrl(RetrofitFactory.makeApiService()))
            assertEquals("https://fms.feature-lookup.example/", baseUrl(RetrofitFactory.makeApiServiceFMS()))
            // The factories are called again after the flag is set, so they read the flag on each
            // call rather than once.
            SubApplication.getINSTANCE().setDevStageEndpointsShow(true)
            assertEquals("https://stage-api.media-app.example/", baseUrl(RetrofitFactory.makeApiService()))
            assertEquals("https://fms.dev.feature-lookup.example/", baseUrl(RetrofitFactory.makeApiServiceFMS()))
        } finally {
            System.setProperty("etlive.api.url", api)
            System.setProperty("etlive.fms.url", fms)
        }
    }
}
