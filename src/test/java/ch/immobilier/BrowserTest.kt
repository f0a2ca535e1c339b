/*
 * Robolectric tests for the in-app browser screen. They install the RecordingWebView and
 * PickedFileResult shadows so that every evaluated script and file-chooser result can be
 * inspected. Most tests go online, open the browser through the Home navigation action, and then
 * call the WebView's clients directly: the WebViewClient for loads, links, errors and auth, and
 * the chrome client for file choosing, geolocation and full-screen views. Results are read from
 * shadows of the activity, WebView, DownloadManager and dialogs, and idle() runs posted
 * main-thread work before each check.
 */
package ch.immobilier

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.ixlanex.immobilier.R
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, PickedFileResult::class])
class BrowserTest {
    private val url = "https://www.immobilier.ch/fr/louer?ref=home"
    /**
     * JUnit creates a new test instance per test method, so each test gets a freshly launched
     * activity.
     */
    private val activity = launch().get()

    /**
     * Going online before opening lets the page load immediately instead of showing the offline
     * view.
     */
    private fun online(): BrowserFragment {
        goOnline()
        return activity.openBrowser(url)
    }

    /**
     * The cast gives access to the chrome client's overrides so tests can call them directly.
     */
    private val BrowserFragment.chrome get() = shadowOf(webView).webChromeClient as BrowserWebChromeClient

