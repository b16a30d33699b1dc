/*
 * Adapts a plain response callback to long-process progress. Only a finished report that carries
 * data is forwarded, as a success. Other states are ignored, and so are raw HTTP responses.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.logging.BringgLog;

public class LongProcessResponseCallbackImpl implements LongProcessResponseCallback {
    @NonNull
    public final ResponseCallback responseCallback;

    public LongProcessResponseCallbackImpl(@NonNull ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public void onProgressUpdate(@NonNull LongProcessResponse longProcessResponse) {
        if (longProcessResponse.state == LongProcessResponse.DONE) {
            // A DONE report without data cannot be passed on, so it is logged and the wrapped
            // callback is not called.
            if (longProcessResponse.data == null) {
                BringgLog.error("LongProcessResponseCallbackImpl", "onProgressUpdate longProcessResponse.data==null ");
                return;
            }
            responseCallback.onSuccess(longProcessResponse.data);
        }
    }

    @Override
    public void onReceive(@NonNull WrappedResponse wrappedResponse) {
    }
}
