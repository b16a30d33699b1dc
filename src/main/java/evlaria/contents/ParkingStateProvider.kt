/*
 * Read-only query of whether the user is currently driving or parked.
 */
package evlaria.contents

interface ParkingStateProvider {

    fun isDriving(): Boolean

    fun isParking(): Boolean
}
