/*
 * Base fragment that shows its offline view on resume and hides it whenever the observer reports
 * online, then calls onNetworkAvailable. The observer exists only between onResume and onPause.
 */
package ch.immobilier

import android.view.View
import androidx.fragment.app.Fragment

abstract class WebFragment : Fragment() {
	private var internetAvailabilityObserver: InternetAvailabilityObserver? = null

	override fun onResume() {
		super.onResume()

		getOfflineView()?.visibility = View.VISIBLE

		internetAvailabilityObserver = InternetAvailabilityObserver(requireContext()) { isOnline ->
			activity?.runOnUiThread {
				getOfflineView()?.visibility = if(isOnline) View.GONE else View.VISIBLE

				if (isOnline) {
					onNetworkAvailable()
				}
			}
		}
		internetAvailabilityObserver?.startObserving()
	}

	override fun onPause() {
		super.onPause()
		internetAvailabilityObserver?.stopObserving()
		internetAvailabilityObserver = null
	}

	abstract fun getOfflineView(): View?
	open fun onNetworkAvailable() {}
}
