/*
 * Builds a single GET request for the status of several long-process requests and returns the
 * parsed result through the base manager's general response handling. It is marked for worker
 * threads because the connection call waits for the response.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import evlaria.ErrorCallback;
import evlaria.connection.http.api.BaseApiManager;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import evlaria.models.ResponseData;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

public class LongProcessApiManager extends BaseApiManager implements LongProcessApi {
    public static final String TAG = "LongProcessApiManager";

    public LongProcessApiManager(@NonNull HttpConnectionManager connection,
                                 LastLocationProvider lastLocationProvider,
                                 @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Override
    @WorkerThread
    public JSONObject getLongProcessRequests(@NonNull Collection<String> requestsIds) {
        // An empty collection would produce "ids=[]", so the method logs and returns null without
        // a request.
        if (requestsIds.isEmpty()) {
            BringgLog.error(TAG, "getLongProcessRequests ids isEmpty");
            return null;
        }

        //prepare format
        StringBuilder idsString = new StringBuilder();
        idsString.append("[");
        Iterator<String> iterator = requestsIds.iterator();
        while (iterator.hasNext()) {
            idsString.append(iterator.next());
            if (iterator.hasNext()) {
                idsString.append(",");
            }
        }
        idsString.append("]");

        final WrappedResponse response = connection.sendAPIGetRequest(LONG_PROCESS_PATH + idsString, 0L);
        // The same path string is passed on with the response, so any error handling can report
        // which ids were asked for.
        final ResponseData responseData = new ResponseData(response, LONG_PROCESS_PATH + idsString, null);

        return handleGeneralResponse(responseData, null);
    }
}
