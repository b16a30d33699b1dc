package internal.callbacks;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.shift.EndShiftCallback;
import evlaria.shift.EndShiftResultCallback;
import evlaria.shift.ShiftStatusUpdater;

/**
 * The server's answer to an end-shift request (the shift already ended locally). A confirmed end
 * stops the shift service; a refusal or an irrecoverable error is a failure; any other error
 * leaves the queued request waiting to be sent again, so the end is retried later.
 */
public class EndShiftResponseCallback implements EndShiftResultCallback {
    @NonNull
    public final ShiftStatusUpdater updater;
    @NonNull
    public final EndShiftCallback callback;

    public EndShiftResponseCallback(@NonNull ShiftStatusUpdater updater, @NonNull EndShiftCallback callback) {
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        BringgLog.info(LogTag.END_SHIFT, "end shift confirmed by server");
        updater.stopShiftService();
        callback.onEndShiftSuccess();
    }

    @Override
    public void onError(int httpResponse, int internalError, String message) {
        BringgLog.error(LogTag.END_SHIFT, "end shift error, http=" + httpResponse + ", rc=" + internalError + ", message=" + message);
        // A 2xx status means the server answered and refused; sending it again would not help.
        if (httpResponse >= 200 && httpResponse < 300) {
            updater.stopWaitingForEndShiftResponse();
            callback.onEndShiftFailure(internalError);
        } else {
            callback.onEndShiftRetryLater();
        }
    }

    @Override
    public void onIrrecoverableError() {
        BringgLog.error(LogTag.END_SHIFT, "end shift irrecoverable error");
        updater.stopWaitingForEndShiftResponse();
        callback.onEndShiftFailure(EndShiftCallback.ERROR_CODE_IRRECOVERABLE_HTTP_ERROR);
    }
}
