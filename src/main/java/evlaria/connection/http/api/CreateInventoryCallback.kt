/*
 * Parses a create-inventory response into an InventoryItem for the caller's ResultCallback.
 */
package evlaria.connection.http.api

import evlaria.connection.http.callbacks.HttpResponseCallback
import evlaria.connection.http.models.WrappedResponse
import evlaria.content.ResultCallback
import evlaria.models.InventoryItem

class CreateInventoryCallback(private val callback: ResultCallback<InventoryItem?>) : HttpResponseCallback {

    override fun onReceive(response: WrappedResponse?) {
        // Any missing link in this chain yields null, which is still delivered to the callback.
        val json = response?.jsonContent?.optJSONObject("task_inventories")
        val item = json?.let { InventoryItem(it) }

        callback.onResult(item)
    }
}
