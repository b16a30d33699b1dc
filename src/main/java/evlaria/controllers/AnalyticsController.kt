package evlaria.controllers

import evlaria.analytics.TaskEvent
import evlaria.connection.http.api.AnalyticsApi
import evlaria.providers.ConfigProvider
import evlaria.util.Executors

/**
 * Sends analytics events to the server on the network pool, unless the merchant's analytics
 * reporting mode turns reporting off.
 */
class AnalyticsController(
    private val configProvider: ConfigProvider,
    private val api: AnalyticsApi,
    private val executors: Executors
) {
    fun report(event: TaskEvent) {
        if (!configProvider.configuration.analyticsReportingMode.reportingEnabled()) {
            return
        }
        executors.network().execute { api.reportTaskEvent(event) }
    }
}
