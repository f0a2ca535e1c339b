/*
 * Robolectric tests for the home screen's local page. RecordingWebView keeps every script so the
 * test can play the page's answers to magazinesUrl() and notificationsCountUrl(...), pointing them
 * at a local server. The test then waits until the fetched JSON and count are handed back to the
 * page by script. A second test checks that a link leaves Home for the in-app browser.
 */
package ch.immobilier

import com.ixlanex.immobilier.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class HomeTest {
    @Test
    fun finishedPageGetsMagazinesAndNotificationsCountAgainOnEachResume() {
        // "/broken" serves text that is not a number, for the failure case.
        val server = serve("/magazines" to """[{"title":"Printemps","url":"https://www.immobilier.ch/mag"}]""",
            "/count" to "7", "/broken" to "<html>")
        val controller = launch()
        val webView = controller.get().currentFragment.webView
        val page = Shadow.extract<RecordingWebView>(webView)
        assertEquals(false, RecordingWebView.contentsDebugging)

        webView.webViewClient.onPageFinished(webView, "file:///android_asset/www/index.html")
        // Answers are JSON-encoded strings, hence the inner quotes.
        page.answer("magazinesUrl()", "\"$server/magazines\"")
        page.answer("notificationsCountUrl('", "\"$server/count\"")
        waitFor { page.evaluated("""loadMagazineUi([{"title":"Printemps"""") && page.evaluated("displayNotificationsCount(7)") }
        // The notifications-count call carries the "__" old/new subscription id string.
        assertTrue(page.scripts.last { it.first.startsWith("notificationsCountUrl('") }.first.contains("__"))

        val asked = page.scripts.count { it.first.startsWith("notificationsCountUrl(") }
        controller.pause().resume()
        // Each resume asks for the count once more.
        assertEquals(asked + 1, page.scripts.count { it.first.startsWith("notificationsCountUrl(") })
        page.answer("notificationsCountUrl('", "\"$server/broken\"")
        // When the body cannot be read as a count, the page is shown 0.
        waitFor { page.evaluated("displayNotificationsCount(0)") }
    }

    @Test
    fun linkOpensTheInAppBrowser() {
        val activity = launch().get()
        val webView = activity.currentFragment.webView
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://www.immobilier.ch/fr/acheter")))
        idle()
        assertEquals(R.id.BrowserFragment, activity.navController.currentDestination?.id)
        assertEquals("https://www.immobilier.ch/fr/acheter", activity.browserUrl)
    }
}
