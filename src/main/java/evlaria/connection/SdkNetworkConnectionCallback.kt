/*
 * Forwards each connection event to a replaceable delegate, so the listener can be swapped or
 * cleared through setNetworkConnectionCallback without re-registering this object. Events that
 * arrive while no delegate is set are dropped.
 */
package evlaria.connection

import evlaria.connection.http.callbacks.NetworkConnectionCallback

internal class SdkNetworkConnectionCallback : NetworkConnectionCallback {
    private var delegate: NetworkConnectionCallback? = null

    override fun onNetworkConnectionOnline() {
        delegate?.onNetworkConnectionOnline()
    }

    override fun onNetworkConnectionOffline() {
        delegate?.onNetworkConnectionOffline()
    }

    override fun onNetworkBadConnection() {
        delegate?.onNetworkBadConnection()
    }

    fun setNetworkConnectionCallback(callback: NetworkConnectionCallback?) {
        delegate = callback
    }
}
