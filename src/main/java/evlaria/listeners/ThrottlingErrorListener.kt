/*
 * Internal callback that receives a wrapped response and its URL when a throttling error is
 * reported.
 */
package evlaria.listeners

import evlaria.connection.http.models.WrappedResponse

internal interface ThrottlingErrorListener {
    fun handleThrottlingError(response: WrappedResponse, url: String)
}
