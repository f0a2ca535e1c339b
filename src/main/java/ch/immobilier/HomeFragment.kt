/*
 * Hosts the bundled home page in a WebView and keeps it usable across the lifecycle. onViewCreated
 * sets up a HomeWebViewClient and loads the page. onResume refreshes the notifications count, or
 * rebuilds the fragment if the render process died. The renderer listener, onResume and
 * recreateFragment share the renderProcessGone flag.
 */
package ch.immobilier

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.navigation.fragment.findNavController
import com.ixlanex.immobilier.R
import com.ixlanex.immobilier.databinding.FragmentHomeBinding

class HomeFragment: WebFragment() {
    private var binding: FragmentHomeBinding? = null
    private var renderProcessGone = false
    /**
     * Set in onViewCreated and cleared at the end of onResume, so the first resume skips a count
     * reload that the page load's onPageFinished already does.
     */
    private var firstResumeAfterViewCreated = false

    override fun getOfflineView(): View? = binding?.offline

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.webview?.apply {
            configureWebView(this)
            loadHomeUrl(this)
        }

        firstResumeAfterViewCreated = true
    }

    override fun onResume() {
        super.onResume()

        if (renderProcessGone) {
            // A dead render process leaves this WebView unusable, so the fragment is rebuilt
            // rather than refreshed.
            recreateFragment()
        } else if (!firstResumeAfterViewCreated) {
            val webViewClient = binding?.webview?.webViewClient
            if (webViewClient is HomeWebViewClient) {
                webViewClient.loadNotificationsCount(binding?.webview)
            }
        }

        firstResumeAfterViewCreated = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding?.apply {
            webview.destroy()
        }
        binding = null
    }

    private fun recreateFragment() {
        val navController = findNavController()
        // Popping HomeFragment inclusively before navigating gives a fresh instance with a new
        // WebView instead of stacking a second copy.
        navController.popBackStack(R.id.HomeFragment, true)
        navController.navigate(R.id.HomeFragment)
    }

    private fun configureWebView(webView: WebView) {
        val homeWebViewClient = HomeWebViewClient()
        // Runs when the renderer dies: the WebView is detached and destroyed, and the rebuild
        // happens now if resumed, otherwise on the next onResume through the flag.
        homeWebViewClient.renderProcessGoneListener = {
            renderProcessGone = true

            (binding?.webview?.parent as? ViewGroup)?.apply {
                removeView(binding?.webview)
            }

            binding?.webview?.destroy()

            if (isResumed) {
                recreateFragment()
            }
        }

        webView.webViewClient = homeWebViewClient
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // Remote debugging of the web content is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        webView.webChromeClient = WebChromeClient()
    }

    private fun loadHomeUrl(webView: WebView) {
        webView.loadUrl("file:///android_asset/www/index.html")
    }
}
