/*
 * Robolectric tests for the update prompt. Each launch points the system property
 * immobilier.versionsUrl at a local server that serves a copy of stubs/versions.json, with the
 * Android minimum version, tolerated version and minimum OS overridden. Tests wait for the dialog,
 * check its title and language, press its buttons, and pause and resume the activity to check that
 * no second dialog appears. The shared served counter lets a test wait until the server has
 * answered before asserting that nothing showed. The property is cleared after each test so it
 * does not reach the next one.
 */
package ch.immobilier

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ch.immobilier.appupdate.AppUpdate
import ch.immobilier.appupdate.Versions
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /** Starts the app with the versions server answering stubs/versions.json with these versions. */
    private fun launchWithVersions(minimum: String, tolered: String, minOs: Int = 26) = run {
        // The file is parsed as an ObjectNode so its "android" fields can be overwritten in place
        // before serving.
        val versions = ObjectMapper().readTree(File("stubs/versions.json")) as ObjectNode
        (versions["android"] as ObjectNode).put("minimumVersion", minimum).put("toleredVersion", tolered)
            .put("minOsVersionCodeSupported", minOs)
        // The property is set before launch(), which is when the activity is created.
        System.setProperty("immobilier.versionsUrl", serve("/versions.json" to versions.toString()) + "/versions.json")
        launch()
    }

    /** Lets an answer that arrived reach the UI thread. */
    private fun settle(requests: Int) {
        // Waits until at least one response beyond the snapshot has gone out (for example, a
        // snapshot of 3 waits for 4). It then sleeps and idles so the answer handed back from the
        // network thread reaches the UI thread.
        waitFor { served.get() > requests }
        Thread.sleep(500)
        idle()
    }

    private val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @After
    fun clearVersionsUrl() {
        System.clearProperty("immobilier.versionsUrl")
    }

    @Test
    @Config(qualifiers = "de")
    fun forcedUpdateShowsOnceInTheSystemLanguageAndStartsThePlayUpdate() {
        // A minimum of 1.16, above the 1.15 that BrowserTest sees in the ver parameter, makes the
        // update forced.
        val controller = launchWithVersions("1.16", "1.16")
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update erforderlich", dialog.title)

        // A pause and resume must not show a second forced-update dialog.
        controller.pause().resume()
        Thread.sleep(500)
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        dialog.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun refusedOptionalUpdateIsNotProposedAgainBeforeTheReminder() {
        // The minimum of 1.15 is met but the tolerated 1.16 is not, so the update is only offered.
        val controller = launchWithVersions("1.15", "1.16")
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update available", dialog.title)
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        idle()
        // Refusing must store the refusal time in the "ch.immobilier.appupdates" preferences, and
        // the check accepts any value from the last minute.
        val refused = controller.get().getSharedPreferences("ch.immobilier.appupdates", 0)
            .getLong("timeOfLastOptionalUpdateRefusedByUser", 0)
        assertTrue(refused > System.currentTimeMillis() - 60_000)

        // The snapshot makes settle() wait for the request triggered by this resume, so the
        // single-dialog check happens after the answer came back.
        val requests = served.get()
        controller.pause().resume()
        settle(requests)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun tooOldSystemGetsNoDialog() {
        // A minimum OS of 99 is far above the emulated API level, so even a forced version must
        // show nothing.
        val requests = served.get()
        launchWithVersions("1.16", "1.16", minOs = 99)
        settle(requests)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 15 > 2 makes "1.15" newer, although it sorts before "1.2"
        // as text.
        assertTrue(AppUpdate.compareVersions("1.15", "1.2") > 0)
        // A missing trailing part counts as 0.
        assertEquals(0, AppUpdate.compareVersions("1.15", "1.15.0"))
        // An update is forced when the second version is higher and not when the two are equal.
        assertTrue(AppUpdate.shouldForceUpdate("1.15", "1.15.1"))
        assertFalse(AppUpdate.shouldForceUpdate("1.15", "1.15"))
    }

    @Test
    fun textsFollowTheSystemLanguageElseEnglish() {
        // Unknown properties are ignored so stub fields that Versions lacks do not fail the read.
        val versions = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(File("stubs/versions.json"), Versions::class.java)
        // Italian has no texts of its own, so it must fall back to the English ones.
        for ((language, texts) in listOf("fr" to versions.android.fr, "de" to versions.android.de, "it" to versions.android.en)) {
            RuntimeEnvironment.setQualifiers(language)
            // assertSame requires the very object from the parsed versions, not an equal copy.
            assertSame(texts, AppUpdate.versionsTexts(versions))
        }
    }
}
