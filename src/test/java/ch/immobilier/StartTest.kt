/*
 * Robolectric test that a fresh launch is locked to portrait and sits on Home with the bundled
 * www/index.html loaded. It also checks that openBrowser passes its URL through as the browser's
 * navigation argument.
 */
package ch.immobilier

import android.content.pm.ActivityInfo
import com.ixlanex.immobilier.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsOnTheHomeScreenAndOpensTheBrowser() {
        val activity = launch().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(R.id.HomeFragment, activity.navController.currentDestination?.id)
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.currentFragment.webView).lastLoadedUrl)

        activity.openBrowser("https://www.immobilier.ch/fr/louer")
        assertEquals("https://www.immobilier.ch/fr/louer", activity.browserUrl)
    }
}
