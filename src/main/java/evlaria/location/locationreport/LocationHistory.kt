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
     * Flushes the whole batch once the list size reaches or exceeds the configured maximum.
     */
    fun addLocation(location: LocationReportData) {
        locations.add(location)
        val maxLocationHistorySize = configurationProvider.configuration.locationFrequencyConfig.getMaxLocationHistorySize()
        if (locations.size >= maxLocationHistorySize) { report() }
    }

    fun report() {
        if (locations.isNotEmpty()) {
            // The copy is taken and the shared list cleared under its lock, so the reported batch stays intact.
            val batch = synchronized(locations) { ArrayList(locations).also { locations.clear() } }
            updater.reportLocations(batch)
        }
    }

    fun size() = locations.size
}
