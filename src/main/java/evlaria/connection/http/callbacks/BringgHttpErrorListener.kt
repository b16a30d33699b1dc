/*
 * Receives the connection failures and 401 responses that BringgHttpErrorCallBack forwards to it.
 */
package evlaria.connection.http.callbacks

import evlaria.connection.http.models.WrappedRequest

import java.io.IOException

interface BringgHttpErrorListener {
    fun onConnectionError(e: IOException?, request: WrappedRequest?)
    fun onHttpError401()
}
