/*
 * Drives a shift's location features from fixes simulated on Robolectric's shadow LocationManager,
 * then checks what reaches the local ApiServer and the SDK's live data. Each test signs in and
 * starts a shift through startShift, then feeds positions through fix, which first advances the
 * main looper's clock by the gap and then posts the location. Where a geofence should fire,
 * deliverGeofenceEvents runs the started geofence service by hand. Server reports are counted
 * before each step and the test waits for the count to grow, because earlier tests in the process
 * leave their reports behind. The companion's elapsedNanos is shared by all tests, so fix times
 * only move forward.
 */
package evlaria

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.location.Location
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import com.google.gson.JsonObject
import android.location.LocationManager
import android.os.Looper
import evlaria.SdkHost.call
import evlaria.SdkHost.server
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.ShiftStartResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import evlaria.location.geofence.GeofenceTransitionsIntentService
import evlaria.location.home.HomeState
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID

/** The location work of a shift, from simulated fixes (Robolectric's LocationManager) to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private lateinit var sdk: DriverSdk

    /**
     * Read on each access; the Wi-Fi, beacon and hands-free tests change this object in place
     * before startShift, so the shift starts with the changed configuration.
     */
    private val merchant get() = server.store().merchant("5f0c1a2e-0011-4a5b-9c11-000000000011").configuration

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
        // Granted in every test before sign-in, foreground and background alike, so tracking can
        // start as soon as a shift begins.
        SdkHost.grantLocationPermissions()
    }

    @After
    fun stop() = SdkHost.signOut(sdk)

    private fun startShift() {
        SdkHost.signIn(sdk, "dana@example.com", "dana-pass-1")
        assertEquals(ShiftStartResult.Success, call<ShiftStartResult> { sdk.shift.startShift(it) })
        // Waits for the SDK's online flag, so fixes sent afterwards arrive once the shift has
        // taken effect in the SDK.
        SdkHost.idleUntil { sdk.data.online.value == true }
    }

    /** The system runs the geofence service for each intent that the geofencing client sent. */
    private fun deliverGeofenceEvents() {
        // The services are those started on the application the SDK first received, which may not
        // be this test's application.
        val app = shadowOf(SdkHost.app)
        while (true) {
            val intent = app.nextStartedService ?: break
            // Each started intent is taken from the queue once; intents for other services are
            // dropped without running.
            if (intent.component?.className != GeofenceTransitionsIntentService::class.java.name) continue
            // Robolectric does not run a started service by itself, so an instance is built and
            // onHandleIntent is called directly with the same intent.
            Robolectric.buildService(GeofenceTransitionsIntentService::class.java, intent).create().get().onHandleIntent(intent)
        }
        // Runs what the service posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A fix [seconds] after the last one, as the device's GPS gives it. */
    private fun fix(lat: Double, lng: Double, speed: Float = 0f, seconds: Long = 30) {
        // Advances the main looper's clock by the gap first, so timers the SDK posted for that
        // span run before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            this.speed = speed
            time = System.currentTimeMillis()
            // the SDK's LocationManager lives on from test to test: its fixes' clock never goes back
            elapsedNanos += Duration.ofSeconds(seconds).toNanos()
            // Taken from the shared counter: with the default 30 s, the first fix in the process
            // is at 30 s, the second at 60 s, and so on across tests.
            elapsedRealtimeNanos = elapsedNanos
        }
        val locationManager = SdkHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix goes to the listeners the SDK registered on this LocationManager; idle then runs
        // their callbacks.
        shadowOf(locationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixesOfTheShiftAreReported() {
        startShift()
        // A baseline, since reports from earlier tests stay on the server.
        val before = server.location().reports("/user/update_location_history").size
        // one fix per report interval of the configuration (4 minutes) is kept; the batch goes at the shift's end
        fix(40.70, -74.01)
        // These fixes come 30 s and 60 s after the first, inside one 4 minute interval, so only
        // 40.70 is expected in the batch.
        fix(40.71, -74.01)
        fix(40.72, -74.01)
        // the driver turns the GPS off and on: each change is reported
        var gpsReports = server.location().reports("/user/update_mobile_configuration").size
        // the system's broadcast reaches the SDK's receiver with this test's application
        val locationManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        for (on in listOf(false, true)) {
            // Off, then on: each toggle waits for one more report and checks its gps_on flag.
            locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
            SdkHost.idleUntil { server.location().reports("/user/update_mobile_configuration").size > gpsReports }
            assertEquals(on, server.location().reports("/user/update_mobile_configuration").last().body.get("gps_on").asBoolean)
            // Raising the baseline makes the next wait need a further report, so it cannot be met
            // by this one.
            gpsReports++
        }
        // Ending the shift sends the kept fixes; its result is not checked here.
        call<evlaria.driver.model.result.ShiftEndResult> { sdk.shift.endShift(it) }
        SdkHost.idleUntil { server.location().reports("/user/update_location_history").size > before }
        val locations = server.location().reports("/user/update_location_history").last().body.getAsJsonArray("locations")
        assertEquals(listOf(40.70), locations.map { it.asJsonObject.get("lat").asDouble })
    }

    @Test
    fun theHomeGeofenceTellsArrivingAndLeavingHome() {
        startShift()
        val gotHome = server.location().reports("/user/got_home").size
        val leftHome = server.location().reports("/user/left_home").size
        // A fix away from home, then one at 40.7128, -74.006, which the server then records as
        // home 7.
        fix(40.70, -74.01)
        fix(40.7128, -74.006)
        deliverGeofenceEvents()
        SdkHost.idleUntil { server.location().reports("/user/got_home").size > gotHome }
        // The map holds a single home, so values.single() fails if there are none or several.
        assertEquals(HomeState.AT_HOME, sdk.data.homeMap.value!!.values.single())
        assertEquals(7L, server.location().reports("/user/got_home").last().body.get("home_id")?.asLong)
        // Back at the first point; the next geofence event is the exit.
        fix(40.70, -74.01)
        deliverGeofenceEvents()
        SdkHost.idleUntil { server.location().reports("/user/left_home").size > leftHome }
        assertEquals(HomeState.OUTSIDE_HOME, sdk.data.homeMap.value!!.values.single())
    }

    @Test
    fun theHomeWifiTellsGettingHome() {
        // Added to the first team before startShift; the regex matches only the exact name, and
        // the 100 ms interval lets detection happen well within idleUntil's 10 s.
        merchant.getAsJsonArray("teams")[0].asJsonObject.add("wifi_detection_config", JsonObject().apply {
            addProperty("use_wifi_to_detect_got_home", true)
            addProperty("network_name_regex", "^Depot-Home$")
            addProperty("time_between_got_home_detection_interval_millis", 100)
        })
        startShift()
        val gotHome = server.location().reports("/user/got_home").size
        fix(40.70, -74.01)
        fix(40.7128, -74.006)
        deliverGeofenceEvents()
        // With the Wi-Fi config, entering the geofence gives NEAR_HOME; AT_HOME comes only after
        // the scan below.
        assertEquals(HomeState.NEAR_HOME, sdk.data.homeMap.value!!.values.single())
        // the device's next Wi-Fi scan sees the home's network
        val wifi = shadowOf(SdkHost.app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        wifi.setScanResults(listOf(ScanResult().apply {
            SSID = "Depot-Home"
            BSSID = "02:00:00:00:07:01"
            level = -50
            // ScanResult.timestamp is in microseconds since boot, hence elapsed milliseconds times
            // 1000.
            timestamp = SystemClock.elapsedRealtime() * 1000
        }))
        SdkHost.idleUntil { server.location().reports("/user/got_home").size > gotHome }
        assertEquals(HomeState.AT_HOME, sdk.data.homeMap.value!!.values.single())
        val detection = server.location().reports("/user/got_home").last().body.getAsJsonObject("wifi_detection")
        // The got_home report says how home was detected.
        assertEquals("MATCHING_NETWORKS_FOUND_BY_REGEX", detection.get("detection").asString)
        // Emptied so later scans no longer see the home network while leaving.
        wifi.setScanResults(emptyList())
        fix(40.70, -74.01)
        deliverGeofenceEvents()
        SdkHost.idleUntil { sdk.data.homeMap.value!!.values.single() == HomeState.OUTSIDE_HOME }
    }

    @Test
    fun theHomeBeaconTellsGettingHome() {
        val beacon = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
        merchant.getAsJsonArray("teams")[0].asJsonObject.add("beacon_config", JsonObject().apply {
            addProperty("enabled", true)
            add("beacon_ids", com.google.gson.JsonArray().apply { add(beacon.toString()) })
        })
        val adapter = (SdkHost.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Bluetooth is on before the shift starts, so the SDK's scanner can register its callback.
        shadowOf(adapter).setEnabled(true)
        startShift()
        val gotHome = server.location().reports("/user/got_home").size
        val beaconReports = server.location().reports("/beacons/report").size
        fix(40.70, -74.01)
        fix(40.7128, -74.006)
        deliverGeofenceEvents()
        // As with Wi-Fi, the geofence alone gives only NEAR_HOME while beacons are enabled.
        assertEquals(HomeState.NEAR_HOME, sdk.data.homeMap.value!!.values.single())
        // the home's beacon advertises: Apple's iBeacon data of its UUID, major 1, minor 2, tx power -59
        val data = ByteBuffer.allocate(27).put(byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
            .putLong(beacon.mostSignificantBits).putLong(beacon.leastSignificantBits).putShort(1).putShort(2).put(-59).array()
        // parseFromBytes is hidden from the public API, so it is called by reflection, with a null
        // receiver because it is static.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, data) as ScanRecord
        // RSSI -60, timestamped now on the elapsed-realtime clock.
        val result = android.bluetooth.le.ScanResult(adapter.getRemoteDevice("02:00:00:00:07:02"), record, -60, SystemClock.elapsedRealtimeNanos())
        // The one registered scan callback is the SDK's; calling it delivers the advertisement,
        // and 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, result)
        SdkHost.idleUntil { server.location().reports("/beacons/report").size > beaconReports }
        SdkHost.idleUntil { server.location().reports("/user/got_home").size > gotHome }
        assertEquals(HomeState.AT_HOME, sdk.data.homeMap.value!!.values.single())
        // The beacon report comes before got_home and carries action type 1.
        assertEquals(1, server.location().reports("/beacons/report").last().body.get("action_type").asInt)
        fix(40.70, -74.01)
        deliverGeofenceEvents()
        SdkHost.idleUntil { sdk.data.homeMap.value!!.values.single() == HomeState.OUTSIDE_HOME }
    }

    @Test
    fun handsFreeArrivesAndLeavesTheWaypoint() {
        merchant.addProperty("auto_check_in", true)
        merchant.addProperty("auto_check_out", true)
        // Task 1002's first waypoint is fetched, changed and stored back, so the shift starts with
        // automatic check-in and check-out on it.
        server.store().putTask(server.store().task(1002).apply {
            getAsJsonArray("way_points")[0].asJsonObject.apply {
                addProperty("automatic_checkin", true)
                addProperty("automatic_checkout", true)
            }
        })
        startShift()
        // The task must be in the SDK before the fixes, or no waypoint geofence exists for them to
        // enter.
        SdkHost.idleUntil { sdk.data.task(1002).value != null }
        fix(40.758, -73.9855)
        // A fix away, then one near the waypoint; the check-in time awaited below shows that the
        // entry was seen.
        fix(40.7129, -74.0061)
        deliverGeofenceEvents()
        SdkHost.idleUntil { waypoint2021().has("checkin_time") }
        // Back at the distant point; the exit from the geofence gives the check-out.
        fix(40.758, -73.9855)
        deliverGeofenceEvents()
        SdkHost.idleUntil { waypoint2021().has("checkout_time") }
        assertTrue(waypoint2021().has("checkout_time"))
    }

    /**
     * Read from the server's store on each call, so each wait sees the latest state of the first
     * waypoint of task 1002.
     */
    private fun waypoint2021() = server.store().task(1002).getAsJsonArray("way_points")[0].asJsonObject

    @Test
    fun drivingFromTheSpeedOfTheFixes() {
        startShift()
        // Location.speed is in metres per second, so 15 is 54 km/h.
        fix(40.700, -74.01, speed = 15f)
        // the SDK times the speed by the wall clock: above driving speed for 4 s is driving
        Thread.sleep(4100)
        fix(40.703, -74.01, speed = 15f)
        // Waits for any update_activity report saying "0"; the assertion then checks the latest
        // one.
        SdkHost.idleUntil { server.location().reports("/user/update_activity").any { it.body.get("activity").asString == "0" } }
        // Play services' activity type "in a vehicle"
        assertEquals("0", server.location().reports("/user/update_activity").last().body.get("activity").asString)
    }

    private companion object {
        /**
         * Shared by every test instance in the process; starts at 0 and only grows by each fix's
         * seconds.
         */
        var elapsedNanos = 0L
    }
}
