/*
 * Wraps the long-process API and judges whether a JSON response reports success.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class LongProcessRequestProvider {
    public static final String TAG = "LongProcessRequestProvider";
    public final LongProcessApi api;

    public LongProcessRequestProvider(@NonNull LongProcessApi api) {
        this.api = api;
    }

    public boolean isSuccess(@Nullable JSONObject response) {
        if (response == null) {
            return false;
        }
        // A null response, a missing "success" key or a non-boolean value all give false.
        return response.optBoolean("success", false);
    }
}
