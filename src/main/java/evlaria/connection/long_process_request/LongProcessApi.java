/*
 * Contract for asking the server about pending long-process requests, given their ids.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;

import java.util.Collection;

import org.json.JSONObject;

public interface LongProcessApi {
    /**
     * Ids are appended to this path as a bracketed, comma-separated list.
     */
    String LONG_PROCESS_PATH = "/long_process?ids=";
    String KEY_LONG_PROCESS = "long_process";

    JSONObject getLongProcessRequests(@NonNull Collection<String> requestsIds);
}
