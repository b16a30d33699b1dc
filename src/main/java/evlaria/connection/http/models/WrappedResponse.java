/*
 * Represents one HTTP exchange as a status code, reason phrase, JSON body, X-Request-Id header and
 * any exception raised while attempting it. A response is built in one of three ways: from a live
 * HttpURLConnection, which reads the status, message, body (through ResponseParser) and request
 * id; from a bare status and reason with no body; or from an exception, with status -1. Instance
 * predicates then classify it by status code, by fields of the JSON body, or by exception type.
 * Static helpers read the content encoding of Apache HttpResponse objects and turn body strings
 * into JSONObject.
 */
package evlaria.connection.http.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import evlaria.connection.http.utils.ResponseParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class WrappedResponse {
    public static final String RESPONSE_HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String DEFAULT_CONTENT_ENCODING = "identity";
    private static final String RESPONSE_HEADER_REQUEST_ID = "X-Request-Id";
    public static final String RESPONSE_CONTENT_ENCODING_GZIP = "gzip";
    public static final String RESPONSE_CONTENT_ENCODING_IDENTITY = "identity";
    public static final String RESPONSE_CODE_PARAM = "rc";
    public static final String SUCCESS_PARAM = "success";
    private static final int CONNECTION_ERROR_CODE = -1;

    private String xRequestId;
    private int statusCode;
    private String reason;
    private JSONObject jsonContent;
    public Exception exception;

    public WrappedResponse(HttpURLConnection connection) throws IOException {
        this.statusCode = connection.getResponseCode();
        this.reason = connection.getResponseMessage();
        // getJsonResponse never returns null, so a response built here always reports hasContent()
        // true, even for an empty or unparseable body.
        this.jsonContent = getJsonResponse(ResponseParser.getStringFromResponse(connection));
        this.xRequestId = connection.getHeaderField(RESPONSE_HEADER_REQUEST_ID);
    }

    /**
     * Leaves jsonContent and xRequestId null, so hasContent() is false and getResponseCode()
     * returns null.
     */
    public WrappedResponse(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public WrappedResponse(Exception exception) {
        // -1 matches no status predicate, so callers must use the exception checks to classify
        // this case.
        this.statusCode = CONNECTION_ERROR_CODE;
        this.exception = exception;
    }



    /**
     * Only these seven codes count as irrecoverable; 429 (see throttled) and other 5xx codes such
     * as 503 return false.
     */
    public static boolean irrecoverableHttpError(int statusCode) {
        switch (statusCode) {
            case 400:
            case 401:
            case 403:
            case 404:
            case 405:
            case 409:
            case 500:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null response yields null, while a present response without the header is treated as
     * uncompressed "identity".
     */
    public static String getContentEncoding(HttpResponse response) {
        if (response == null) {
            return null;
        }
        Header contentEncodingHeader;
        if ((contentEncodingHeader = response.getFirstHeader(RESPONSE_HEADER_CONTENT_ENCODING)) != null) {
            return contentEncodingHeader.getValue();
        } else {
            return DEFAULT_CONTENT_ENCODING;
        }
    }

    public static boolean isCompressed(HttpResponse response) {
        //noinspection SimplifiableIfStatement
        if (response == null) {
            return false;
        }
        return RESPONSE_CONTENT_ENCODING_GZIP.equals(getContentEncoding(response));
    }

    /**
     * An empty string, null, or the literal text "null" gives an empty object. Malformed JSON is
     * printed and also yields an empty object, so callers cannot tell a bad body from an absent
     * one.
     */
    public static JSONObject getJsonResponse(String body) {
        try {
            if (!TextUtils.isEmpty(body) && !JSONObject.NULL.toString().equals(body)) {
                return new JSONObject(body);
            }
            return new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public boolean success() {
        return statusCode == 200 || statusCode == 201;
    }

    public boolean throttled() {
        return statusCode == 429;
    }

    /**
     * True only for an HTTP 200 whose body has "success" false or absent and "rc" equal to 99,
     * e.g. {"success":false,"rc":99}.
     */
    public boolean accessNotAllowed() {
        return statusCode == 200 &&
                !getJsonContent().optBoolean(SUCCESS_PARAM) &&
                getJsonContent().optInt(RESPONSE_CODE_PARAM) == 99;
    }

    public boolean notFound() {
        return statusCode == 404;
    }

    public boolean isConflict() {
        return statusCode == 409;
    }

    public boolean irrecoverableHttpError() {
        return irrecoverableHttpError(statusCode);
    }

    public boolean irrecoverableConnectionError() {
        // ProtocolException is an IOException subclass, so such a response also satisfies
        // hadConnectionError().
        return exception instanceof IllegalStateException || exception instanceof ProtocolException;
    }

    public boolean hadConnectionError() {
        return exception instanceof IOException;
    }

    public String getReason() {
        return reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getJsonContent() {
        return jsonContent;
    }

    public boolean hasContent() {
        return jsonContent != null;
    }

    public Exception getException() {
        return exception;
    }

    public String getXRequestId() {
        return xRequestId;
    }

    @Nullable
    public Integer getResponseCode() {
        // optInt coerces numeric strings, so {"rc":"7"} gives 7, while a missing or non-numeric rc
        // falls back to the sentinel.
        Integer responseCode = getJsonContent() == null ? null : getJsonContent().optInt(RESPONSE_CODE_PARAM, Integer.MIN_VALUE);
        // Integer.MIN_VALUE marks a missing response code
        if (responseCode != null && responseCode == Integer.MIN_VALUE) {
            return null;
        }
        return responseCode;
    }

    @Override
    public String toString() {
        return "WrappedResponse{" +
                "xRequestId='" + xRequestId + '\'' +
                ", statusCode=" + statusCode +
                ", reason='" + reason + '\'' +
                ", jsonContent=" + jsonContent +
                ", exception=" + exception +
                '}';
    }
}
