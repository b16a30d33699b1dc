package evlaria.location.reporting

import evlaria.location.geofence.WayPointTransitionData
import evlaria.models.configuration.AnalyticsReportingMode.ReportType
import evlaria.providers.ConfigProvider
import evlaria.reporting.EventReport
import evlaria.reporting.EventReporter
import evlaria.reporting.TransitionEventTranslator

/**
 * Reports waypoint geofence transitions as analytics events: one per enabled aggregation, like
 * the shift events (global and per merchant).
 */
class TransitionEventReporter(
    private val eventReporter: EventReporter,
    private val configProvider: ConfigProvider
) {

    /**
     * The outcome of an automatic arrive or leave: [event] 0 is a success, [resultCode] says why
     * it failed otherwise.
     */
    fun reportTransitionEvent(transitionData: WayPointTransitionData, event: Int, resultCode: Int) {
        report(transitionData.transitionEventName, transitionData) {
            it.put("Result", TransitionEventTranslator.getEventResultName(event == 0, resultCode))
        }
    }

    /** A transition that was offered to the user instead of acted on. */
    fun reportTransitionAlert(transitionData: WayPointTransitionData) {
        report(transitionData.transitionEventName + " Alert", transitionData) {}
    }

    private fun report(eventName: String, transitionData: WayPointTransitionData, addParams: (EventReport.Builder) -> Unit) {
        val configuration = configProvider.configuration
        val mode = configuration.analyticsReportingMode
        if (!mode.reportingEnabled()) return
        val names = mutableListOf<String>()
        if (mode.shouldReport(ReportType.GLOBAL_AGGREGATION)) names.add(eventName)
        val merchant = configuration.merchant
        if (merchant != null && mode.shouldReport(ReportType.BY_MERCHANT)) names.add("$eventName Merchant [${merchant.id}]")
        if (names.isEmpty()) return
        eventReporter.report(names.map { name ->
            EventReport.Builder(name, transitionData).also {
                transitionData.addEventParams(it)
                addParams(it)
            }.build()
        })
    }
}
