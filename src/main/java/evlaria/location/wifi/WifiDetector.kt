package evlaria.location.wifi

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import evlaria.location.home.DetectHomeByWifiCallback
import evlaria.location.wifi.db.WifiScanProvider
import evlaria.logging.BringgLog
import evlaria.models.Home
import evlaria.models.WifiDetectionConfig
import evlaria.models.WifiNetworkScanHistory
import evlaria.storage.kvs.KeyValueStorage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Learns the Wi-Fi networks seen at a place and tells from the device's scans whether it is there.
 *
 * Learning runs in rounds, one every timeBetweenPlaceLearningInterval, until learnPlaceExpirationTime
 * has passed since it started; the start is kept in [keyValueStorage], so asking again does not
 * restart a running learning. Got-home detection checks the place every
 * timeBetweenGotHomeDetectionInterval until it is in Wi-Fi range.
 */
open class WifiDetector(
    context: Context,
    protected val keyValueStorage: KeyValueStorage,
    protected val wifiScanProvider: WifiScanProvider,
    protected val serializer: WifiScanHistorySerializer
) {
    private val appContext = context.applicationContext ?: context
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val learningTasks = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val gotHomeTasks = ConcurrentHashMap<Long, ScheduledFuture<*>>()

    private val wifiManager: WifiManager?
        get() = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    fun getPlaceNetworkHistory(placeId: String): Map<String, WifiNetworkScanHistory>? = wifiScanProvider.get(placeId)

    fun schedulePlaceWifiLearning(config: WifiDetectionConfig, placeId: String) {
        if (learningTasks.containsKey(placeId)) return
        val key = LEARNING_STARTED_PREFIX + placeId
        val now = System.currentTimeMillis()
        val startedTs = keyValueStorage.getLong(key).takeIf { it > 0 && now - it < config.learnPlaceExpirationTime }
            ?: now.also { keyValueStorage.save(key, it) }
        val request = LearnPlaceNetworksRequest(config, placeId, startedTs)
        var minScanTs: Long? = null
        var maxScanTs: Long? = null
        learningTasks[placeId] = scheduler.scheduleWithFixedDelay({
            if (System.currentTimeMillis() - request.timestamp >= request.config.learnPlaceExpirationTime) {
                learningTasks.remove(request.placeId)?.cancel(false)
                onNetworkScanComplete(request.placeId, minScanTs, maxScanTs)
            } else {
                safely("learning") {
                    learnPlaceNetworks(request).forEach { ts ->
                        minScanTs = minOf(minScanTs ?: ts, ts)
                        maxScanTs = maxOf(maxScanTs ?: ts, ts)
                    }
                }
            }
        }, 0, config.timeBetweenPlaceLearningInterval, TimeUnit.MILLISECONDS)
    }

    /**
     * Called once learning of the place has ended, with the range of the scan times it learned
     * from (null when nothing was learned).
     */
    open fun onNetworkScanComplete(placeId: String, minScanTs: Long?, maxScanTs: Long?) {
        keyValueStorage.remove(LEARNING_STARTED_PREFIX + placeId)
        BringgLog.info(TAG, "place learning done, placeId=$placeId, scans=[$minScanTs-$maxScanTs]")
    }

    fun scheduleGotHomeDetection(placeId: String, home: Home, callback: DetectHomeByWifiCallback) {
        val request = DetectHomeByWifiRequest(placeId, home.homeWifiDetectionConfig, home.id, callback)
        removePendingGotHomeRequest(home.id)
        gotHomeTasks[home.id] = scheduler.scheduleWithFixedDelay({
            safely("got home detection") {
                wifiManager?.startScan()
                if (createDetectionForPlaceId(request.placeId, request.config).result.isWithinWifiRange) {
                    removePendingGotHomeRequest(request.homeId)
                    request.callback.homeNetworkFound()
                }
            }
        }, 0, request.config.timeBetweenGotHomeDetectionInterval, TimeUnit.MILLISECONDS)
    }

    fun removePendingGotHomeRequest(homeId: Long) {
        gotHomeTasks.remove(homeId)?.cancel(false)
    }

    /** Stops all learning and got-home detection. */
    fun stopPlaceDetection() {
        learningTasks.values.forEach { it.cancel(false) }
        learningTasks.clear()
        gotHomeTasks.values.forEach { it.cancel(false) }
        gotHomeTasks.clear()
    }

    /**
     * Compares the device's last scan with what was learned of the place. Place networks are those
     * seen at least timesSeenMinValueRatio times as often as the most seen one; a scanned place
     * network is in range when its level is within maxWifiNetworkLevelDiff of its learned average.
     */
    fun createDetectionForPlaceId(placeId: String, config: WifiDetectionConfig): WifiDetectionResult {
        val start = System.currentTimeMillis()
        val place = wifiScanProvider.get(placeId)?.values.orEmpty()
        val manager = wifiManager
        val connectedBssid = manager?.connectionInfo?.bssid
        val lastScan = manager?.scanResults.orEmpty().map { toHistory(null, placeId, it, false) }

        val maxTimesSeen = place.maxOfOrNull { it.timesSeen } ?: 0.0
        val (placeMatching, rejected) = place.partition { it.timesSeen >= maxTimesSeen * config.timesSeenMinValueRatioInPercent }
        val matchingByBssid = placeMatching.associateBy { it.BSSID }
        val placeBssids = place.map { it.BSSID }.toSet()

        val (validScan, expiredScan) = lastScan.partition { it.seenWithTimeRange(config.maxTimeMillisSinceLastSeenToConsiderValid) }
        val validBssids = validScan.map { it.BSSID }.toSet()
        val connected = placeMatching.filter {
            it.BSSID == connectedBssid || (it.lastConnected > 0 && start - it.lastConnected <= config.maxTimeFromLastWifiConnection)
        }
        val (inRange, notInLevel) = validScan.filter { it.BSSID in matchingByBssid }.partition { scan ->
            val learned = matchingByBssid.getValue(scan.BSSID)
            abs(scan.lastLevel - learned.avgLevel) <= abs(learned.avgLevel) * config.maxWifiNetworkLevelDiffInPercent
        }

        return WifiDetectionResult(
            placeId, config, placeMatching, connected, inRange, notInLevel,
            placeMatching.filter { it.BSSID !in validBssids },
            rejected,
            expiredScan.filter { it.BSSID in matchingByBssid },
            lastScan,
            expiredScan.size,
            validScan.count { it.BSSID in placeBssids },
            placeMatching.count { it.timesSeenConnected > 0 },
            lastScan.minOfOrNull { it.lastSeenTs },
            placeMatching.maxOfOrNull { it.lastSeenTs },
            lastScan.maxOfOrNull { it.lastSeenTs },
            System.currentTimeMillis() - start
        )
    }

    /** One learning round; returns the scan times of the networks it learned from. */
    private fun learnPlaceNetworks(request: LearnPlaceNetworksRequest): List<Long> {
        val manager = wifiManager ?: return emptyList()
        // asks for a fresh scan; its results are read by the next round
        manager.startScan()
        val now = System.currentTimeMillis()
        val connectedBssid = manager.connectionInfo?.bssid
        val known = wifiScanProvider.get(request.placeId).orEmpty()
        val learned = manager.scanResults.orEmpty().mapNotNull { scan ->
            val seenTs = wallClockTime(scan)
            val previous = known[scan.BSSID]
            // a scan result that was already learned, or that is too old to belong to this place
            if (previous?.lastSeenTs == seenTs || now - seenTs > request.config.maxTimeDiffToConsiderAsPlaceNetworkForLearning) {
                null
            } else {
                toHistory(previous, request.placeId, scan, scan.BSSID == connectedBssid)
            }
        }
        wifiScanProvider.put(learned)
        return learned.map { it.lastSeenTs }
    }

    /** Adds one sighting of [scan] to what is known of it ([previous], null when new). */
    private fun toHistory(previous: WifiNetworkScanHistory?, placeId: String, scan: ScanResult, connected: Boolean): WifiNetworkScanHistory {
        val seenTs = wallClockTime(scan)
        val timesSeen = previous?.timesSeen ?: 0.0
        val now = System.currentTimeMillis()
        return WifiNetworkScanHistory(
            placeId,
            scan.SSID ?: "",
            scan.BSSID,
            timesSeen + 1,
            ((previous?.avgLevel ?: 0.0) * timesSeen + scan.level) / (timesSeen + 1),
            // the average time between two sightings: timesSeen sightings had timesSeen - 1 gaps
            if (previous == null) 0.0 else (previous.avgLastSeenTimeDiffMills * (timesSeen - 1) + (seenTs - previous.lastSeenTs)) / timesSeen,
            if (connected) now else previous?.lastConnected ?: 0L,
            (previous?.timesSeenConnected ?: 0) + if (connected) 1 else 0,
            scan.level.toDouble(),
            seenTs
        )
    }

    /** ScanResult.timestamp counts microseconds since boot. */
    private fun wallClockTime(scan: ScanResult): Long =
        System.currentTimeMillis() - (SystemClock.elapsedRealtime() - scan.timestamp / 1000)

    private inline fun safely(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // a failing round must not end the scheduled rounds that follow
            BringgLog.error(TAG, "wifi $what failed, error=${e.message}")
        }
    }

    private companion object {
        const val TAG = "WifiDetector"
        const val LEARNING_STARTED_PREFIX = "wifi_learning_started_ts_"
    }
}
