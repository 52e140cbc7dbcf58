/*
 * Hosts the app's bottom-navigation screens in one activity and manages window chrome and
 * orientation around them. onCreate sets up edge-to-edge drawing, binds the NavController to the
 * BottomNavigationView and sends article deep links to the news tab. Every tab selection except
 * reselecting home destroys the UVP player before navigating. Two delayed Handler runnables
 * control orientation and bars: one returns to sensor rotation 3 seconds after a forced
 * orientation, and the other hides the system bars 3 seconds after they reappear while the home
 * layout is landscape. Lifecycle callbacks register the connectivity receiver, request audio
 * focus, report foreground state to analytics and track the system captioning setting.
 */
package com.renvivex.etlive.view

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.accessibility.CaptioningManager
import android.content.IntentFilter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.adobe.marketing.mobile.MobileCore
import com.renvivex.etlive.R
import com.renvivex.etlive.app.destroy
import com.renvivex.etlive.model.network.home.ConnectivityReceiver
import com.renvivex.etlive.model.tracking.objects.ADBMobile
import com.renvivex.etlive.model.tracking.objects.DeeplinkObject
import com.galsavio.android.uvp.player.uvp_api.UVPAPI
import com.comscore.Analytics
import com.google.android.material.bottomnavigation.BottomNavigationView
import timber.log.Timber

class MainActivity : AppCompatActivity(), View.OnSystemUiVisibilityChangeListener, ParentAdapter.ParentAdapterScrollListener, ConnectivityReceiver.ConnectivityReceiverListener {
    lateinit var navController: NavController

    private  val TAG="MainActivity"
    private lateinit var navView: BottomNavigationView
    /**
     * Created fresh in each onStart and unregistered in onStop. It is null until the first
     * onStart, which is why onStop checks for null.
     */
    private var connectivityReceiver //Broadcast receiver for checking the internet availability
            : ConnectivityReceiver? = null

    /**
     * Mirrors the system captioning setting. It is seeded in setCaptioningManager and updated by
     * the change listener, and only this class can write it.
     */
    var isCaptioningEnabled = false
        private set
    private var captioningChangeListener: CaptioningManager.CaptioningChangeListener? = null

    /**
     * Created during construction on the main thread, so its posted runnables run on the main
     * looper.
     */
    private val systemUiHandler = Handler()
    /**
     * Checks the home layout again when it runs. If the screen went back to portrait during the
     * delay, the bars stay visible.
     */
    private val systemUiRunnable = Runnable {
        val fragmentHome: AdaptiveConstraintLayout? = findViewById(R.id.fragment_home_constraint)
        if (fragmentHome != null && fragmentHome.isLandscape) {
            setSystemUIVisibility(visible = false)
        }
    }

