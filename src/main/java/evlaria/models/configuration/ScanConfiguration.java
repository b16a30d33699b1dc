package evlaria.models.configuration;

/**
 * The configuration for scan related logic (such as input code).
 */
public interface ScanConfiguration {
    /**
     * When is allowed a partial scan code (tag code, barcode) at input to scanning.
     * For example 123 input code and ABC123, are allowed.
     *
     * @return if is allowed a partial scan code at input for scanning.
     */
    boolean isAllowPartialScanCode();

    /**
     * Is allowed letter case insensitive for the scan input code (tag code, barcode).
     *
     * @return if is allowed letter case insensitive.
     */
    boolean isAllowCaseInsensitiveScan();

    /**
     * How long should we wait between scan results.
     *
     * @return interval in millis.
     */
    long getScanDelayIntervalMillis();

    /**
     * @return if fast scan mode is enabled.
     */
    boolean isFastScanModeEnabled();

    /**
     * @return the minimum required length of a code when Allow Partial Scan Code is disabled
     */
    int getMinRequiredScanCodeLength();

}
