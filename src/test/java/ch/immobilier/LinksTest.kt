/*
 * Robolectric tests for links that arrive from outside the app: deep-link intents using the app's
 * own scheme, and notification clicks. Deep links are rewritten to https and opened in the in-app
 * browser when the host is the site's own, and handed to another app otherwise. Notification
 * clicks are built as dynamic proxies of the notification SDK's interfaces that answer only the
 * additional data. A destination listener records each navigation's url argument, so the order and
 * count of opened pages can be checked across pause and resume.
 */
package ch.immobilier

import android.content.Intent
import android.net.Uri
import com.ixlanex.immobilier.R
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** The SDK's click event, answering only what the app reads: the notification's additional data. */
    private fun click(additionalData: JSONObject) = proxy<INotificationClickEvent> { member ->
        if (member == "getNotification") proxy<INotification> { if (it == "getAdditionalData") additionalData else null } else null
    }

    /**
     * Every call on the proxy is answered by method name alone, and names not handled return null.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun deepLinksOpenTheSitesHostsInTheBrowserAndOtherHostsOutside() {
        val controller = launch(view("com.ixlanex.immobilier://www.immobilier.ch/fr/acheter?id=1"))
        val activity = controller.get()
        assertEquals("https://www.immobilier.ch/fr/acheter?id=1", activity.browserUrl)

        controller.newIntent(view("com.ixlanex.immobilier://immobilier.ch/fr/louer"))
        idle()
        assertEquals("https://immobilier.ch/fr/louer", activity.browserUrl)
        // The previous entry is still Home, so the second browser was not stacked on top of the
        // first.
        assertEquals(R.id.HomeFragment, activity.navController.previousBackStackEntry?.destination?.id)

        // A host that only ends with the site's name without a dot before it counts as outside and
        // opens in another app.
        controller.newIntent(view("com.ixlanex.immobilier://xyzimmobilier.ch/fr"))
        assertEquals("https://xyzimmobilier.ch/fr", shadowOf(activity).nextStartedActivity.dataString)
        // A plain https intent opens nothing and leaves the current browser page unchanged.
        controller.newIntent(view("https://www.immobilier.ch/fr/vendre"))
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("https://immobilier.ch/fr/louer", activity.browserUrl)
    }

    @Test
    fun notificationClickOpensItsUrlNowOrOnceOnTheNextResume() {
        val controller = launch()
        val activity = controller.get()
        val opened = mutableListOf<String?>()
        activity.navController.addOnDestinationChangedListener { _, _, arguments -> opened += arguments?.getString("url") }
        // Adding the listener reports the current destination at once, so the list is cleared
        // first.
        opened.clear()

        // A click whose data has no "appurl" key opens nothing.
        activity.onClick(click(JSONObject().put("other", "x")))
        activity.onClick(click(JSONObject().put("appurl", "https://www.immobilier.ch/a")))
        idle()
        assertEquals(listOf("https://www.immobilier.ch/a"), opened)

        controller.pause()
        activity.onClick(click(JSONObject().put("appurl", "https://www.immobilier.ch/b")))
        activity.onClick(click(JSONObject().put("appurl", "https://www.immobilier.ch/c")))
        idle()
        // Clicks made while paused leave only the last one, which opens on the next resume and not
        // again on a later one. The null entry is a destination without a url argument reached
        // before it.
        controller.resume().pause().resume()
        idle()
        assertEquals(listOf("https://www.immobilier.ch/a", null, "https://www.immobilier.ch/c"), opened)
    }
}
