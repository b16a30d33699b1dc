/*
 * Reads the "extras" object of a task, waypoint, inventory item or a waypoint's customer from
 * stored JSON and exposes it as LiveData. Each method returns a fresh MutableLiveData at once,
 * does the lookup on the disk executor and posts the result later. Observers therefore first see
 * no value and then exactly one value, which is null when the record, the key or an object at that
 * key is missing.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.driver.infrastructure.DriverExtras
import evlaria.providers.TaskJsonProvider
import evlaria.util.Executors
import evlaria.util.ext.toJSONObject

import org.json.JSONObject

class DriverSdkExtras(private val jsonProvider: TaskJsonProvider,
                      private val sdkExecutors: Executors) : DriverExtras {
    override fun taskExtras(taskId: Long): LiveData<JSONObject?> {
        val liveData = MutableLiveData<JSONObject?>()

        // postValue is used because this runs off the main thread; the value is delivered on the
        // main thread afterwards.
        sdkExecutors.disk().execute {
            val extrasJson = jsonProvider.getTaskJson(taskId)?.get("extras")
            // A present but non-object "extras" (for example a string or an array) yields null,
            // the same as a missing key.
            val extras = if (extrasJson != null && extrasJson.isJsonObject)
                extrasJson.asJsonObject.toJSONObject() else null

            liveData.postValue(extras)
        }

        return liveData
    }

    override fun waypointExtras(waypointId: Long): LiveData<JSONObject?> {
        val liveData = MutableLiveData<JSONObject?>()

        sdkExecutors.disk().execute {
            val extrasJson = jsonProvider.getWaypointJson(waypointId)?.get("extras")
            val extras = if (extrasJson != null && extrasJson.isJsonObject)
                extrasJson.asJsonObject.toJSONObject() else null

            liveData.postValue(extras)
        }

        return liveData
    }

    override fun inventoryExtras(inventoryId: Long): LiveData<JSONObject?> {
        val liveData = MutableLiveData<JSONObject?>()

        sdkExecutors.disk().execute {
            val extrasJson = jsonProvider.getInventoryJson(inventoryId)?.get("extras")
            val extras = if (extrasJson != null && extrasJson.isJsonObject)
                extrasJson.asJsonObject.toJSONObject() else null

            liveData.postValue(extras)
        }

        return liveData
    }

    override fun customerExtras(waypointId: Long, customerId: Long): LiveData<JSONObject?> {
        val liveData = MutableLiveData<JSONObject?>()

        sdkExecutors.disk().execute {
            // the customer is read from the waypoint's JSON
            val customerJson = jsonProvider.getWaypointJson(waypointId)?.get("customer")
            // Two-step lookup: a missing or non-object customer short-circuits to null before
            // "extras" is read.
            val extrasJson = (if (customerJson != null && customerJson.isJsonObject)
                customerJson.asJsonObject else null)?.get("extras")

            val extras = if (extrasJson != null && extrasJson.isJsonObject)
                extrasJson.asJsonObject.toJSONObject() else null

            liveData.postValue(extras)
        }

        return liveData
    }
}
