package evlaria.connection.http.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.connection.http.utils.MultipartUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One HTTP request as it goes through the executor, the request queue and its retries: URL,
 * method, headers and an optional JSON body. Each request gets a random id, sent as its
 * X-Request-Id header; two requests are equal when their ids are.
 */
public class WrappedRequest {
    public static final String HEADER_REQUEST_ID = "X-Request-Id";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_MULTIPART = "multipart/form-data";
    private static final String TASKS_PATH = "/tasks/";

    @NonNull
    private final String url;
    @NonNull
    private final String method;
    @Nullable
    private final JsonElement params;
    private final boolean allowRetry;
    @NonNull
    private final Map<String, String> headers = new HashMap<>();
    @NonNull
    private String id;
    private int retryCount;
    private boolean retry;
    private boolean showLogs = true;
    private long timestamp;

    public WrappedRequest(@NonNull String url, @NonNull String method) {
        this(url, method, null, true);
    }

    public WrappedRequest(@NonNull String url, @NonNull String method, boolean allowRetry) {
        this(url, method, null, allowRetry);
    }

    public WrappedRequest(@NonNull String url, @NonNull String method, @Nullable JsonElement params) {
        this(url, method, params, true);
    }

    public WrappedRequest(@NonNull String url, @NonNull String method, @Nullable JsonElement params, boolean allowRetry) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.allowRetry = allowRetry;
        this.id = UUID.randomUUID().toString();
        headers.put(HEADER_REQUEST_ID, id);
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * The path of the URL, without host and query, e.g. "/api/tasks/batch_get/".
     */
    @NonNull
    public String getUrlPath() {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : url.indexOf('/', start + 3);
        if (start < 0) {
            return "";
        }
        int end = url.indexOf('?', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    @NonNull
    public String getMethod() {
        return method;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
        headers.put(HEADER_REQUEST_ID, id);
    }

    /**
     * The task the request is about: the number after "/tasks/" in the path, e.g. "42" for
     * "/tasks/42/accept"; null for "/tasks/open" or a path without a task.
     */
    @Nullable
    public String getTaskId() {
        String path = getUrlPath();
        int start = path.indexOf(TASKS_PATH);
        if (start < 0) {
            return null;
        }
        start += TASKS_PATH.length();
        int end = start;
        while (end < path.length() && Character.isDigit(path.charAt(end))) {
            end++;
        }
        return end > start ? path.substring(start, end) : null;
    }

    /**
     * The live header map: changes to it change the request.
     */
    @NonNull
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Adds the given headers, replacing those of the same name; other headers stay.
     */
    public void setHeaders(@NonNull Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public void setHeader(@NonNull String name, @NonNull String value) {
        headers.put(name, value);
    }

    @Nullable
    public JsonElement getParams() {
        return params;
    }

    public boolean hasBodyParams() {
        return params != null;
    }

    /**
     * True when the body was built by MultipartUtility.buildJsonFromMultipartData.
     */
    public boolean hasMultipartData() {
        return params instanceof JsonObject && MultipartUtility.hasMultipartData((JsonObject) params);
    }

    @NonNull
    public String getContentType() {
        return hasMultipartData() ? CONTENT_TYPE_MULTIPART : CONTENT_TYPE_JSON;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public boolean isRetry() {
        return retry;
    }

    /**
     * Marks the request as one that is sent again.
     */
    public void setAsRetry() {
        retry = true;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Counts one more attempt.
     */
    public void onRetry() {
        retryCount++;
    }

    public boolean isShowLogs() {
        return showLogs;
    }

    /**
     * Whether the body may be written to the log.
     */
    @NonNull
    public WrappedRequest showLogs(boolean showLogs) {
        this.showLogs = showLogs;
        return this;
    }

    /**
     * Records the time of the current attempt.
     */
    public void setCurrentTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof WrappedRequest && id.equals(((WrappedRequest) o).id));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "WrappedRequest{" + method + " " + url +
                ", id=" + id +
                ", retry=" + retry +
                ", retryCount=" + retryCount +
                ", sentAt=" + timestamp +
                '}';
    }
}
