/*
 * Hosts a WebView that loads the URL from the navigation arguments on the first network-available
 * callback, tagged with platform and app-version query parameters. configureWebView wires in a
 * BrowserWebViewClient, a BrowserWebChromeClient when the host is MainActivity, back-key history
 * navigation and a download listener that hands HTTP downloads to DownloadManager. The fragment is
 * exposed to page scripts as "nativeApp": fileDownloaded shares a data-URL payload as a cached
 * file, and postMessage routes named messages to BrowserInteractions on the main thread. When the
 * render process dies, the WebView is detached and destroyed and the fragment navigates up, either
 * at once if resumed or at the next onResume.
 */
package ch.immobilier

import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.ixlanex.immobilier.BuildConfig
import com.ixlanex.immobilier.databinding.FragmentBrowserBinding
import java.io.File
import java.io.IOException

class BrowserFragment : WebFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; every later use goes through safe
     * calls because script and network callbacks can arrive after the view is gone.
     */
    private var binding: FragmentBrowserBinding? = null
    /**
     * Set by the render-process-gone listener so a crash that happens while the fragment is not
     * resumed still leads to navigateUp in onResume.
     */
    private var renderProcessGone: Boolean = false
    /**
     * Ensures the initial URL is loaded only on the first network-available callback; later
     * reconnections leave the current page alone.
     */
    private var urlLoaded: Boolean = false
    private val args: BrowserFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentBrowserBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.webview?.let(::configureWebView)
    }

    override fun onResume() {
        super.onResume()
        if (renderProcessGone) findNavController().navigateUp()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is destroyed before the binding is dropped, because afterwards it can no
        // longer be reached.
        binding?.webview?.destroy()
        binding = null
    }

    override fun getOfflineView(): View? = binding?.offline

    override fun onNetworkAvailable() {
        super.onNetworkAvailable()
        // Example: a URL whose query is x=1 ends up with x=1&platform=android&ver= followed by the
        // version name, because existing parameters are kept and the new ones are appended.
        if (!urlLoaded) {
            urlLoaded = true
            val loadUrl = Uri.parse(args.url).buildUpon()
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("ver", BuildConfig.VERSION_NAME)
                .build().toString()
            binding?.webview?.loadUrl(loadUrl)
        }
    }

    private fun configureWebView(webview: WebView) {
        // The client keeps navigation on the initial URL's host inside this WebView.
        val webViewClient = BrowserWebViewClient(Uri.parse(args.url))
        // Detaches and destroys the dead WebView so it is not used again; if the fragment is not
        // resumed, the flag postpones navigateUp until onResume.
        webViewClient.renderProcessGoneListener = {
            renderProcessGone = true
            (binding?.webview?.parent as? ViewGroup)?.removeView(binding?.webview)
            binding?.webview?.destroy()
            if (isResumed) findNavController().navigateUp()
        }
        webview.webViewClient = webViewClient
        webview.settings.javaScriptEnabled = true
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.domStorageEnabled = true
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false
        // Makes this fragment's @JavascriptInterface methods callable as nativeApp; the script
        // injected in BrowserWebViewClient.onPageFinished calls nativeApp.fileDownloaded.
        webview.addJavascriptInterface(this, "nativeApp")
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)
        // Remote debugging of web contents is turned on only when the installed app is flagged
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((webview.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        (activity as? MainActivity)?.let {
            webview.webChromeClient = BrowserWebChromeClient(it)
        }
        addBackButtonListener(webview)
        // Sends the page's cookies and user agent with the download request so it is authorized
        // like the page itself; nothing is enqueued when the fragment has no context.
        webview.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimeType);
            request.setTitle(URLUtil.guessFileName(url,contentDisposition, mimeType))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            context?.getSystemService(DownloadManager::class.java)?.enqueue(request)

        }
    }

    private fun addBackButtonListener(webview: WebView) {
        // The back key is consumed only when the WebView has history; returning false lets default
        // back handling run.
        webview.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                webview.goBack()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun fileDownloaded(fileName: String, downloadedMimeAndBase64: String) {
        // Group 1 lazily takes the MIME type and group 2 the payload, so
        // "data:application/pdf;base64,AAAA" gives "application/pdf" and "AAAA"; input that does
        // not match is silently ignored.
        val regex = "data:(.*?);base64,(.*)".toRegex()
        val result = regex.find(downloadedMimeAndBase64) ?: return
        val mimeType = result.groupValues[1]
        val decodedBytes = Base64.decode(result.groupValues[2], Base64.DEFAULT)
        // Interface methods are called off the main thread and may arrive after detachment, in
        // which case there is no context and nothing is written.
        val context = context ?: return
        val downloadCacheDir = context.cacheDir.resolve("download")
        downloadCacheDir.mkdir()
        // Keep only the last path segment so the page cannot write outside the download directory
        val file = downloadCacheDir.resolve(File(fileName).name)
        file.writeBytes(decodedBytes)
        // The content URI lets other apps read a file in private cache storage; the authority has
        // to match a provider declared for this app.
        val fileUri = FileProvider.getUriForFile(
            context,
            "com.ixlanex.immobilier.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, fileUri)
        }
        val shareIntent = Intent.createChooser(intent, null).apply {
            // The URI is also set as clip data so the read grant carries through the chooser to
            // the chosen target.
            clipData = ClipData.newRawUri("", fileUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(shareIntent)
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        // Work moves to the main thread because the WebView may only be touched there; messages
        // not listed are ignored, and a destroyed view gives a null webview.
        Handler(Looper.getMainLooper()).post {
            val webview = this.binding?.webview
            when (message) {
                "app.push.ask" -> {
                    BrowserInteractions.sendSubscriptionId(webview)
                }
                "app.show.intro" -> {
                    BrowserInteractions.closeBrowser(webview)
                }
                "wrap_app_ini" -> {
                    BrowserInteractions.launchUrlContainsInLocalStorageWrapAppObj(webview)
                }
            }
        }
    }
}
