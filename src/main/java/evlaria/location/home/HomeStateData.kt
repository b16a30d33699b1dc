/*
 * Holds a snapshot of one home's presence state and transition timestamps, kept in key-value
 * storage under keys built from a prefix plus the home id. The secondary constructor reads the
 * four stored values back, and persist writes the same four values in one saveMap call. Beacon
 * range, beacon distance and the wifi result live only in memory: the storage constructor resets
 * them to false and null, and persist does not write them.
 */
package evlaria.location.home

import evlaria.location.wifi.WifiDetectionResult
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.TimeUtil

data class HomeStateData(
    val homeState: HomeState,
    val gotHomeTS: Long,
    val sawBeaconTs: Long,
    val leftHomeTs: Long,
    val inBeaconRange: Boolean = false,
    val distanceFromBeacon: Float? = null,
    val wifiDetectionResult: WifiDetectionResult? = null
)
{
    companion object
    {
        // Each key is a prefix with the home id appended, so home id 7 gives home_state_home_id_7.
        const val HOME_STATE_PREFIX = "home_state_home_id_"
        const val GOT_HOME_PREFIX = "got_home_ts_id_"
        const val SAW_BEACON_PREFIX = "saw_beacon_ts_id_"
        const val LEFT_HOME_PREFIX = "left_home_ts_id_"
    }

    /**
     * Computed once at construction; only AT_HOME counts as in home, not NEAR_HOME.
     */
    private val atHome: Boolean = HomeState.AT_HOME == homeState

    /**
     * A missing state falls back to OUTSIDE_HOME's id, while absent timestamps take whatever
     * default getLong returns.
     */
    constructor( keyValueStorage: KeyValueStorage, homeId: Long ) :
            this( HomeState.getById( keyValueStorage.getInt( HOME_STATE_PREFIX + homeId, HomeState.OUTSIDE_HOME.id ) ),
                  keyValueStorage.getLong( GOT_HOME_PREFIX + homeId ),
                  keyValueStorage.getLong( SAW_BEACON_PREFIX + homeId ),
                  keyValueStorage.getLong( LEFT_HOME_PREFIX + homeId ),
                  false,
                  null,
                  null )

    fun isInHome(): Boolean
    {
        return atHome
    }

    fun persist( keyValueStorage: KeyValueStorage, homeId: Long )
    {
        keyValueStorage.saveMap( mapOf(
            HOME_STATE_PREFIX + homeId to homeState.id,
            GOT_HOME_PREFIX + homeId to gotHomeTS,
            SAW_BEACON_PREFIX + homeId to sawBeaconTs,
            LEFT_HOME_PREFIX + homeId to leftHomeTs
        ) )
    }

    override fun toString(): String
    {
        return "HomeStateData[" +
                "state=" + homeState.name +
                ", gotHomeTS=" + TimeUtil.getLocalizedDateAndTimeFormat( gotHomeTS ) +
                ", sawBeaconTs=" + TimeUtil.getLocalizedDateAndTimeFormat( sawBeaconTs ) +
                ", leftHomeTs=" + TimeUtil.getLocalizedDateAndTimeFormat( leftHomeTs ) +
                ", distanceFromBeacon=" + distanceFromBeacon +
                ", wifiDetectionResult=" + wifiDetectionResult
    }
}
