/*
 * Performs blocking vehicle requests whose HttpConnectionManager calls return the response
 * directly instead of using a callback. A response counts as usable only when it is non-null,
 * reports success and passes the inherited isSuccessResponse check.
 */
package evlaria.connection.http.api

import android.util.Log
import com.google.gson.reflect.TypeToken
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.controllers.LastLocationProvider
import evlaria.gson.util.GsonUtil
import evlaria.models.Vehicle
import evlaria.util.annotations.Mockable

@Mockable
open class VehiclesApiManager(connection: HttpConnectionManager, locationProvider: LastLocationProvider,
                              errorCallback: ErrorCallback
) : BaseApiManager(connection, locationProvider, errorCallback), VehiclesApi {

    private val logTag = "VehiclesApiManager"

    companion object {
        const val PATH_GET = "/vehicles"
        const val PATH_PUT = "/user/user_vehicles"
    }

    override fun getVehicles(): List<Vehicle>? {
        val response = connection.sendAPIGetRequest(PATH_GET, 0)

        // Three outcomes: null when the request or parsing fails, an empty list when vehicles is
        // absent or empty, and otherwise the Gson-parsed list.
        return if (response != null && response.success() && isSuccessResponse(response.jsonContent)) {
            try {
                val jsonArray = response.jsonContent.optJSONArray("vehicles")
                if (jsonArray == null || jsonArray.length() == 0) {
                    emptyList()
                } else {
                    // A parameterized List<Vehicle> type is needed because the raw List class
                    // would lose the element type.
                    val type = TypeToken.getParameterized(List::class.java, Vehicle::class.java).type
                    GsonUtil.fromJson(jsonArray.toString(), type)
                }
            } catch (e: Exception) {
                Log.e(logTag, "getVehicles: invalid json response", e)
                null
            }
        } else {
            null
        }
    }

    override fun updateVehicle(vehicleId: Long): Boolean {
        // PUT with no body; the vehicle id travels only in the path.
        val response = connection.sendAPIPutRequest("$PATH_PUT/$vehicleId", null, 0)

        return response != null && response.success() && isSuccessResponse(response.jsonContent)
    }
}