    @Test
    fun offlineViewShowsUntilOnlineThenTheUrlLoadsOnceAndLinksAreRouted() {
        // The static value survives between tests, so it is reset to prove that opening the
        // browser sets it to false.
        RecordingWebView.contentsDebugging = null
        val browser = activity.openBrowser(url)
        assertEquals(false, RecordingWebView.contentsDebugging)
        val webView = browser.webView
        val offline = browser.requireView().findViewById<View>(R.id.offline)!!
        // With no network carrying the internet capability, the offline view shows and no URL has
        // been loaded.
        assertEquals(View.VISIBLE, offline.visibility)
        assertNull(shadowOf(webView).lastLoadedUrl)

        goOnline()
        val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)!!
        // The test calls onAvailable on each registered callback itself to announce the network.
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
        idle()
        assertEquals(View.GONE, offline.visibility)
        // The URL already has a query, so the platform and version parameters are appended with
        // "&".
        assertEquals("$url&platform=android&ver=1.15", shadowOf(webView).lastLoadedUrl)
        webView.loadUrl("about:blank")
        // A second onAvailable after another load must not reload the start URL, so it loads only
        // once.
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
        idle()
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)

        // A link on the same site returns false and stays in the WebView. Another host returns
        // true and starts an ACTION_VIEW intent instead.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://www.immobilier.ch/fr/acheter")))
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://maps.example.org/")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://maps.example.org/", external.dataString)

        // Robolectric's WebView has no provider that hands keys on to the view's OnKeyListener.
        val keyListener = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener")
        // With history available, Back must be consumed and turned into exactly one goBack().
        shadowOf(webView).setCanGoBack(true)
        assertTrue(keyListener.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun pageCommandsAsHashOrMessage() {
        // This is a var because the test reopens the browser later.
        var browser = online()
        val page = Shadow.extract<RecordingWebView>(browser.webView)
        // A command can arrive as the URL hash when the page finishes. The last script evaluated
        // afterwards is the blob-download helper.
        browser.webView.webViewClient.onPageFinished(browser.webView, "$url#app.push.ask")
        assertTrue(page.scripts.last().first.contains("FileHelper.saveFileToUserDownloadFromBlob"))
        browser.postMessage("app.push.ask")
        idle()
        // The hash and the posted message each produce one push-status call whose argument
        // contains the "__" old/new id separator.
        assertEquals(2, page.scripts.count { Regex("Immobilier_InApp.pushNotification(En|Dis)abled\\('.*__.*'\\)").containsMatchIn(it.first) })
        browser.webView.webViewClient.onPageFinished(browser.webView, "$url#wrap_app_ini")
        browser.postMessage("wrap_app_ini")
        idle()
        // Both forms of wrap_app_ini read wrap_app_obj from the page's localStorage once each.
        assertEquals(2, page.scripts.count { it.first.contains("localStorage.getItem('wrap_app_obj')") })

        // app.show.intro leaves the browser for Home. The hash form is then checked on a newly
        // opened browser.
        browser.postMessage("app.show.intro")
        idle()
        assertEquals(R.id.HomeFragment, activity.navController.currentDestination?.id)
        browser = activity.openBrowser(url)
        browser.webView.webViewClient.onPageFinished(browser.webView, "$url#app.show.intro")
        idle()
        assertEquals(R.id.HomeFragment, activity.navController.currentDestination?.id)
    }

    @Test
    fun downloadsGoToDownloadManagerAndBlobsToAShareChooser() {
        val browser = online()
        // A regular download is queued with the file name from Content-Disposition, the MIME type,
        // and the page's user agent as a header.
        shadowOf(browser.webView).downloadListener.onDownloadStart(
            "https://www.immobilier.ch/plan.pdf", "TestAgent", "attachment; filename=\"plan.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("plan.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })

        // The fragment itself is registered as the page's "nativeApp" JavaScript interface.
        assertSame(browser, shadowOf(browser.webView).getJavascriptInterface("nativeApp"))
        // The "../../" prefix is dropped, so the decoded bytes land in cacheDir/download/notes.txt
        // and not outside it.
        browser.fileDownloaded("../../notes.txt", "data:text/plain;base64," + Base64.encodeToString("bonjour".toByteArray(), Base64.NO_WRAP))
        assertEquals("bonjour", activity.cacheDir.resolve("download/notes.txt").readText())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", share.type)
        // The shared stream is a content URI under the app's fileprovider authority that points at
        // the cached file.
        assertEquals("content://com.ixlanex.immobilier.fileprovider/download/notes.txt",
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test
    fun fileChooserAnswersThePageOncePerRequest() {
        val browser = online()
        val answers = mutableListOf<Array<Uri>?>()
        // Without FileChooserParams the picker still opens as ACTION_GET_CONTENT.
        browser.chrome.onShowFileChooser(browser.webView, { answers += it }, null)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://media/photo/1")
        // PickedFileResult turns RESULT_OK with data into a one-element array.
        shadowOf(activity).receiveResult(picker.intent, RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.single())

        browser.chrome.onShowFileChooser(browser.webView, { answers += it }, null)
        // A second request while one is pending makes one of the two be answered null at once,
        // which leaves only one pending.
        browser.chrome.onShowFileChooser(browser.webView, { answers += it }, null)
        assertEquals(2, answers.size)
        assertNull(answers[1])
        // A canceled pick answers the remaining request with null, so every request gets exactly
        // one answer.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    @Test
    fun geolocationAnswersThePageWithThePermissionResult() {
        val browser = online()
        // The page is allowed if any requested permission was granted, and the answer never asks
        // to retain the decision.
        for (grants in listOf(intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))) {
            var answer: List<Any?>? = null
            browser.chrome.onGeolocationPermissionsShowPrompt("https://www.immobilier.ch") { origin, allow, retain ->
                answer = listOf(origin, allow, retain)
            }
            val asked = shadowOf(activity).lastRequestedPermission
            assertTrue(asked.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants)
            assertEquals(listOf("https://www.immobilier.ch", grants.contains(PERMISSION_GRANTED), false), answer)
        }
    }

    @Test
    fun fullScreenViewShowsInADialogUntilHidden() {
        val browser = online()
        val video = View(activity)
        // The custom view is shown as the content of a dialog's window.
        browser.chrome.onShowCustomView(video, null)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertSame(dialog.window!!.decorView, video.rootView)
        browser.chrome.onHideCustomView()
        assertFalse(dialog.isShowing)

        // Back dismisses the dialog: the page is told, and the next video shows again.
        var hidden = 0
        // This callback counts how often the page is told the view was hidden.
        browser.chrome.onShowCustomView(View(activity)) { hidden++ }
        // Back dismisses the dialog, which must call the callback once and leave the chrome client
        // ready for the next view.
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        assertEquals(1, hidden)
        browser.chrome.onShowCustomView(View(activity), null)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun httpAuthenticationDialogProceedsOrCancels() {
        val browser = online()
        val calls = mutableListOf<String>()
        // This handler records proceed and cancel calls instead of reaching a server.
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { calls += "$username:$password" }
            override fun cancel() { calls += "cancel" }
        }
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            browser.webView.webViewClient.onReceivedHttpAuthRequest(browser.webView, handler, "www.immobilier.ch", "Agents")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog's custom view is a LinearLayout holding the user name field first and the
            // password field second.
            val fields = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
            (fields.getChildAt(0) as EditText).setText("agent")
            (fields.getChildAt(1) as EditText).setText("secret")
            dialog.getButton(button).performClick()
            idle()
        }
        assertEquals(listOf("agent:secret", "cancel"), calls)
    }

    @Test
    fun failedLoadIsRetriedOnceThenTheBrowserCloses() {
        val browser = online()
        val webView = browser.webView
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The first failure schedules a reload that runs within two seconds of main-looper time.
        webView.webViewClient.onReceivedError(webView, request(webView.url!!), error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The second failure gives up and returns to Home.
        webView.webViewClient.onReceivedError(webView, request(webView.url!!), error)
        idle()
        assertEquals(R.id.HomeFragment, activity.navController.currentDestination?.id)
    }

    @Test
    fun lostRenderProcessClosesTheBrowserAndRecreatesTheHomeScreen() {
        val browser = online()
        // Losing the render process in the browser pops back to Home.
        browser.webView.webViewClient.onRenderProcessGone(browser.webView, null)
        idle()
        val home = activity.currentFragment
        assertEquals(R.id.HomeFragment, activity.navController.currentDestination?.id)
        // Losing it again on Home recreates the Home fragment, which is why it is a different
        // instance.
        home.webView.webViewClient.onRenderProcessGone(home.webView, null)
        idle()
        assertEquals(R.id.HomeFragment, activity.navController.currentDestination?.id)
        assertNotSame(home, activity.currentFragment)
    }
}
