/*
 * Drives the home page's WebView. Every link the page opens goes to the browser screen instead.
 * After each load, it asks page JavaScript for the magazines and notifications-count URLs, fetches
 * them off the main thread and passes the results to page functions. A renderer crash is reported
 * through renderProcessGoneListener.
 */
package ch.immobilier

import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.navigation.Navigation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

class HomeWebViewClient: WebViewClient() {

    var renderProcessGoneListener: (() -> Unit)? = null

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (view === null || request === null) {
            // Returning true here and below means the WebView never loads a URL itself.
            return true
        }

        try {
            Navigation.findNavController(view).navigate(HomeFragmentDirections.actionHomeFragmentToBrowserFragment(request.url.toString()))
        } catch (illegalArgumentException: IllegalArgumentException) {
            Log.e(javaClass.simpleName, "Failed to navigate to browser fragment, incoherent navigation", illegalArgumentException)
        }

        return true
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        renderProcessGoneListener?.invoke()
        // Returning true tells the WebView the crash was handled so the app is not killed; the
        // listener must stop using the dead WebView.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The callback gets the result JSON-encoded, so a string arrives wrapped in quotes that
        // are stripped before it is used as a URL.
        view?.evaluateJavascript("magazinesUrl()") { magazinesUrl: String ->
            loadMagazines(magazinesUrl.removeSurrounding("\""), view)
        }
        loadNotificationsCount(view)
    }

    private fun loadMagazines(magazinesUrl: String, webView: WebView) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    URL(magazinesUrl).readText(Charsets.UTF_8)
                }
                // The fetched text is spliced in as a JavaScript expression, so it must be valid
                // script such as JSON; page-side errors only reach the console.
                val evaluateScript = """
                    try {
                        loadMagazineUi($result);
                    } catch (error) {
                        console.log(error);
                    }
                """

                // The fetch can finish after the WebView was detached or destroyed.
                if (webView.isAttachedToWindow) {
                    webView.evaluateJavascript(evaluateScript) {}
                }
            } catch (exception: Exception) {
                // Any failure, such as a malformed URL or network error, is only logged.
                Log.w("HomeWebViewClient", "Error while loading magazines", exception)
            }
        }
    }

    fun loadNotificationsCount(webView: WebView?) {
        val subscriptionId = OneSignalAccountMigration.oldAndNewSubscriptionId(webView?.context)
        webView?.evaluateJavascript("notificationsCountUrl('${subscriptionId}')") { notificationsCount: String ->
            loadNotificationsCount(notificationsCount.removeSurrounding("\""), webView)
        }
    }

    private fun loadNotificationsCount(notificationsUrl: String, webView: WebView) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    URL(notificationsUrl).readText(Charsets.UTF_8)
                }
                // A non-numeric reply such as "abc" is shown as 0.
                val countAsInteger = result.toIntOrNull()

                val evaluateScript = """
                    try {
                        displayNotificationsCount(${countAsInteger ?: 0});
                    } catch (error) {
                        console.log(error);
                    }
                """

                if (webView.isAttachedToWindow) {
                    webView.evaluateJavascript(evaluateScript) {}
                }
            } catch (exception: Exception) {
                Log.w("HomeWebViewClient", "Error while loading notifications count", exception)
            }
        }
    }
}