    private val orientationHandler = Handler()
    /**
     * Releases a forced orientation back to sensor-driven rotation. It is posted only through
     * startOrientationTimer.
     */
    private val orientationRunnable = Runnable {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        window.decorView.setOnSystemUiVisibilityChangeListener(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Lays content out behind the status bar without hiding it. This is the same flag set that
        // setSystemUIVisibility(true) restores.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_main_container)

        //Binding BottomNavigation bar
        navView = findViewById(R.id.nav_view)
        // Marks the deep link only when the intent URI has an articleid query parameter, and does
        // so before checkForArticleDeeplink reads the flag.
        if (intent?.data?.getQueryParameter("articleid") != null) DeeplinkObject.setArticleDeeplinkFound()
        checkForArticleDeeplink()
        // Bind Navigation and Navigation bar for route navigation activity
        navController = findNavController(R.id.nav_host_fragment)
        // Adjusts orientation and status bar depending on the destination fragment
        navController.addOnDestinationChangedListener { _, fragDestination, _ ->
            Timber.tag("MainOrientation").d("destination changed to : ${fragDestination.id}")
            // Every destination change first locks to user portrait. On home, the timer releases
            // this to sensor rotation after 3 seconds. Other destinations cancel the timer and
            // stay in portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            if(fragDestination.id == R.id.navigation_home) {
                startOrientationTimer()
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                stopOrientationTimer()
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        navView.setupWithNavController(navController)

        //Setting listener for the navigation item
        navView.setOnNavigationItemSelectedListener { itemSelected ->
            Timber.tag("MainOrientation").d("itemSelected: $itemSelected || itemSelected itemId: ${itemSelected.itemId} || navController currentDestination id: ${navController.currentDestination?.id} || navHome: ${R.id.navigation_home}")
            // Reselecting home while already on home returns early, so the player survives.
            // Reselecting any other tab still destroys the player and navigates again.
            if (itemSelected.itemId == R.id.navigation_home && navController.currentDestination != null && itemSelected.itemId == navController.currentDestination!!.id) {
                //do nothing
                return@setOnNavigationItemSelectedListener false
            }

            // Switching tabs destroys the player.
            Timber.tag("UVPLifecycle").d("navigation item selected -> Destroy UVP")
            // Tears the player down before navigate, so the outgoing screen's playback stops, and
            // resets hasUvpPlayedContent along with it.
            UVPAPI.getInstance().destroy()
            UVP.hasUvpPlayedContent = false

            // Menu item IDs are used directly as navigation graph destination IDs, so the two must
            // match.
            navController.navigate(itemSelected.itemId)
            Timber.tag("navSelect").d("did not click home, return true")
            true
        }
        Timber.tag("activityData").d("MainActivity intent action: ${intent?.action}")
        Timber.tag("activityData").d("MainActivity intent data: ${intent?.data}")

        RateThisApp.appStarted()
        setCaptioningManager()
    }

    private fun setCaptioningManager() {
        val captioningManager: CaptioningManager =  getSystemService(CAPTIONING_SERVICE) as CaptioningManager
        isCaptioningEnabled = captioningManager.isEnabled
        captioningChangeListener = object : CaptioningManager.CaptioningChangeListener() {
            override fun onEnabledChanged(enabled: Boolean) {
                super.onEnabledChanged(enabled)
                isCaptioningEnabled = enabled
            }
        }
        // The listener is kept in a field so that onDestroy can remove the same instance.
        captioningManager.addCaptioningChangeListener(captioningChangeListener!!)

    }

    override fun onDvrScrolled(isPosZeroVisible: Boolean) {
        TODO("not implemented")
    }

    /**
     * Shows or hides the system bars.
     */
    private fun setSystemUIVisibility(visible: Boolean) {
        val decorView = this.window.decorView
        decorView.systemUiVisibility = if (visible) {
            // Visible
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            //Hide
            View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        val fragmentHome: AdaptiveConstraintLayout? = findViewById(R.id.fragment_home_constraint)
        // Reacts only when the bars become fully visible on landscape home. Clearing the queue
        // first means repeated changes restart the 3-second countdown instead of stacking hides.
        if (fragmentHome != null && fragmentHome.isLandscape && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            systemUiHandler.removeCallbacksAndMessages(null)
            systemUiHandler.postDelayed({
                runOnUiThread(systemUiRunnable)
            }, 3000)
        }
    }

    /**
     * Flips the orientation locked to one sensor axis, then lets the timer free rotation. For
     * example, isContentLandscape=true gives SENSOR_PORTRAIT, followed by SENSOR after 3000 ms.
     */
    fun fullscreenButtonClicked(isContentLandscape: Boolean){
        requestedOrientation = if(isContentLandscape){
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        startOrientationTimer()
    }

    override fun onBackPressed() {
        // While the decor flags are above this threshold, back rotates to portrait and restarts
        // the orientation timer instead of leaving the screen. Otherwise the default back handling
        // runs.
        if (window.decorView.systemUiVisibility > 1536) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            startOrientationTimer()
        } else {
            if(navController.currentDestination?.id == R.id.newsDetailFragment){
                super.onBackPressed()
            } else {
                // bottom nav
                super.onBackPressed()
            }
        }
    }

    /**
     * after 3 seconds, set back to sensor orientation
     */
    private fun startOrientationTimer(){
        // Removing first keeps a single pending release, so repeated calls move the deadline to 3
        // seconds after the latest call.
        orientationHandler.removeCallbacks(orientationRunnable)
        orientationHandler.postDelayed(orientationRunnable, 3000)
    }

    private fun stopOrientationTimer(){
        // Called when leaving home, so the portrait lock set by the destination listener is not
        // lifted later.
        orientationHandler.removeCallbacks(orientationRunnable)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On regaining focus, the bars are hidden at once on landscape home, with no 3-second
        // wait.
        if(hasFocus){
            val fragmentHome: AdaptiveConstraintLayout? = findViewById(R.id.fragment_home_constraint)
            if(fragmentHome?.isLandscape == true){
                setSystemUIVisibility(false)
            }
        }
    }

    fun showNoInternetToast() {
        Toast.makeText(this, "No internet, please check your connection", Toast.LENGTH_LONG).show()
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Only a loss of connection is reported; regaining it shows nothing.
        if (!isConnected) {
            showNoInternetToast()
        }
    }

    private fun checkForArticleDeeplink() {
        if (DeeplinkObject.isArticleDeeplinkFound()) {
            // Changes the tab only when news is not already selected. From onResume, setting
            // selectedItemId runs the item-selected listener set in onCreate, which destroys the
            // player and navigates.
            if(navView.selectedItemId != R.id.navigation_news){
                navView.selectedItemId = R.id.navigation_news
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkForArticleDeeplink()

        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // AudioFocusRequest exists from API 26; older versions use the stream-based call. Both
        // request permanent focus with no change listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build())
        } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

        // Points the receiver's shared listener slot at this activity, so connectivity changes
        // reach onNetworkConnectionChanged.
        ConnectivityReceiver.connectivityReceiverListener = this

        // Paired with notifyExitForeground in onPause.
        Analytics.notifyEnterForeground()
    }

    //Register connectivity receiver
    override fun onStart() {
        super.onStart()
        try {
            val intentFilter = IntentFilter()
            // Any failure here is logged and swallowed, so the activity continues without
            // connectivity callbacks.
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            connectivityReceiver = ConnectivityReceiver()
            registerReceiver(connectivityReceiver, intentFilter)
        } catch (e: Exception) {
            Timber.tag("ConnectivityReceiver").d("Connectivity Receiver Error")
            Timber.e(e)
        }
    }

    override fun onPause() {
        super.onPause()
        // Adobe lifecycle tracking
        if(ADBMobile.isInitialized()){
            // The Adobe lifecycle pause is sent only when the tracking wrapper reports that it is
            // initialized.
            MobileCore.lifecyclePause()
        }
        Analytics.notifyExitForeground()
    }

    override fun onStop() {
        if (connectivityReceiver != null) {
            try {
                // Throws if the receiver was never registered, for example when registration in
                // onStart failed. That exception is logged and ignored.
                unregisterReceiver(connectivityReceiver)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        UVP.onAppDestroy()
        // Looks up the manager again and removes the listener instance added in
        // setCaptioningManager.
        captioningChangeListener?.let { (getSystemService(CAPTIONING_SERVICE) as CaptioningManager).removeCaptioningChangeListener(it) }
        super.onDestroy()
    }
}
