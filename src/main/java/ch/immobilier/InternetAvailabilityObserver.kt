/*
 * Reports to a Boolean listener whether an internet-capable Wi-Fi, cellular or Ethernet network is
 * present. startObserving checks the active network once and reports that, then registers a
 * callback that reports true on each onAvailable and false on each onLost; stopObserving
 * unregisters the same callback object, so the two calls should be paired.
 */
package ch.immobilier

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat

/**
 * Provide a call back and observe internet availability status.
 */
class InternetAvailabilityObserver(context: Context, private val availableListener: (Boolean) -> Unit) {
    private val connectivityManager =
        ContextCompat.getSystemService(context, ConnectivityManager::class.java)

    /**
     * Matches networks with internet capability and any one of the three listed transports.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .build()

    /**
     * Events arrive per matching network, so the listener can receive the same value several times
     * in a row.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            availableListener(true)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            availableListener(false)
        }
    }

    fun startObserving() {
        // Applies the same test as networkRequest to the active network; a null manager, no active
        // network or no matching transport yields false.
        var isInternetAvailable = false
        val networkCapabilities =
            this.connectivityManager?.getNetworkCapabilities(this.connectivityManager.activeNetwork)

        if (networkCapabilities != null) {
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                for (transport in arrayOf(
                    NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.TRANSPORT_ETHERNET
                )) {
                    if (networkCapabilities.hasTransport(transport)) {
                        isInternetAvailable = true
                        break
                    }
                }
            }
        }
        availableListener(isInternetAvailable)

        // Registered after the first report, so the listener has a value even if no network event
        // follows.
        this.connectivityManager?.registerNetworkCallback(
            networkRequest,
            networkCallback
        )
    }

    fun stopObserving() {
        this.connectivityManager?.unregisterNetworkCallback(networkCallback)
    }
}
