/*
 * Reads and writes the Long time at which logs were last sent.
 */
package evlaria.logging.report

interface LogsReportTimeStorage {

    fun getLastLogsSentAt(): Long
    fun setLastLogsSentAt(timestamp: Long)
}
