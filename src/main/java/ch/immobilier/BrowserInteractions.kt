/*
 * Static helpers that act on a WebView when a page signals through postMessage or a URL fragment
 * marker in BrowserWebViewClient. When the WebView is null, none of them run a script.
 */
package ch.immobilier

import android.webkit.WebView
import androidx.navigation.Navigation
import com.onesignal.OneSignal

class BrowserInteractions {
    companion object {

        fun closeBrowser(webView: WebView?) {
            // Finds the nav controller from the view hierarchy, so the WebView must sit inside a
            // navigation host.
            webView?.run { Navigation.findNavController(this).navigateUp() }

        }

        fun sendSubscriptionId(webView: WebView?) {
            val subscriptionId = OneSignalAccountMigration.oldAndNewSubscriptionId(webView?.context)
            // Picks one of two page functions from the opt-in state; the subscription id is
            // inserted into a single-quoted script string.
            val pushOptIn = when (OneSignal.User.pushSubscription.optedIn) {
                true -> "pushNotificationEnabled"
                false -> "pushNotificationDisabled"
            }
            // The try/catch logs to the console instead of throwing when the page lacks
            // Immobilier_InApp.
            val event = """
                try {
                    Immobilier_InApp.$pushOptIn('$subscriptionId');
                } catch (error) {
                    console.log(error);
                }
                """
            webView?.evaluateJavascript(event) { }
        }

        fun launchUrlContainsInLocalStorageWrapAppObj(webView: WebView?) {
            val webviewBrowser = webView ?: return
            // The stored URL is removed before it is opened, so a repeated signal does not open it
            // again.
            val exec = """
                try {
                    const url = localStorage.getItem('wrap_app_obj');
                    localStorage.removeItem('wrap_app_obj');
                    window.open(url);
                } catch (error) {
                    console.log(error);
                }
                """
            webviewBrowser.evaluateJavascript(exec) { }
        }
    }
}
