/*
 * Lets SDK settings decide automatic arrival at and departure from waypoints. Starting a task
 * registers this object with the geofence event handler for that task. Each later transition is
 * checked against the feature flag and the matching setting, and only ENABLED forwards it to the
 * state listener.
 */
package evlaria.location.geofence

import evlaria.customer.SdkSettings
import evlaria.providers.ConfigProvider
import evlaria.providers.SdkSettingsProvider

internal class SdkHandsFreeInteraction(
    private val configProvider: ConfigProvider,
    private val geofenceEventHandler: GeofenceEventHandler,
    private val taskHandsFreeEventExecutor: GeofenceStateListener,
    private val sdkSettingsProvider: SdkSettingsProvider
) : HandsFreeInteraction, TaskGeofenceEventExecutor {

    override fun onTaskStarted(taskId: Long) {
        geofenceEventHandler.addTaskGeofenceEventExecutor(taskId, this)
    }

    /**
     * Returns false when the flag is off, when the mode is USE_CONFIGURATION, or when the
     * transition is neither enter nor exit. Any other mode returns true, and a mode other than
     * ENABLED returns true without notifying the listener.
     */
    override fun handleWayPointGeofence(wayPointTransitionData: WayPointTransitionData): Boolean {
        val config = configProvider.configuration
        if (!config.featureFlags.allowSdkSettings()) {
            return false
        }
        when {
            wayPointTransitionData.isEnterTransition -> {
                when (sdkSettingsProvider.sdkSettings.autoArriveWaypoint) {
                    SdkSettings.FeatureMode.USE_CONFIGURATION -> return false
                    SdkSettings.FeatureMode.ENABLED -> taskHandsFreeEventExecutor.onEnterTransition(wayPointTransitionData)
                    else -> Unit
                }
                return true
            }
            wayPointTransitionData.isExitTransition -> {
                when (sdkSettingsProvider.sdkSettings.autoLeaveWaypoint) {
                    SdkSettings.FeatureMode.USE_CONFIGURATION -> return false
                    SdkSettings.FeatureMode.ENABLED -> taskHandsFreeEventExecutor.onExitTransition(wayPointTransitionData)
                    else -> Unit
                }
                return true
            }
            else -> return false
        }
    }
}
