/*
 * Builds the navigation action from the home screen to the browser screen, putting the target URL
 * in its arguments under the "url" key; the companion factory is the only way to create one.
 */
package ch.immobilier

import android.os.Bundle
import androidx.navigation.NavDirections
import com.ixlanex.immobilier.R

class HomeFragmentDirections private constructor() {

    private data class ActionHomeFragmentToBrowserFragment(val url: String) : NavDirections {

        override val actionId = R.id.action_HomeFragment_to_BrowserFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("url", this.url)
                return result
            }
    }

    companion object {
        fun actionHomeFragmentToBrowserFragment(url: String): NavDirections = ActionHomeFragmentToBrowserFragment(url)
    }
}
