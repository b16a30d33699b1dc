/*
 * Receives the outcome of ending a shift: success, failure with an int code such as those below,
 * or a request to retry later.
 */
package evlaria.shift;

public interface EndShiftCallback {
    int ERROR_CODE_IRRECOVERABLE_HTTP_ERROR = -1;
    int RESULT_CODE_ACTIONS_FULFILLMENT_CANCELLED = -3;
    int RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED = 7;
    int RESULT_CODE_ACTIONS_NOT_DISPLAYED  = 8;

    void onEndShiftSuccess();
    void onEndShiftFailure(int errorCode);
    void onEndShiftRetryLater();
}
