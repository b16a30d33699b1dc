/*
 * Reads an HTTP response body into a String, picking the success or error stream by status and
 * gunzipping when the Content-Encoding is gzip; any failure yields null.
 */
package evlaria.connection.http.utils;

import evlaria.connection.http.models.WrappedResponse;
import evlaria.util.CompressUtil;
import evlaria.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ResponseParser {
    public static String getStringFromResponse(HttpURLConnection httpUrlConnection) {
        InputStream is = null;
        String response = null;
        try {
            // Only 200 and 201 use getInputStream, which throws for 4xx and 5xx statuses. Other
            // codes read the error stream, which may be null when the server sent no body, giving
            // a null result.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                is = httpUrlConnection.getInputStream();
            } else {

                is = httpUrlConnection.getErrorStream();
            }

            response = getStringFromInputStream(is, httpUrlConnection.getContentEncoding());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static String getStringFromInputStream(InputStream inputStream, String contentEncoding) {
        if (inputStream == null) {
            return null;
        }
        String content = null;
        try{
            if (WrappedResponse.RESPONSE_CONTENT_ENCODING_GZIP.equals(contentEncoding)){
                content = CompressUtil.decompress(inputStream);
            } else {
                content = Streams.convertStreamToString(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed even when decoding failed, in which case null is returned.
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }
}
