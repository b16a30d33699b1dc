package evlaria.location.locationreport

import evlaria.location.updates.LocationUpdater
import evlaria.models.LocationReportData
import evlaria.providers.ConfigProvider
import java.util.ArrayList
import java.util.Collections

class LocationHistory(private val updater: LocationUpdater,
                      private val configurationProvider: ConfigProvider) {
    private val locations: MutableList<LocationReportData> = Collections.synchronizedList(mutableListOf())

    /**
     * Flushes the whole batch once the list size equals the configured maximum.
     */
    fun addLocation(location: LocationReportData) {
        locations.add(location)
        val maxLocationHistorySize = configurationProvider.configuration.locationFrequencyConfig.getMaxLocationHistorySize()
        if (locations.size == maxLocationHistorySize) { report() }
    }

    fun report() {
        if (locations.isNotEmpty()) {
            // The copy keeps the reported batch intact when the shared list is cleared next.
            updater.reportLocations(ArrayList(locations))
            locations.clear()
        }
    }

    fun size() = locations.size
}
