/*
 * Holds the server's last-logs-requested time as text, parsed by LogsReportSupervisor.
 */
package evlaria.logging.report

import evlaria.util.annotations.Mockable

@Mockable
data class LastLogRequestedAtResponse(val lastLogsRequestedAt: String)
