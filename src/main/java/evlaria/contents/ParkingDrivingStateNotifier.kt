/*
 * Decides whether the user is driving or parked from the car Bluetooth state, the current speed
 * and how long that speed has held, then passes the result to registered listeners. Speed updates
 * enter through checkStateOnSpeedChange. It opens a timing window on the first reading of each
 * kind and otherwise defers to checkStateBySpeed. currentAction holds the last detected state and
 * stops speed checks from repeating a detection. The two timestamps are shared by the speed
 * checks, and opening one window clears the other.
 */
package evlaria.contents

import android.bluetooth.BluetoothDevice

import androidx.annotation.VisibleForTesting

import evlaria.bluetooth.CarBTStateChangedListener
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider
import evlaria.location.activityDetection.ParkingDrivingStateListener
import evlaria.location.speedDetection.UserSpeedProvider
import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable

import java.util.concurrent.CopyOnWriteArraySet

@Mockable
open class ParkingDrivingStateNotifier (
        private val carBluetoothProvider: CarHandsFreeConnectionDataProvider,
        val userSpeedProvider: UserSpeedProvider
): ParkingDrivingStateListener, CarBTStateChangedListener, ParkingDrivingStateNotifierProvider {

    companion object {
        const val TAG = "ParkingDrivingStateNotifier"
        const val ACTION_UNKNOWN = "unknown"
        const val ACTION_PARKING_DETECTED = "parking_detected"
        const val ACTION_DRIVING_DETECTED = "driving_detected"

        const val TRIGGERED_BY_CHECK_STATE_BY_SPEED = "checkStateBySpeed"
        const val TRIGGERED_BY_ON_CAR_BT_DEVICE_CONNECTED = "onCarBTDeviceConnected"
        const val TRIGGERED_BY_ON_CAR_BT_DEVICE_DISCONNECTED = "onCarBTDeviceDisconnected"
    }

    /**
     * Starts as unknown. Within this class it is written only by onDrivingDetected and
     * onParkingDetected.
     */
    var currentAction = ACTION_UNKNOWN

    /**
     * Copy-on-write set: duplicate registrations collapse to one, and listeners may register or
     * unregister while a notification loop runs.
     */
    private val parkingListeners = CopyOnWriteArraySet<ParkingDrivingStateListener>()

    @get: VisibleForTesting
    /**
     * Wall-clock start of the current below-driving-speed window; zero means no window is open.
     */
    var lastTimeParkingSpeedTriggered = 0L
        private set

    @get: VisibleForTesting
    var lastTimeDrivingSpeedTriggered = 0L
        private set

    /**
     * Each branch is skipped when its state is already current, so repeated calls do not notify
     * again. Driving is tested first, and speed is read anew in each condition.
     */
    override fun checkStateBySpeed() {
        when {
            ACTION_DRIVING_DETECTED != currentAction &&
                    isUserAboveDrivingSpeed() &&
                    drivingSpeedConsistentForEnoughTime() -> onDrivingDetected(TRIGGERED_BY_CHECK_STATE_BY_SPEED)
            ACTION_PARKING_DETECTED != currentAction &&
                    !isUserAboveDrivingSpeed() &&
                    parkingSpeedConsistentForEnoughTime() -> onParkingDetected(TRIGGERED_BY_CHECK_STATE_BY_SPEED)
        }
    }


    /**
     * Example: with a driving minimum of 60,000 ms, the first fast reading at T only records T. A
     * fast reading at T+30,000 fails the time check. One at T+60,000 reports driving unless it is
     * already current.
     */
    override fun checkStateOnSpeedChange() {
        when {
            isUserAboveDrivingSpeed() -> {
                when {
                    lastTimeDrivingSpeedTriggered == 0L -> {
                        lastTimeDrivingSpeedTriggered = System.currentTimeMillis()
                        lastTimeParkingSpeedTriggered = 0L
                    }
                    else -> {
                        checkStateBySpeed()
                    }
                }
            }
            else -> {
                when {
                    lastTimeParkingSpeedTriggered == 0L -> {
                        lastTimeParkingSpeedTriggered = System.currentTimeMillis()
                        lastTimeDrivingSpeedTriggered = 0L
                    }
                    else -> {
                        checkStateBySpeed()
                    }
                }
            }
        }
    }

    /**
     * Unlike checkStateBySpeed, this notifies even when the state is already current. Driving wins
     * when both isDriving and isParking hold.
     */
    override fun checkState(triggeredBy: String) {
        when {
            isDriving() -> {
                onDrivingDetected(triggeredBy)
            }
            isParking() -> {
                onParkingDetected(triggeredBy)
            }
        }
    }

    /**
     * Any one condition suffices: Bluetooth state 1, driving already current, or speed held above
     * the driving threshold long enough.
     */
    override fun isDriving(): Boolean {
        val bluetoothState = carBluetoothProvider.getCarBTConnectionState()
        val userSpeedAboveDrivingSpeedForEnoughTime = isUserSpeedAboveDrivingSpeedForEnoughTime()
        BringgLog.info(TAG, "currentAction = $currentAction, bluetoothState = $bluetoothState, isUserSpeedAboveDrivingSpeedForEnoughTime = $userSpeedAboveDrivingSpeedForEnoughTime")
        return bluetoothState == 1 ||
                ACTION_DRIVING_DETECTED == currentAction ||
                userSpeedAboveDrivingSpeedForEnoughTime
    }

    /**
     * Mirrors isDriving with Bluetooth state 2, so both can be true at once, for example when
     * parking is current while Bluetooth reports 1.
     */
    override fun isParking(): Boolean {
        val bluetoothState = carBluetoothProvider.getCarBTConnectionState()
        val speedBelowDriving =  isUserSpeedBelowDrivingSpeedForEnoughTime()
        BringgLog.info(TAG, "currentAction = $currentAction, bluetoothState = $bluetoothState, speedBelowDriving = $speedBelowDriving")
        return bluetoothState == 2 ||
                ACTION_PARKING_DETECTED == currentAction ||
                speedBelowDriving
    }

    override fun onDrivingDetected(triggeredBy: String) {
        currentAction = ACTION_DRIVING_DETECTED
        notifyDrivingDetected(triggeredBy)
    }

    override fun onParkingDetected(triggeredBy: String) {
        currentAction = ACTION_PARKING_DETECTED
        notifyParkingDetected(triggeredBy)
    }

    /**
     * Notifies listeners directly and leaves currentAction and both timestamps untouched.
     */
    override fun onCarBTDeviceConnected(bluetoothDevice: BluetoothDevice) {
        notifyDrivingDetected(TRIGGERED_BY_ON_CAR_BT_DEVICE_CONNECTED)
    }

    override fun onCarBTDeviceDisconnected() {
        notifyParkingDetected(TRIGGERED_BY_ON_CAR_BT_DEVICE_DISCONNECTED)
    }

    override fun registerParkingListener(listener: ParkingDrivingStateListener) {
        parkingListeners.add(listener)
    }

    override fun unRegisterParkingListener(listener: ParkingDrivingStateListener) {
        parkingListeners.remove(listener)
    }

    fun isUserSpeedBelowDrivingSpeedForEnoughTime(): Boolean {
        return !isUserAboveDrivingSpeed() &&
                parkingSpeedConsistentForEnoughTime()
    }


    fun isUserSpeedAboveDrivingSpeedForEnoughTime(): Boolean {
        return isUserAboveDrivingSpeed() &&
                drivingSpeedConsistentForEnoughTime()
    }

    fun isUserAboveDrivingSpeed(): Boolean {
        return userSpeedProvider.getUserSpeed().meterPerSecondSpeed >= userSpeedProvider.getActivityDetectionConfig().minDrivingSpeed
    }

    @VisibleForTesting
    fun parkingSpeedConsistentForEnoughTime(): Boolean {
        // With the timestamp at zero, the difference is the full epoch time, so the check passes
        // at once; the driving check below behaves the same.
        return System.currentTimeMillis() - lastTimeParkingSpeedTriggered >= userSpeedProvider.getActivityDetectionConfig().minTimeBeforeMustDetectParkingInMillis
    }

    @VisibleForTesting
    fun drivingSpeedConsistentForEnoughTime(): Boolean {
        return System.currentTimeMillis() - lastTimeDrivingSpeedTriggered >= userSpeedProvider.getActivityDetectionConfig().minTimeBeforeMustDetectDrivingInMillis
    }

    @VisibleForTesting
    fun notifyDrivingDetected(triggeredBy: String) {
        parkingListeners.forEach { it.onDrivingDetected(triggeredBy) }
    }

    @VisibleForTesting
    fun notifyParkingDetected(triggeredBy: String) {
        parkingListeners.forEach { it.onParkingDetected(triggeredBy) }
    }
}
