/*
 * HTTP callback that can also receive progress reports for a long process.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;

import evlaria.connection.http.callbacks.HttpResponseCallback;

public interface LongProcessResponseCallback extends HttpResponseCallback {
    void onProgressUpdate(@NonNull LongProcessResponse longProcessResponse);
}
