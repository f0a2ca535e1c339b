/*
 * Holds the browser screen's one navigation argument, a URL string, and rebuilds it from a Bundle.
 * It throws IllegalArgumentException when "url" is absent or null.
 */
package ch.immobilier

import android.os.Bundle
import androidx.navigation.NavArgs

data class BrowserFragmentArgs(val url: String) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): BrowserFragmentArgs {
            bundle.classLoader = BrowserFragmentArgs::class.java.classLoader
            val url = bundle.getString("url")
                ?: throw IllegalArgumentException("Argument \"url\" is missing and does not have an android:defaultValue")
            return BrowserFragmentArgs(url)
        }
    }
}
