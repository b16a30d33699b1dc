/*
 * Adds to the driving/parking query the entry points that re-evaluate state, by trigger name or by
 * speed, plus listener registration for detection events.
 */
package evlaria.contents

import evlaria.location.activityDetection.ParkingDrivingStateListener

interface ParkingDrivingStateNotifierProvider: ParkingStateProvider {

    fun checkState(triggeredBy: String)

    fun checkStateOnSpeedChange()

    fun checkStateBySpeed()

    // ParkingDrivingStateListeners region
    fun registerParkingListener(listener: ParkingDrivingStateListener)

    fun unRegisterParkingListener(listener: ParkingDrivingStateListener)

    // end
}
