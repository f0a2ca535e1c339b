/*
 * Moves a device off an old OneSignal app id. When any stored OneSignal preference still contains
 * that id, migrate takes the old push subscription id from the first of three stored entries that
 * yields one, saves it in a separate "OneSignalMigration" preferences file, then wipes the
 * "OneSignal" file. The saved id survives the wipe, so oneSignalSubscriptionIdBeforeMigration and
 * oldAndNewSubscriptionId can still report it later.
 */
package ch.immobilier

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.onesignal.OneSignal

class OneSignalAccountMigration(private val context: Context) {
	private val LOG_TAG = "OneSignalMigration"
	private val OLD_ACCOUNT_SUBSCRIPTION_ID_KEY = "OLD_ACCOUNT_SUBSCRIPTION_ID"

	private fun oneSignalSharedPreference(): SharedPreferences {
		return context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
	}

	private fun migrationSharedPreference(): SharedPreferences {
		return context.getSharedPreferences("OneSignalMigration", Context.MODE_PRIVATE)
	}

	fun oneSignalSubscriptionIdBeforeMigration(): String? {
		return migrationSharedPreference().getString(OLD_ACCOUNT_SUBSCRIPTION_ID_KEY, null)
	}

	// Migration is needed while any stored OneSignal value still references the old app id
	fun needMigration(oldOneSignalAppId: String): Boolean {
		val p = oneSignalSharedPreference()
		// Each value is turned into text, so the old id found anywhere inside a stored JSON string
		// counts; an empty preferences file gives false.
		return p.all.keys.any { p.all[it]?.toString()?.contains(oldOneSignalAppId) == true }
	}

	fun migrate(oldOneSignalAppId: String) {
		Log.i(LOG_TAG, "Check if OneSignal account migration is needed")

		if (!needMigration(oldOneSignalAppId)) {
			Log.e(LOG_TAG, "OneSignal account migration not needed")
			return
		}

		Log.i(LOG_TAG, "Start OneSignal account migration")

		Log.i(LOG_TAG, "Old subscription id from ModelStoreConfig() : >${oldSubscriptionIdFromModelStoreConfig()}<")
		Log.i(LOG_TAG, "Old subscription id from OneSignalPlayerIdLast() : >${oldSubscriptionIdFromOneSignalPlayerIdLast()}<")
		Log.i(LOG_TAG, "Old subscription id from GtPlayerId() : >${oldSubscriptionIdFromGtPlayerId()}<")

		// Sources are tried in order and the first non-null wins, e.g. if MODEL_STORE_config holds
		// no matching id but ONESIGNAL_PLAYER_ID_LAST is 36 characters long, that value is used.
		val oldSubscriptionIdValue =
			 oldSubscriptionIdFromModelStoreConfig()
			?: oldSubscriptionIdFromOneSignalPlayerIdLast()
			?: oldSubscriptionIdFromGtPlayerId()

		if (oldSubscriptionIdValue == null) {
			Log.e(LOG_TAG, "OneSignal account migration failed, unable to find old subscription id")
			return
		}

		// The old id is written to the separate file first because the clear below erases every
		// entry of the OneSignal file, including the ones it was read from.
		migrationSharedPreference().edit().run {
			putString(OLD_ACCOUNT_SUBSCRIPTION_ID_KEY, oldSubscriptionIdValue)
			commit()
		}

		// Once cleared, no value holds the old app id, so later calls to migrate stop at
		// needMigration.
		oneSignalSharedPreference().edit().run {
			clear()
			commit()
		}

		Log.i(LOG_TAG, "oneSignalSubscriptionIdBeforeMigration : >${oneSignalSubscriptionIdBeforeMigration()}<")
		Log.i(LOG_TAG, "OneSignal account migration done")
	}

	private fun oldSubscriptionIdFromModelStoreConfig(): String? {
		try {
			// A missing key becomes an empty string, so the regex simply finds nothing and null is
			// returned.
			val config = oneSignalSharedPreference().getString("MODEL_STORE_config", "") ?: ""
			// Matches a pushSubscriptionId field whose value is exactly 36 lowercase letters,
			// digits or dashes; uppercase ids do not match.
			val regex = Regex("\"pushSubscriptionId\":\"([a-z0-9-]{36})\"")

			return regex.find(config)?.groupValues?.get(1)
		} catch (e: Exception) {
			Log.e(LOG_TAG, "Error while retrieving old onesignal subscription id via ONESIGNAL_PLAYER_ID_LAST", e)
			return null
		}
	}

	private fun oldSubscriptionIdFromOneSignalPlayerIdLast(): String? {
		try {
			return oneSignalSharedPreference()
				.getString("ONESIGNAL_PLAYER_ID_LAST", null)
				?.takeIf { it.length == 36}
		} catch (e: Exception) {
			Log.e(LOG_TAG, "Error while retrieving old onesignal subscription id via ONESIGNAL_PLAYER_ID_LAST", e)
			return null
		}
	}

	private fun oldSubscriptionIdFromGtPlayerId(): String? {
		try {
			return oneSignalSharedPreference()
				.getString("GT_PLAYER_ID", null)
				?.takeIf { it.length == 36}
		} catch (e: Exception) {
			Log.e(LOG_TAG, "Error while retrieving old onesignal subscription id via GT_PLAYER_ID", e)
			return null
		}
	}

	companion object {
		/**
		 * Joins old and new ids with two underscores, e.g. "abc__def"; with a null context or no
		 * saved old id the result starts with "__".
		 */
		fun oldAndNewSubscriptionId(context: Context?): String {
			val newSubscriptionId = OneSignal.User.pushSubscription.id
			val oldSubscriptionId = context?.let { OneSignalAccountMigration(it).oneSignalSubscriptionIdBeforeMigration() } ?: ""

			return oldSubscriptionId + "__" + newSubscriptionId
		}
	}
}
