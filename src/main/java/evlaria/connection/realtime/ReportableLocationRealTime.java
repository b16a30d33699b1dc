package evlaria.connection.realtime;

import androidx.annotation.NonNull;

import evlaria.models.LocationReportData;

/**
 * A realtime channel that location reports can be sent over.
 */
public interface ReportableLocationRealTime {

    void reportLocation(@NonNull LocationReportData reportData);
}
