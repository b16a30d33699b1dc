/*
 * Requests a route from the Google Maps Directions web service and hands the parsed JSON to a
 * callback. buildUri assembles the query from origin, destination, optional waypoints and avoid
 * restrictions, plus the API key. getDirections runs the HTTPS GET on an AsyncTask background
 * thread. Then, in onPostExecute, it routes the result to onDirectionsResultSuccess when its
 * status field equals OK ignoring case, and to onDirectionsResultFailed otherwise. Non-200 replies
 * and I/O errors become small JSON objects carrying "status" or "error", so they reach the failure
 * path.
 */
package evlaria.util.googleUtils;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import evlaria.logging.BringgLog;
import evlaria.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsUtil {

    /**
     * Only STATUS_OK is compared, in onPostExecute; every other status goes to the failure
     * callback.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_NOT_FOUND = "NOT_FOUND";
    public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
    public static final String STATUS_MAX_WAYPOINTS_EXCEEDED = "MAX_WAYPOINTS_EXCEEDED";
    public static final String STATUS_MAX_ROUTE_LENGTH_EXCEEDED = "MAX_ROUTE_LENGTH_EXCEEDED";
    public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
    public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
    public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
    public static final String STATUS_UNKNOWN_ERROR = "UNKNOWN_ERROR";

    /**
     * Coordinates use Java's default double formatting, and waypoints and restrictions are joined
     * with | without URL encoding. For example, one waypoint (1.0, 2.0) and restrictions [tolls,
     * ferries] add "&waypoints=optimize:true|1.0,2.0&avoid=tolls|ferries".
     */
    public static String buildUri(final String googleApiKey, final LatLng origin, final LatLng destination, final List<LatLng> wayPoints,
                                   final List<String> restrictions){
        final StringBuilder stringBuilder = new StringBuilder("https://maps.googleapis.com/maps/api/directions/json?")
            .append("origin=")
            .append(origin.latitude).append(",").append(origin.longitude)
            .append("&destination=").append(destination.latitude).append(",").append(destination.longitude);

        if (wayPoints != null && wayPoints.size() > 0) {
            stringBuilder.append("&waypoints=optimize:true|");
            for (final LatLng latLng : wayPoints) {
                stringBuilder.append(latLng.latitude).append(",").append(latLng.longitude).append("|");
            }
            // Drops the trailing | left by the loop; the size check above guarantees there is one
            // to remove.
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }

        if (restrictions != null && restrictions.size() > 0) {
            stringBuilder.append("&avoid=");
            for (final String restriction : restrictions) {
                stringBuilder.append(restriction).append("|");
            }
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

        }

        stringBuilder.append("&key=").append(googleApiKey);

        return stringBuilder.toString();

    }

    /**
     * As with any AsyncTask, call this from the main thread; onPostExecute, and with it the
     * callback, then runs there. A null callback means the result is only logged.
     */
    public static void getDirections(final String googleApiKey, final LatLng origin, final LatLng destination, final List<LatLng> wayPoints,
                                     final List<String> restrictions, final GetDirectionsCallback callback) {
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {

            @Override
            public JSONObject doInBackground(final Void[] params) {
                try {
                    final String urlStr = buildUri(googleApiKey, origin, destination, wayPoints, restrictions);
                    final String requestMethod = "GET";

                    final URL url = new URL(urlStr);
                    final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod(requestMethod);

                    // Connect and read share the same timeout.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);

                    // getResponseCode sends the request and waits for the reply, so both timeouts
                    // apply here.
                    final int responseCode = urlConnection.getResponseCode();
                    final String responseMessage = urlConnection.getRequestMethod() + " " + urlConnection.getURL().getPath() + ": " + responseCode;

                    // Only 200 is parsed. A body that is not valid JSON yields an empty object,
                    // whose empty status sends it to the failure callback.
                    if (responseCode == 200) {
                        final InputStream responseBody;
                        try {
                            responseBody = urlConnection.getInputStream();
                            return new JSONObject(Streams.convertStreamToString(responseBody));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return new JSONObject();
                        }

                    } else {
                        // A non-200 reply carries the HTTP code as a number under status, e.g.
                        // 403, which never equals OK.
                        final JSONObject responseJsonObject = new JSONObject();
                        responseJsonObject.putOpt("status", responseCode);
                        return responseJsonObject;
                    }

                } catch (final IOException e) {
                    e.printStackTrace();
                    // Network failures, timeouts included, become {"error": message} with no
                    // status field, so they reach onDirectionsResultFailed.
                    final JSONObject err = new JSONObject();
                    try {
                        err.putOpt("error", e.getMessage());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    return err;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(JSONObject result) {
                final JSONObject jsonObj = result;
                BringgLog.debug("DirectionsUtil", "directions result received");
                if (callback != null) {
                    if (DirectionsUtil.STATUS_OK.equalsIgnoreCase(jsonObj.optString("status"))) {
                        callback.onDirectionsResultSuccess(jsonObj);
                    } else {
                        callback.onDirectionsResultFailed(jsonObj);
                    }
                }
            }
        };

        task.execute();
    }

    /**
     * Both methods are called from onPostExecute and receive the whole response object, whether
     * parsed or synthesised.
     */
    public interface GetDirectionsCallback {
        void onDirectionsResultSuccess(final JSONObject result);
        void onDirectionsResultFailed(final JSONObject result);
    }
}
