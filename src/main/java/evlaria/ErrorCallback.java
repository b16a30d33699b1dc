package evlaria;

import evlaria.connection.http.callbacks.HttpConnectionErrorCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.models.ResponseData;

import java.io.IOException;

/**
 * Told of the errors of API calls: failed API responses, access denials, connection errors and
 * HTTP error statuses, besides the preparation errors of {@link HttpConnectionErrorCallback}.
 */
public interface ErrorCallback extends HttpConnectionErrorCallback {
    void onApiError(ResponseData responseData);

    void onAccessNotAllowed(ResponseData responseData);

    void onConnectionError(IOException e, WrappedRequest request);

    /**
     * @return true when the request may be sent again
     */
    boolean onHttpError(WrappedRequest request, int errorCode, String reason, Integer responseCode);
}
