/*
 * Robolectric tests for moving the old push subscription id out of the OneSignal SDK's "OneSignal"
 * shared preferences. store() rewrites that file from scratch with GT_APP_ID set to oldAppId, plus
 * the given keys, so each case starts from a known state. Tests check which source supplies the
 * id, that GT_APP_ID is removed only when an id is found, and the combined "old__new" id string.
 */
package ch.immobilier

import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OneSignalAccountMigrationTest {
    private val app = RuntimeEnvironment.getApplication() as ImmobilierChApplication
    private val oneSignalStore = app.getSharedPreferences("OneSignal", 0)
    private val migration = OneSignalAccountMigration(app)
    private val oldAppId = "YOUR_OLD_ONESIGNAL_APP_ID"
    private val ids = listOf("0d5c3b1e-6f4a-4c2b-9a8e-1f2e3d4c5b6a", "1e6d4c2f-7a5b-4d3c-8b9f-2a3b4c5d6e7f", "2f7e5d3a-8b6c-4e4d-9c0a-3b4c5d6e7f8a")

    /**
     * clear() drops keys left by an earlier case, and commit() writes synchronously before the
     * migration reads.
     */
    private fun store(vararg values: Pair<String, String?>) =
        oneSignalStore.edit().clear().putString("GT_APP_ID", oldAppId).apply { values.forEach { (k, v) -> putString(k, v) } }.commit()

    @Test
    fun appStartMovesTheOldSubscriptionIdOutOfTheOneSignalStore() {
        store("MODEL_STORE_config" to """[{"appId":"$oldAppId","pushSubscriptionId":"${ids[0]}"}]""")
        assertTrue(migration.needMigration(oldAppId))
        // Running onCreate again exercises the migration at app start.
        app.onCreate()
        assertEquals(ids[0], migration.oneSignalSubscriptionIdBeforeMigration())
        assertFalse(oneSignalStore.contains("GT_APP_ID"))
        assertEquals("${ids[0]}__${OneSignal.User.pushSubscription.id}", OneSignalAccountMigration.oldAndNewSubscriptionId(app))
    }

    @Test
    fun subscriptionIdSourcesAreTriedInOrderAndOnlyWellFormedIdsCount() {
        val config = """{"pushSubscriptionId":"%s"}"""
        // The config JSON is tried first. An uppercase id is rejected, which falls through to
        // ONESIGNAL_PLAYER_ID_LAST. A null config plus an id with one character dropped falls
        // through to GT_PLAYER_ID.
        for ((values, expected) in listOf(
            listOf(config.format(ids[0]), ids[1], ids[2]) to ids[0],
            listOf(config.format(ids[0].uppercase()), ids[1], ids[2]) to ids[1],
            listOf(null, ids[1].drop(1), ids[2]) to ids[2],
        )) {
            store("MODEL_STORE_config" to values[0], "ONESIGNAL_PLAYER_ID_LAST" to values[1], "GT_PLAYER_ID" to values[2])
            // store() resets the file before each call, so migrate runs on that case's values
            // alone.
            migration.migrate(oldAppId)
            assertEquals(expected, migration.oneSignalSubscriptionIdBeforeMigration())
            assertFalse(oneSignalStore.contains("GT_APP_ID"))
        }
    }

    @Test
    fun withoutAnyIdNothingIsClearedAndTheOldPartStaysEmpty() {
        store("ONESIGNAL_PLAYER_ID_LAST" to "not-an-id")
        migration.migrate(oldAppId)
        assertTrue(oneSignalStore.contains("GT_APP_ID"))
        assertNull(migration.oneSignalSubscriptionIdBeforeMigration())
        // With no old id, the combined string starts directly with the "__" separator.
        assertEquals("__${OneSignal.User.pushSubscription.id}", OneSignalAccountMigration.oldAndNewSubscriptionId(app))
        // A different app id needs no migration.
        assertFalse(OneSignalAccountMigration(app).needMigration("ANOTHER_APP_ID"))
    }
}
