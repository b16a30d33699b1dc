package evlaria.connection.http.callbacks;

import org.json.JSONObject;

/**
 * Result of an API call after the general response handling: the JSON body on success, otherwise
 * the HTTP status, the body's result code ("rc") and its message.
 */
public interface ResponseCallback {
    void onSuccess(JSONObject response);

    void onError(int statusCode, int responseCode, String message);
}
