/*
 * Hosts the navigation graph and routes incoming links: custom-scheme intents and OneSignal
 * notification clicks become URLs for openUrl, which shows immobilier.ch pages in the browser
 * fragment and hands other hosts to an external app. A click that arrives while paused is kept in
 * runnableToRunOnResume and run by onResume, which also starts the in-app update check. It also
 * serves the web layer: requestLocationPermission and launchGetContentForWebViewActivity each
 * store one pending callback, which the matching result handler invokes once and then clears.
 */
package ch.immobilier

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import ch.immobilier.appupdate.AppUpdate
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.ixlanex.immobilier.BuildConfig
import com.ixlanex.immobilier.R
import com.ixlanex.immobilier.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity(), INotificationClickListener {

    private val LOCATION_PERMISSION_REQUEST_CODE = 1000

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding

    /**
     * Set in onResume and cleared in onPause, so notification clicks navigate only while the
     * activity is in the foreground.
     */
    private var resumed = false
    /**
     * Holds a single deferred click; a later click while paused replaces the earlier one.
     */
    private var runnableToRunOnResume: Runnable? = null

    private var onLocationPermissionResultCallback: ((Boolean) -> Unit)? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * True while an update dialog is open, so repeated onResume calls do not stack dialogs.
     */
    private var inAppUpdateDialogVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (resources.getBoolean(R.bool.lock_portrait))
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navGraph = findNavController(R.id.nav_host_fragment_content_main).graph

        // Built from the graph, so only its start destination is treated as top level for
        // navigate-up.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null) // Should not open with gesture
            .setFallbackOnNavigateUpListener { false } // Should not close this activity
            .build()

        // Paired with removeClickListener in onDestroy.
        OneSignal.Notifications.addClickListener(this)
        // Handles a link carried by the launching intent; onNewIntent covers links arriving while
        // the activity already exists.
        handleComIxlanexImmobilierUrl(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleComIxlanexImmobilierUrl(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Replays a click deferred while paused, then clears it so it runs only once.
        runnableToRunOnResume?.run()
        runnableToRunOnResume = null

        appUpdate()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onDestroy() {
        super.onDestroy()

        OneSignal.Notifications.removeClickListener(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * Fetches version info asynchronously; a forced update takes priority over an optional one.
     */
    private fun appUpdate() {
        if (inAppUpdateDialogVisible) {
            // Avoid showing in app update alerts if already has one shown up
            return
        }

        val appVersion = BuildConfig.VERSION_NAME
        AppUpdate.retrieveVersionsInfos { versionsInfos ->

            if (Build.VERSION.SDK_INT < versionsInfos.android.minOsVersionCodeSupported)
                return@retrieveVersionsInfos

            val shouldForceUpdate =
                AppUpdate.shouldForceUpdate(appVersion, versionsInfos.android.minimumVersion)
            val shouldProposeUpdate = AppUpdate.shouldProposeUpdate(
                this,
                appVersion,
                versionsInfos.android.toleredVersion,
                versionsInfos.android.minutesBeforeOptionalUpdateReminder
            )

            val versionsTexts = AppUpdate.versionsTexts(versionsInfos)

            // runOnUiThread runs the block directly on the main thread and posts it otherwise, so
            // the dialogs and the flag are handled there.
            this.runOnUiThread {
                if (shouldForceUpdate) {
                    inAppUpdateDialogVisible = true
                    // The forced dialog offers no choice: its callback always leads to the Play
                    // Store update check.
                    AppUpdate.showForceUpdateDialog(this, versionsTexts) {
                        inAppUpdateDialogVisible = false
                        AppUpdate.checkAndInstallPlayStoreUpdates(this)
                    }
                } else if (shouldProposeUpdate) {
                    inAppUpdateDialogVisible = true
                    AppUpdate.showOptionalUpdateDialog(this, versionsTexts) { isAccepted ->
                        inAppUpdateDialogVisible = false
                        if (isAccepted) {
                            AppUpdate.checkAndInstallPlayStoreUpdates(this)
                        }
                    }
                }
            }
        }
    }

    private fun handleComIxlanexImmobilierUrl(intent: Intent?) {
        val url = intent?.data
        // Only the scheme is swapped to https; host, path and query are kept, so the result goes
        // through the same host check in openUrl.
        if (url != null && url.scheme == "com.ixlanex.immobilier") {
            openUrl(url.buildUpon().scheme("https").build().toString())
        }
    }

    override fun onClick(event: INotificationClickEvent) {
        // Clicks whose additional data has no appurl entry are ignored.
        val url = event.notification.additionalData?.optString("appurl", null)
        if (url == null) return

        val runnable = Runnable { openUrl(url) }
        // Navigation runs only when resumed; otherwise the click waits for onResume.
        if (resumed) {
            runnable.run()
        } else {
            runnableToRunOnResume = runnable
        }
    }

    private fun openUrl(url: String) {
        val urlHost = Uri.parse(url).host

        if (urlHost != null && (urlHost == "immobilier.ch" || urlHost.endsWith(".immobilier.ch"))) {
            val navController = findNavController(R.id.nav_host_fragment_content_main)

            // Pops back to HomeFragment, keeping it, so the HomeFragment action below starts from
            // the home destination.
            if (navController.currentDestination?.id != R.id.HomeFragment) {
                // Force return the home fragment
                navController.popBackStack(R.id.HomeFragment, false)
            }

            navController.navigate(
                HomeFragmentDirections.actionHomeFragmentToBrowserFragment(url)
            )
        } else {
            // Other hosts go to any app that handles ACTION_VIEW; if none exists, the error is
            // only logged.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                Log.e(javaClass.simpleName, "Failed to open external url", ex)
            }
        }
    }


    /**
     * The callback is stored before the request; a second call before the result replaces the
     * first callback.
     */
    fun requestLocationPermission(onResultCallback: (Boolean) -> Unit) {
        onLocationPermissionResultCallback = onResultCallback
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ), LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE
            && onLocationPermissionResultCallback != null
        ) {
            // True if either permission is granted, so approval of coarse location alone counts;
            // an empty result array gives false.
            val isGranted =
                grantResults.any { grantResult -> grantResult == PackageManager.PERMISSION_GRANTED }
            onLocationPermissionResultCallback?.invoke(isGranted)
            onLocationPermissionResultCallback = null
        }
    }

    fun launchGetContentForWebViewActivity(filePathCallback: ValueCallback<Array<Uri>>?) {
        // A still-pending chooser is first answered with null, the WebView's cancel value, before
        // the new callback replaces it.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        getContentForWebActivityLauncher.launch(intent)
    }

    /**
     * Registered in a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val getContentForWebActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onGetContentForWebViewActivityResult(result)
        }

    private fun onGetContentForWebViewActivityResult(activityResult: ActivityResult) {
        when (activityResult.resultCode)  {
            RESULT_CANCELED -> {
                this.filePathCallback?.onReceiveValue(null)
            }
            RESULT_OK -> {
                if (this.filePathCallback != null) {
                    // parseResult turns the returned intent into the Uri array passed back to the
                    // page.
                    this.filePathCallback!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                        activityResult.resultCode,
                            activityResult.data
                        ))
                }
            }
        }

        // Cleared after every result, so the next chooser starts with no pending callback.
        this.filePathCallback = null
    }
}
