package evlaria.connection.http.callbacks;

/**
 * Told of an error while a request is being prepared, e.g. when a file cannot be encoded.
 */
public interface HttpConnectionErrorCallback {
    void onError(String title, String message);
}
