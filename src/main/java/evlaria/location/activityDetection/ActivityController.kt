package evlaria.location.activityDetection

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.contents.ActivityEventReporter
import evlaria.models.configuration.ActivityDetectionConfig
import evlaria.models.enums.TransportType
import evlaria.providers.ConfigProvider

/**
 * Activity detection settings from the current configuration, and the user's transport type
 * reported to the server through [ActivityEventReporter].
 */
open class ActivityController(
    private val configProvider: ConfigProvider,
    private val activityEventReporter: ActivityEventReporter
) : ActivityDetectionConfigProvider {

    override fun getActivityDetectionConfig(): ActivityDetectionConfig =
        configProvider.configuration.activityDetectionConfig

    override fun reportUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>) {
        activityEventReporter.reportUserTransportType(transportType, callback)
    }
}
