/*
 * Reports an end-shift request as success, an error with codes and message, or irrecoverable.
 */
package evlaria.shift;

public interface EndShiftResultCallback {
    void onSuccess();
    void onError(int httpResponse, int internalError, String message);
    void onIrrecoverableError();
}
