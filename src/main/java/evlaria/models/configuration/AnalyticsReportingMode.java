/*
 * Wraps an integer bit mask that selects which kinds of analytics to report. Each ReportType owns
 * one bit, spaced four bits apart, and the queries test the mask through the Utils.Bitwise
 * helpers.
 */
package evlaria.models.configuration;

import evlaria.util.Utils;

public class AnalyticsReportingMode {

    /**
     * Enum container for flags describing the types of analytics data that can be reported.
     */
    public enum ReportType {
        GLOBAL_AGGREGATION  (1 << 0),
        BY_EVENT_TYPE       (1 << 4),
        BY_MERCHANT         (1 << 8),
        BY_TEAM             (1 << 12);

        /**
         * Combines bit 0 and bit 4: 1 | 16 = 17.
         */
        public static final int DEFAULT = GLOBAL_AGGREGATION.intValue() | BY_EVENT_TYPE.intValue();

        private final int flag;

        ReportType(int flag) {
            this.flag = flag;
        }

        public int intValue() {
            return flag;
        }
    }

    private final int flags;

    public AnalyticsReportingMode(int flags) {
        this.flags = flags;
    }

    public boolean reportingEnabled() {
        return Utils.Bitwise.wasAddedAny(flags);
    }

    /**
     * Passes the stored mask and this type's single-bit flag to Utils.Bitwise.wasAdded.
     */
    public boolean shouldReport(ReportType type) {
        return Utils.Bitwise.wasAdded(flags, type.intValue());
    }
}
