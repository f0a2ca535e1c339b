/*
 * Sends geolocation prompts and file-chooser requests to MainActivity and inherits full-screen
 * handling from FullScreenSupportWebChromeClient.
 */
package ch.immobilier

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class BrowserWebChromeClient(private val mainActivity: MainActivity) :
    FullScreenSupportWebChromeClient(mainActivity) {

    /**
     * retain is false, so WebView does not remember the decision and asks again on the next
     * request.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) = mainActivity.requestLocationPermission { granted ->
        callback?.invoke(origin, granted, false)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Returning true commits to invoking filePathCallback later, which MainActivity's launcher
        // must do.
        mainActivity.launchGetContentForWebViewActivity(filePathCallback)
        return true
    }
}
