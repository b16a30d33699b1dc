/*
 * Starts and stops one native Bluetooth LE detector for a home's beacon ids, and reports what it
 * sees to the listener through the detector base class. startBeaconServiceIfNeeded creates and
 * connects a detector only when the home has beacons enabled, has ids, and no connected detector
 * exists; stopBeaconService disconnects the detector and drops it. While connected, scan results
 * are read as iBeacon frames and reported as enters. A main-thread check, repeated every exit
 * period, reports beacons not seen for that long as left. Both entry points are synchronized, so
 * only one caller at a time swaps the detector field.
 */
package evlaria.location.beacon

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import evlaria.logging.BringgLog
import evlaria.models.Home
import internal.beacon.support.BeaconDetectorListener
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Scans for a home's beacons (iBeacon advertisements of the UUIDs in its beacon config) with the
 * device's own Bluetooth LE scanner, while the driver is near the home. What is seen goes to
 * [listener] (the [BeaconDetectionSupervisor]).
 */
internal class HomeBeaconScanner(private val context: Context, private val listener: BeaconDetectorListener) : BeaconScanner {

    private var detector: NativeBeaconDetector? = null

    @Synchronized
    override fun startBeaconServiceIfNeeded(home: Home?) {
        val ids = home?.beaconConfig?.beaconIds.orEmpty()
        // A connected detector is kept as it is, so repeated region enters don't restart the scan.
        // A disconnected one is replaced by a new detector.
        if (home == null || !home.isBeaconEnabled || ids.isEmpty() || detector?.isConnected == true) return
        detector = NativeBeaconDetector(context, ids, listener).also { it.connect() }
    }

    @Synchronized
    override fun stopBeaconService() {
        detector?.disconnect()
        detector = null
    }

    /** A beacon not seen for the exit period counts as left. */
    private class NativeBeaconDetector(context: Context, ids: Collection<String>, listener: BeaconDetectorListener) :
        BeaconDetector(context, ids, listener, "native", EXIT_PERIOD_SECONDS) {

        /**
         * Null when the device has no Bluetooth manager or adapter. connect then leaves the
         * detector disconnected.
         */
        private val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter?.bluetoothLeScanner
        private val handler = Handler(Looper.getMainLooper())
        private var connected = false

        private val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val data = result.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return
                // Byte 22 is the measured power read below, so shorter frames are skipped. The
                // UUID is bytes 2 to 17, read as two big-endian longs.
                if (data.size < 23) return
                val buffer = ByteBuffer.wrap(data, 2, 16)
                val id = UUID(buffer.long, buffer.long).toString()
                reportBeaconEnter(id, BeaconUtil.calculateDistance(data[22].toInt(), result.rssi.toDouble()))
            }

            override fun onScanFailed(errorCode: Int) {
                BringgLog.error(TAG, "beacon scan failed, errorCode=$errorCode")
                // With connected false, the pending exit check runs once more and then stops
                // rescheduling itself.
                connected = false
                reportConnectionState()
            }
        }

        private val exitCheck = object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                // filterValues builds a new map, so removing from lastSeenTimes inside the loop is
                // allowed. With the 30000 ms period, a beacon last seen 31 s before a run is
                // reported left now. One last seen 29 s before waits for the next run, up to about
                // 60 s in all.
                lastSeenTimes.filterValues { now - it >= getExitPeriodMillis() }.keys.forEach {
                    reportBeaconLeave(it)
                    lastSeenTimes.remove(it)
                }
                if (connected) handler.postDelayed(this, getExitPeriodMillis())
            }
        }

        override fun connect() {
            // Ids that are not valid UUID strings make UUID.fromString throw and are dropped from
            // the filters.
            val filters = registeredIds.mapNotNull { id -> runCatching { ScanFilterUtils.getScanFilter(UUID.fromString(id)) }.getOrNull() }
            try {
                scanner?.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), callback)
                // Stays false when the scanner is missing or a SecurityException is thrown, so no
                // exit check is posted.
                connected = scanner != null
            } catch (e: SecurityException) {
                BringgLog.error(TAG, "no permission to scan for beacons, ${e.message}")
            }
            if (connected) handler.postDelayed(exitCheck, getExitPeriodMillis())
            reportConnectionState()
        }

        override fun disconnect() {
            if (!connected) return
            connected = false
            // Stops the leave reports before the scan itself is stopped.
            handler.removeCallbacks(exitCheck)
            try {
                scanner?.stopScan(callback)
            } catch (e: SecurityException) {
                BringgLog.error(TAG, "no permission to stop the beacon scan, ${e.message}")
            }
            reportConnectionState()
        }

        override fun isConnected(): Boolean = connected

        override fun getDetectionApi(): BeaconDetectionApi = BeaconDetectionApi.NATIVE

        override fun getExitPeriodMillis(): Long = EXIT_PERIOD_SECONDS * 1000L
    }

    private companion object {
        const val TAG = "HomeBeaconScanner"
        const val APPLE_COMPANY_ID = 76
        const val EXIT_PERIOD_SECONDS = 30
    }
}
