package evlaria.connection.http.callbacks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.connection.http.models.WrappedResponse;

/**
 * Sends API requests by path (appended to the current API URL). The plain calls run at once on
 * the calling worker thread and return the response; the ...ByQueue calls put the request in the
 * request queue, return null and hand the response to the callback.
 * <p>
 * Flag bits: 1 no retry, 16 no token header, 256 the path is already a full URL, 4096 add
 * no-cache headers.
 */
public interface ConnectionExecutor {
    WrappedResponse sendAPIGetRequest(String urlPath, long flags);

    WrappedResponse sendAPIGetRequestByQueue(String urlPath, boolean canRetry, HttpResponseCallback callback);

    WrappedResponse sendAPIDeleteRequest(String urlPath, long flags);

    WrappedResponse sendAPIDeleteRequestByQueue(String urlPath, JsonObject queryParams, HttpResponseCallback callback);

    WrappedResponse sendAPIPostRequest(String urlPath, JsonObject postJson, long flags);

    WrappedResponse sendAPIPostRequest(String urlPath, JsonObject postJson, long flags, HttpResponseCallback callback);

    WrappedResponse sendAPIPostRequestByQueue(String urlPath, JsonObject postJson, long flags, HttpResponseCallback callback);

    WrappedResponse sendApiPatchRequest(String urlPath, JsonObject postJson, long flags);

    WrappedResponse sendApiPatchRequestByQueue(String urlPath, JsonElement postJson, HttpResponseCallback callback);

    WrappedResponse sendAPIPutRequest(String urlPath, JsonObject postJson, long flags);

    WrappedResponse sendAPIPutRequestByQueue(String urlPath, JsonObject postJson, long flags, HttpResponseCallback callback);

    WrappedResponse sendApiMultipartPost(String urlPath, String fileName, byte[] fileData, JsonObject postJson,
                                         String fileMimeType, String name, long flags);

    WrappedResponse uploadImageMultipartPostByQueue(String urlPath, String fileFieldName, byte[] fileData,
                                                    JsonObject textualData, ProgressListener progressListener,
                                                    HttpResponseCallback callback);

    /**
     * GET of a full token URL, without the session's token and user headers.
     */
    WrappedResponse sendTokensRequest(String url);
}
