/*
 * Renders an outgoing request as a curl command line for logging, either from the WrappedRequest
 * model or from an HttpURLConnection, optionally hiding the Authorization header and the body.
 */
package evlaria.connection.http.utils;

import com.google.gson.JsonElement;

import evlaria.connection.http.models.WrappedRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class CurlLogger {

    public static String toCurl(WrappedRequest request, boolean logAuthToken, boolean logParams) throws IOException {
        final StringBuilder curl = new StringBuilder();
        curl.append("curl ");

        // Each header is written from the entry's toString form; when the Authorization header is
        // hidden, an empty quoted --header argument is still emitted.
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            curl.append("--header ").append("\"");
            if (entry.getKey().equals("Authorization")) {
                if (logAuthToken){
                    curl.append(entry.toString().trim());
                }
            }else {
                curl.append(entry.toString().trim());
            }
            curl.append("\" ");
        }
        curl.append("\"");
        curl.append(request.getUrlPath());
        curl.append("\"");

        JsonElement requestBody;
        // The body is appended only when logParams is set and the request has params.
        if (logParams && (requestBody = request.getParams()) != null) {
            curl.append(" -d \"").append(requestBody.toString()).append("\"");
        }

        return curl.toString();
    }

    public static String toCurl(HttpURLConnection request, boolean logAuthToken, boolean logParams) throws IOException {
        final StringBuilder curl = new StringBuilder();
        curl.append("curl ");

        // getRequestProperties throws IllegalStateException once the connection is made, so this
        // overload must run before connecting.
        Map<String, List<String>> requestHeaders = request.getRequestProperties();
        // Only the first value of each header is logged.
        for (String key : requestHeaders.keySet()) {
            curl.append("--header ").append("\"");
            if (key.equals("Authorization")) {
                if (logAuthToken) {
                    curl.append(key).append(":").append(requestHeaders.get(key).get(0).trim());
                }
            } else {
                curl.append(key).append(":").append(requestHeaders.get(key).get(0).trim());
            }
            curl.append("\" ");
        }

        URL requestURL = request.getURL();
        curl.append("\"");
        curl.append(requestURL);
        curl.append("\"");

        if (logParams) {
            request.getDoOutput();
        }

        return curl.toString();
    }
}
