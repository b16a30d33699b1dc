package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.models.WrappedResponse;

/**
 * A server response with the request path it answers, handed to the response and error handling.
 * keyInJson, when set, names the key that a successful response must hold. taskId is the task the
 * request was about, 0 when none.
 */
public class ResponseData {
    @Nullable
    private final WrappedResponse response;
    @NonNull
    private final String path;
    @Nullable
    private final String keyInJson;
    private final long taskId;
    @Nullable
    private Object extraData;

    public ResponseData(@Nullable WrappedResponse response, @NonNull String path, @Nullable String keyInJson) {
        this.response = response;
        this.path = path;
        this.keyInJson = keyInJson;
        this.taskId = 0;
    }

    public ResponseData(@Nullable WrappedResponse response, @NonNull String path, long taskId) {
        this.response = response;
        this.path = path;
        this.keyInJson = null;
        this.taskId = taskId;
    }

    public ResponseData(@Nullable WrappedResponse response, @NonNull String path, long taskId, @Nullable String keyInJson) {
        this.response = response;
        this.path = path;
        this.keyInJson = keyInJson;
        this.taskId = taskId;
    }

    @Nullable
    public WrappedResponse getResponse() {
        return response;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @Nullable
    public String getKeyInJson() {
        return keyInJson;
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * Any data that helps to inspect a failure, such as the raw JSON that failed validation.
     */
    @Nullable
    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(@Nullable Object extraData) {
        this.extraData = extraData;
    }

    @NonNull
    @Override
    public String toString() {
        return "ResponseData{path=" + path + ", taskId=" + taskId + ", keyInJson=" + keyInJson
                + ", response=" + response + ", extraData=" + extraData + '}';
    }
}
