package ch.immobilier

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.ixlanex.immobilier.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.navController: NavController
    get() = findNavController(R.id.nav_host_fragment_content_main)

val MainActivity.currentFragment: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!
        .childFragmentManager.primaryNavigationFragment!!

/** The URL that the open BrowserFragment was given. */
val MainActivity.browserUrl get() = BrowserFragmentArgs.fromBundle(currentFragment.requireArguments()).url

val Fragment.webView: WebView get() = requireView().findViewById<WebView>(R.id.webview)!!

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for work that other threads hand back to it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}

/** Reports an active Wi-Fi network with internet, as a device online would. */
fun goOnline() {
    val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}

/** Opens the in-app browser the way the app does: the nav action from HomeFragment. */
fun MainActivity.openBrowser(url: String): BrowserFragment {
    navController.navigate(HomeFragmentDirections.actionHomeFragmentToBrowserFragment(url))
    idle()
    return currentFragment as BrowserFragment
}

/** How many requests the test servers have answered. */
val served = AtomicInteger()

/** Serves each path's body on 127.0.0.1; returns the server's base URL. */
fun serve(vararg bodies: Pair<String, String>): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    for ((path, body) in bodies) server.createContext(path) { exchange ->
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        served.incrementAndGet()
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = url.toUri()
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** ShadowWebView keeps only the last script: this one keeps them all, with their callbacks. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    /** Plays the page's answer to the last script that contains [call]. */
    fun answer(call: String, value: String) = scripts.last { it.first.contains(call) }.second!!.onReceiveValue(value)

    fun evaluated(text: String) = scripts.any { it.first.contains(text) }

    companion object {
        /** The last value given to WebView.setWebContentsDebuggingEnabled. */
        var contentsDebugging: Boolean? = null

        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordWebContentsDebugging(enabled: Boolean) { contentsDebugging = enabled }
    }
}

/** Robolectric has no WebView provider to parse a file chooser's result: the picked Uri, or null. */
@Implements(WebChromeClient.FileChooserParams::class)
class PickedFileResult {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
