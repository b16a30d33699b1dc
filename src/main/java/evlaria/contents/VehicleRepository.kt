/*
 * Contract for listing, filtering, reloading and assigning vehicles, with results exposed as
 * LiveData wrapped in Resource. getVehicleFilter turns input text into a predicate over vehicles.
 */
package evlaria.contents

import androidx.lifecycle.LiveData

import evlaria.models.Resource
import evlaria.models.Vehicle

interface VehicleRepository {
    fun getVehicles(): LiveData<Resource<List<Vehicle>>>

    fun getVehicles(filter: String): LiveData<Resource<List<Vehicle>>>

    fun reloadVehicles()

    fun assignVehicle(vehicle: Vehicle): LiveData<Resource<Boolean>>

    fun getAssignedVehicle(): LiveData<Vehicle?>

    fun clearVehicleAssignment()

    fun getVehicleFilter(input: String): (Vehicle) -> Boolean
}
