package evlaria.location.home

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.location.beacon.BeaconScanner
import evlaria.location.geofence.HomeGeofence
import evlaria.logging.BringgLog
import evlaria.models.Home
import evlaria.providers.ConfigProvider
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.LocationUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The driver's state towards each home of the configuration, kept in [keyValueStorage].
 *
 * A home geofence enter makes the driver AT_HOME, unless the home is beacon-enabled or detects
 * got-home by Wi-Fi: then the driver is NEAR_HOME until a beacon or the home Wi-Fi is found. Entering
 * the beacon area of a home starts beacon scanning. A home exit makes the driver OUTSIDE_HOME.
 */
open class HomeBaseGeofenceManager(
    private val configProvider: ConfigProvider,
    private val keyValueStorage: KeyValueStorage,
    private val homeWifiDetector: IHomeWifiDetector?,
    private val beaconScanner: BeaconScanner?
) : HomeStateProvider {

    private val states = ConcurrentHashMap<Long, HomeStateData>()
    private val homeStateMap = MutableLiveData<Map<Home, HomeState>>()
    private val listeners = CopyOnWriteArraySet<HomeStateChangedListener>()

    fun getHomeStateMapLiveData(): LiveData<Map<Home, HomeState>> {
        if (homeStateMap.value == null) publish()
        return homeStateMap
    }

    /** The configuration's homes changed: their states are published anew. */
    fun onHomesChanged() = publish()

    fun addHomeStateChangedListener(listener: HomeStateChangedListener) {
        listeners.add(listener)
    }

    override fun getHomeList(): Collection<Home> = configProvider.configuration.homeList

    /** AT_HOME when in any home, else NEAR_HOME when near any, else OUTSIDE_HOME. */
    fun getHomeState(): HomeState {
        val homeStates = getHomeList().map { stateOf(it.id).homeState }
        return when {
            HomeState.AT_HOME in homeStates -> HomeState.AT_HOME
            HomeState.NEAR_HOME in homeStates -> HomeState.NEAR_HOME
            else -> HomeState.OUTSIDE_HOME
        }
    }

    fun isInHome(home: Home): Boolean = isInHome(home.id)

    override fun isInHome(homeId: Long): Boolean = stateOf(homeId).isInHome()

    fun isNearHome(home: Home): Boolean = stateOf(home.id).homeState == HomeState.NEAR_HOME

    override fun isInAnyHome(): Boolean = getHomeList().any { isInHome(it.id) }

    /** Within the checkout radius of a home (or its polygon's safe radius, when larger). */
    override fun isWithinHomeRadius(location: Location): Boolean {
        val checkoutRadius = configProvider.configuration.homeCheckoutRadius
        return getHomeList().any {
            it.isValid && LocationUtil.distanceBetween(location, it.lat, it.lng) <= maxOf(checkoutRadius, it.safePolygonRadius)
        }
    }

    /** Meters from the location to the home, null without a location or a valid home position. */
    override fun getDistanceToHome(home: Home, currentLocation: Location?): Float? =
        if (currentLocation == null || !home.isValid) null
        else LocationUtil.distanceBetween(currentLocation, home.lat, home.lng)

    fun getHomeByBeaconId(beaconId: String): Home? = getHomeList().firstOrNull { it.hasBeaconId(beaconId) }

    /** A beacon of a home was seen: the driver is at that home. Null when no home has the beacon. */
    fun onGotHomeByBeacon(beaconId: String, distance: Double?): Home? {
        val home = getHomeByBeaconId(beaconId) ?: return null
        val now = System.currentTimeMillis()
        gotHome(home) { it.copy(sawBeaconTs = now, inBeaconRange = true, distanceFromBeacon = distance?.toFloat()) }
        return home
    }

    /** A home geofence (made by HomeGeofenceGenerator) fired. */
    fun onHomeGeofence(geofence: HomeGeofence) {
        val home = getHomeList().firstOrNull { it.id == geofence.homeId } ?: return
        val wifiDetector = homeWifiDetector
        when (HomeGeofenceState.fromRequestId(geofence.requestId)) {
            HomeGeofenceState.HOME_ENTER -> {
                val useWifi = wifiDetector != null && home.homeWifiDetectionConfig.useWifiToDetectGotHome()
                if (!home.isBeaconEnabled && !useWifi) {
                    gotHome(home) { it }
                } else {
                    nearHome(home)
                    if (useWifi) {
                        wifiDetector!!.startLookingForHomeWifi(home, object : DetectHomeByWifiCallback {
                            override fun homeNetworkFound() = gotHome(home) { it }
                        })
                    }
                }
            }
            HomeGeofenceState.BEACON_AREA_ENTER -> {
                nearHome(home)
                beaconScanner?.startBeaconServiceIfNeeded(home)
            }
            HomeGeofenceState.BEACON_AREA_EXIT -> beaconScanner?.stopBeaconService()
            HomeGeofenceState.HOME_EXIT -> leftHome(home)
            null -> BringgLog.error(TAG, "not a home geofence id, geofence=$geofence")
        }
    }

    private fun gotHome(home: Home, change: (HomeStateData) -> HomeStateData) {
        val wasInHome = isInHome(home.id)
        val now = System.currentTimeMillis()
        update(home) { change(it.copy(homeState = HomeState.AT_HOME, gotHomeTS = if (wasInHome) it.gotHomeTS else now)) }
        homeWifiDetector?.stopLookingForHomeWifi(home.id)
        if (!wasInHome) {
            // while at home, learn the home's networks for later Wi-Fi detection
            homeWifiDetector?.scheduleHomeWifiLearning(home)
            listeners.forEach { it.onGotHome() }
        }
    }

    private fun nearHome(home: Home) {
        if (stateOf(home.id).homeState == HomeState.OUTSIDE_HOME) {
            update(home) { it.copy(homeState = HomeState.NEAR_HOME) }
        }
    }

    private fun leftHome(home: Home) {
        val wasInHome = isInHome(home.id)
        homeWifiDetector?.stopLookingForHomeWifi(home.id)
        if (stateOf(home.id).homeState == HomeState.OUTSIDE_HOME) return
        update(home) {
            it.copy(homeState = HomeState.OUTSIDE_HOME, leftHomeTs = System.currentTimeMillis(), inBeaconRange = false, distanceFromBeacon = null)
        }
        if (wasInHome) listeners.forEach { it.onLeftHome() }
    }

    private fun stateOf(homeId: Long): HomeStateData = states.getOrPut(homeId) { HomeStateData(keyValueStorage, homeId) }

    private fun update(home: Home, change: (HomeStateData) -> HomeStateData) {
        val data = change(stateOf(home.id))
        states[home.id] = data
        data.persist(keyValueStorage, home.id)
        BringgLog.info(TAG, "home ${home.id} state changed, $data")
        publish()
    }

    private fun publish() {
        homeStateMap.postValue(getHomeList().associateWith { stateOf(it.id).homeState })
    }

    private companion object {
        const val TAG = "HomeBaseGeofenceManager"
    }
}
