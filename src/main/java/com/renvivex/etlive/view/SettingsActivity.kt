/*
 * Builds the settings screen. It applies the settings theme and a custom action bar with its own
 * back button, then binds each button to one of four actions: a URL from string resources opened
 * in WebviewActivity, the OneTrust preference center, an email draft, or the Play Store listing.
 * Each onCreate also shows a fixed version label and sends one Adobe MobileCore trackState call
 * with page metadata. A public handler for the endpoints checkbox stores the choice in
 * SubApplication, relabels the box, and ends the process 1.5 seconds later.
 */
package com.renvivex.etlive.view

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.adobe.marketing.mobile.MobileCore
import com.renvivex.etlive.R
import com.renvivex.etlive.app.SubApplication
import com.renvivex.etlive.model.OneTrustSdk
import com.renvivex.etlive.model.tracking.objects.ADBMobile
import java.util.HashMap
import kotlin.system.exitProcess

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read by sendToRateApp for the package name, so that method must not
     * run before onCreate or the lateinit read throws.
     */
    private lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so the inflated layout is styled with it.
        setTheme(R.style.SettingsTheme)
        setContentView(R.layout.activity_setting)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Custom display must be enabled, or the customView assigned below is not shown.
        supportActionBar?.setDisplayShowCustomEnabled(true)

        val layoutInflater: LayoutInflater = LayoutInflater.from(this)
        // Inflated with no parent, which the suppressed lint check warns about, because the action
        // bar takes the view through customView.
        @SuppressLint("InflateParams")
        val actionBarView: View = layoutInflater.inflate(R.layout.settings_actionbar, null)
        // The custom back image does the same as onSupportNavigateUp: both call onBackPressed.
        actionBarView.findViewById<ImageView>(R.id.settings_appbar_back_button).setOnClickListener {
            onBackPressed()
        }
        supportActionBar?.customView = actionBarView

        context = this

        //Link Buttons to Fallback Web Screen
        val termsOfUseButton: Button = findViewById(R.id.bt_terms_of_use)
        termsOfUseButton.setOnClickListener {
            sendToWeb(getString(R.string.terms_of_use_url))
        }
        val privacyPolicyButton: Button = findViewById(R.id.bt_privacy_policy)
        privacyPolicyButton.setOnClickListener {
            sendToWeb(getString(R.string.privacy_policy_url))
        }
        val cookiesPolicyButton: Button = findViewById(R.id.bt_cookies_policy)
        cookiesPolicyButton.setOnClickListener {
            sendToWeb(getString(R.string.cookies_policy))
        }
        val caDoNotSellButton: Button = findViewById(R.id.bt_ca_do_not_sell)
        caDoNotSellButton.setOnClickListener {
            OneTrustSdk.showPreferenceCenter(this)
        }
        val closedCaptionsButton: Button = findViewById(R.id.bt_closed_captioning)
        closedCaptionsButton.setOnClickListener {
            sendToWeb(getString(R.string.closed_captioning))
        }

        //Intent to initiate a Send Email to CBS Customer Service
        val submitAQuestionButton: Button = findViewById(R.id.bt_submit_question)
        submitAQuestionButton.setOnClickListener {
            // Each email button passes a one-element array, so the draft has a single recipient
            // taken from string resources.
            sendToCustomerServiceEmail(arrayOf(getString(R.string.submit_a_question_email_address)))
        }
        val sendFeedbackButton: Button = findViewById(R.id.bt_send_feedback)
        sendFeedbackButton.setOnClickListener {
            sendToCustomerServiceEmail(arrayOf(getString(R.string.send_feedback_email_address)))
        }

        //Show Rate App for ET Live
        val rateApplicationButton: Button = findViewById(R.id.bt_rate_app)
        rateApplicationButton.setOnClickListener {
            sendToRateApp()
        }

        //Show the Version label on the Settings page
        val versionLabel: TextView = findViewById(R.id.settings_version_num)
        // The version shown is a fixed literal, not one read from the installed package.
        versionLabel.text = String.format("Android Version: %s", "3.0.1")

        ///Send Analytics SettingsState (/android/etlive/setting)
        val settingsData = HashMap<String, String?>()
        settingsData["brandPlatformId"] = "mixible_app_android"
        settingsData["deviceId"] = ADBMobile.android_id
        // pageViewGuid is added only when the string form of vguid is non-empty. All other keys
        // are always sent.
        if (ADBMobile.vguid.toString().isNotEmpty()) {
            settingsData["pageViewGuid"] = ADBMobile.vguid.toString()
        }
        settingsData["siteType"] = "native app"
        settingsData["pageType"] = "settings"
        settingsData["deviceType"] = "mobile"
        settingsData["screenName"] = "settings/"
        // This runs on every onCreate, so an activity recreated after a configuration change
        // reports the state again.
        MobileCore.trackState("/android/etlive/setting", settingsData)
    }

    private fun sendToCustomerServiceEmail(addresses: Array<String?>) {
        val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
        // recipients travel in EXTRA_EMAIL.
        sendEmailIntent.data = "mailto:".toUri()
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, addresses)
        // When no activity resolves the intent, the tap does nothing, and startActivity is never
        // reached to throw.
        if (sendEmailIntent.resolveActivity(packageManager) != null) {
            startActivity(sendEmailIntent)
        }
    }

    //Function to launch explicit Intent for Rating ET Live on Google Play
    private fun sendToRateApp() {
        //Vars for the URI intent's to ET Live rating in Google Play
        val marketUri: Uri = "market://details?id=${context.packageName}".toUri()
        val linkUri: Uri = "http://play.google.com/store/apps/details?id=${context.packageName}".toUri()
        val goToMarket: Intent = Intent(Intent.ACTION_VIEW, marketUri)
        // NO_HISTORY keeps the store screen out of history. NEW_DOCUMENT together with
        // MULTIPLE_TASK opens it in its own task, so back returns to this screen.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // Runs only when no app handles the market: scheme. It opens the http listing without
            // the task flags.
            startActivity(Intent(Intent.ACTION_VIEW, linkUri))
        }
    }

    //Function to Launch the Custom Legal Web UI screen of the app
    private fun sendToWeb(url : String) {
        val webPageIntent = Intent(this, WebviewActivity::class.java)
        val bundle = Bundle()
        // The address travels in the extras under the key "URL".
        bundle.putString("URL", url)
        webPageIntent.putExtras(bundle)
        startActivity(webPageIntent)
    }

    //Handles the Up or Back Button press in the Settings UI Screen
    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is treated as back, and returning true marks the event as handled.
        onBackPressed()
        return true
    }

    //ENDPOINTS TEMPORARY FOR STAGING TESTING
    fun onCheckboxEndpointsClicked(view: View) {
        // Views other than a CheckBox are ignored, as is any CheckBox whose id is not
        // checkbox_endpoints.
        if (view is CheckBox) {
            val checked: Boolean = view.isChecked
            when (view.id) {
                R.id.checkbox_endpoints -> {
                    // The choice is stored before the restart is scheduled, so it is in place
                    // before the process ends.
                    SubApplication.getINSTANCE().setDevStageEndpointsShow(checked)
                    if (checked) {
                        val checkBoxEndpoints: CheckBox = findViewById(R.id.checkbox_endpoints)
                        checkBoxEndpoints.text = "Stage Development Endpoints Enable"
                    } else {
                        val checkBoxEndpoints: CheckBox = findViewById(R.id.checkbox_endpoints)
                        checkBoxEndpoints.text = "Stage Development Endpoints Disable"
                    }
                    // The 1500 ms delay keeps the new label visible briefly. Then killProcess ends
                    // this process, and exitProcess(1) follows as a second way out.
                    Handler(Looper.getMainLooper()).postDelayed({
                        Process.killProcess(Process.myPid())
                        exitProcess(1)
                    }, 1500)
                }
           }
        }

    }
}
