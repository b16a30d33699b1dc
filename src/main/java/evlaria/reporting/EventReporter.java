package evlaria.reporting;

import androidx.annotation.NonNull;

import java.util.Collection;

/**
 * Receives every report built for one shift event in a single call. ShiftEventReporter calls it
 * only with a non-empty list.
 */
public interface EventReporter {

	/**
	 * @param eventReportList list of events to report
	 */
	void report(@NonNull Collection<EventReport> eventReportList);
}
