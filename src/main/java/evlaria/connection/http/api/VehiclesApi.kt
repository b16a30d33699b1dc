/*
 * Contract for listing vehicles and updating one by id, reporting success.
 */
package evlaria.connection.http.api

import evlaria.models.Vehicle

interface VehiclesApi {

    fun getVehicles(): List<Vehicle>?

    fun updateVehicle(vehicleId: Long): Boolean
}
