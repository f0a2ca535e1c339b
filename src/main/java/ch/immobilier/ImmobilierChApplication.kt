/*
 * Starts the OneSignal push SDK for the process: data tied to the old app id is migrated first
 * when needMigration reports it, then the SDK is initialised with the current id, and a
 * notification permission prompt is launched.
 */
package ch.immobilier

import android.app.Application
import android.content.Context
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImmobilierChApplication : Application() {

    private val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
    private val OLD_ONESIGNAL_APP_ID = "YOUR_OLD_ONESIGNAL_APP_ID"

    override fun onCreate() {
        super.onCreate()

        // OneSignal SDK Initialization
        val oneSignalAccountMigration = OneSignalAccountMigration(this)
        // The migration check and migrate run before initWithContext, so the SDK starts with the
        // current id only after that step.
        val needMigration = oneSignalAccountMigration.needMigration(OLD_ONESIGNAL_APP_ID)
        if (needMigration) {
            oneSignalAccountMigration.migrate(OLD_ONESIGNAL_APP_ID)
        }
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID)

        // Requesting notification permission, this method will prompt the user.
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on an IO coroutine so onCreate returns without waiting for the user's answer.
            OneSignal.Notifications.requestPermission(false)
        }
    }
}
