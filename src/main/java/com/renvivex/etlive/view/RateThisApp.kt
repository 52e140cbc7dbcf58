/*
 * Counts app launches in the private "AppRating" preferences and offers a rating prompt that leads
 * to the Play Store listing. appStarted stops early once the "dont_show" flag is set; otherwise it
 * increments and saves a launch counter, and logs a trigger message when the count is a multiple
 * of five. The dialog's positive and negative buttons both set "dont_show" through the editor the
 * caller passes in, which stops all later counting. The neutral button only dismisses the dialog.
 * Rating first tries the market: URI and falls back to the web listing when no activity handles
 * that scheme.
 */
package com.renvivex.etlive.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.renvivex.etlive.R
import com.renvivex.etlive.app.SubApplication
import timber.log.Timber

/**
 * Class for showing the Rate Me to Google Play Dialog
 */
class RateThisApp {

    companion object {

        /**
         * Launch counts that are exact multiples of this value (5, 10, 15 and so on) produce the
         * trigger log in appStarted.
         */
        private const val APP_OPEN_COUNT_TRIGGER: Int = 5

        fun appStarted() {
            val prefsRateThisApp = SubApplication.getINSTANCE().getSharedPreferences("AppRating", Context.MODE_PRIVATE)
            if (prefsRateThisApp.getBoolean("dont_show", false)) {
                return // User has selected No,Thanks or Yes.
            }
            val editor = prefsRateThisApp.edit()
            // A missing key reads as 0, so the first counted launch stores 1.
            val appOpenCount = prefsRateThisApp.getInt("app_open_count", 0) + 1
            editor.putInt("app_open_count",appOpenCount)
            editor.apply()
            Timber.tag("AppRating").d("AppOpen Count: %d", appOpenCount)
            // Example: the tenth launch gives 10 % 5 == 0 and logs the trigger, while the seventh
            // gives 2 and does not.
            if (appOpenCount % APP_OPEN_COUNT_TRIGGER == 0) {
                Timber.tag("AppRating").d("Rate Me Triggered")
            }
        }

        private fun showRateMeDialog(context: Context, editor: SharedPreferences.Editor) {
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setTitle(context.getString(R.string.rate_this_app_title))
                .setMessage(context.getString(R.string.rate_this_app_message))
                .setPositiveButton(context.getString(R.string.rate_this_app_pos_btn)) { _, _ ->
                    sendToRateApp(context)
                    // With this flag set, appStarted returns before reading or bumping the counter
                    // on every later launch.
                    editor.putBoolean("dont_show", true) // Don't show the message again.
                    editor.apply()
                }
                .setNegativeButton(context.getString(R.string.rate_this_app_neg_btn)) { _, _ ->
                    editor.putBoolean("dont_show", true) // Don't show the message again.
                    editor.apply() // Save changes to editor.
                }
                .setNeutralButton(context.getString(R.string.rate_this_app_reminder_btn)) { dialog, _ ->
                        dialog.dismiss()
                }
            Timber.tag("AppRating").d("SHOW DIALOG")
            // show() builds and displays the dialog in one call, so the context must be able to
            // host a window.
            dialogBuilder.show()
        }

        private fun sendToRateApp(context: Context) {
            val uri: Uri = ("market://details?id="+context.packageName).toUri()
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // To count with Play market backstack, After pressing back button,
            //to taken back to our application, we need to add following flags to intent.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                ContextCompat.startActivity(context, goToMarket, null)
            } catch (e: ActivityNotFoundException) {
                // The fallback is a plain ACTION_VIEW with an http URL and carries none of the
                // task flags set above.
                ContextCompat.startActivity(
                    context,
                    Intent(
                        Intent.ACTION_VIEW,
                        ("http://play.google.com/store/apps/details?id="+context.packageName).toUri()),
                    null
                )
            }
        }
    }
}
