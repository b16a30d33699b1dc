/*
 * Supplies a LogStorage; LogsReportSupervisor fetches it anew for each file.
 */
package evlaria.logging.db

interface LogStorageProvider {
    fun getLogStorage(): LogStorage
}
