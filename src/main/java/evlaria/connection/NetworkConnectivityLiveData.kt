/*
 * Publishes a Boolean connectivity state to LiveData observers by combining system network events
 * with a real reachability probe from the injected checker. The system callback is registered only
 * while observers are active. A network becoming available starts a background probe, while a lost
 * network posts false at once. With no observers, hasActiveConnection queries the system's active
 * network synchronously instead.
 */
package evlaria.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import evlaria.connection.interfaces.ConnectivityChecker
import evlaria.util.annotations.Mockable
import kotlin.concurrent.thread

/**
 * A [LiveData] that observes the network connectivity changes.
 *
 * @param connectivityChecker used to verify the connectivity whenever the network becomes available
 */
@Mockable
open class NetworkConnectivityLiveData(context: Context, private val connectivityChecker: ConnectivityChecker) :
    LiveData<Boolean>(), ConnectivityChecker {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refreshConnectivity()
        }

        override fun onLost(network: Network) {
            postValue(false)
        }
    }

    override fun onActive() {
        super.onActive()
        // Probing on activation gives a new observer a fresh value instead of whatever was posted
        // before it subscribed.
        refreshConnectivity()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            // Before API 24 there is no default-network callback, so any cellular or Wi-Fi network
            // triggers the callback instead.
            val builder = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        }
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    override fun hasActiveConnection(): Boolean {
        // The cached value is used only while callbacks keep it current, and a null value before
        // the first probe finishes counts as false.
        return if (hasActiveObservers()) value == true else isNetworkAvailable()
    }

    fun refreshConnectivity() {
        // A new thread is started on each call because the checker blocks on network I/O, and
        // postValue hands the result to the main thread.
        thread { postValue(connectivityChecker.hasActiveConnection()) }
    }

    private fun isNetworkAvailable(): Boolean {
        // From API 29, a network counts only if it has internet capability and runs over Wi-Fi,
        // cellular or VPN.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            networkInfo.isAvailable && networkInfo.isConnected
        }
    }
}
