/*
 * Sends REST calls to a region-dependent API base URL over HttpURLConnection. Each call either
 * runs synchronously on the caller's thread or is handed as a WrappedRequest to a
 * RequestQueueExecutor together with a callback. Public send methods decode a bit-flag long into
 * choices such as full URL, token header, no-cache headers and retry, build a request, and funnel
 * into sendAPIRequest, which attaches headers, tracks POST and PATCH task ids, then queues the
 * request or calls sendSynchronizedRequest. That method runs executeRequest, routes connection
 * failures and non-200 statuses to the error callback and retry policy, and records response ids.
 * Credentials and region are shared state set through the listener callbacks and read by every
 * header build and URL join.
 */
package evlaria.connection.http.base;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.NetworkTrafficCallback;
import evlaria.account.EndPointConfig;
import evlaria.account.RegionChangedListener;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ProgressListener;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.http.utils.CurlLogger;
import evlaria.connection.http.utils.MultipartUtility;
import evlaria.connection.http.utils.UrlConnectionUtils;
import evlaria.connection.services.ApiRequestExecutor;
import evlaria.connection.services.RequestQueueExecutor;
import evlaria.logging.BringgLog;
import evlaria.models.User;
import evlaria.util.Emoji;
import evlaria.util.Utils;
import evlaria.util.ext.JSONObjectExtensions;
import evlaria.util.ext.StringExtensions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * {@link BringgHttpRequestExecutor} responsible for executing https calls. If there is an error the call will be added
 * to auto retry policy that is implemented by a {@link RequestQueueExecutor}.
 */
public class BringgHttpRequestExecutor
    implements HttpConnectionManager, RequestTracker, RegionChangedListener, ApiRequestExecutor {
  /**
   * Ten seconds, 10000 ms, to establish the socket; openConnection2 applies it to every
   * connection.
   */
  public static final int connectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(10);
  /**
   * One minute, 60000 ms, of read timeout; executeRequest raises it to three minutes when the
   * request carries a body.
   */
  public static final int readTimeoutMs = (int) TimeUnit.MINUTES.toMillis(1);
  /**
   * Multipart file name and MIME type used by uploadImageMultipartPostByQueue for every image
   * upload.
   */
  public static final String IMAGE_MULTIPART_REQUEST_FILE_NAME = "tempfile1.jpeg";
  public static final String CONTENT_TYPE_IMAGE_JPEG = "image/jpeg";

  /**
   * The header constants declared below are compile-time String constants, so their values are
   * already fixed when this map is built at class initialization. The map is wrapped unmodifiable,
   * so no caller can alter the shared headers applied to each request.
   */
  public static final Map<String, String> NO_CACHE_HEADERS = Collections.unmodifiableMap(new HashMap<String, String>() {{
    put(HEADER_CACHE_CONTROL, HEADER_VALUE_CACHE_CONTROL);
    put(HEADER_PRAGMA, HEADER_VALUE_PRAGMA);
    put(HEADER_EXPIRES, HEADER_VALUE_EXPIRES);
  }});

  /**
   * Prefix for the Authorization header; generateHeadersMap appends the raw token, so token "abc"
   * yields "Token token=abc".
   */
  public static final String HEADER_VALUE_TOKEN = "Token token=";
  public static final String HEADER_VALUE_CLIENT = "Android";
  public static final String HEADER_VALUE_ACCEPT = "application/bringg.client.v2";
  /**
   * Format pattern with one %s slot; generateHeadersMap fills it with the client version,
   * producing "Bringg/1.8.0 (Android)".
   */
  public static final String HEADER_VALUE_USER_AGENT = "Bringg/%s (Android)";
  public static final String HEADER_CACHE_CONTROL = "Cache-Control";
  public static final String HEADER_VALUE_CACHE_CONTROL = "no-cache, no-store";
  public static final String HEADER_PRAGMA = "Pragma";
  public static final String HEADER_VALUE_PRAGMA = "no-cache";
  public static final String HEADER_EXPIRES = "Expires";
  public static final String HEADER_VALUE_EXPIRES = "0";
  public static final String CONTENT_ENCODING_GZIP = "gzip";

  /**
   * When true, logResponse writes each request as a curl command to the debug log; toggled through
   * setLoggingCurl.
   */
  public boolean loggingCurl = false;

  /**
   * Base URL prepended to relative paths; starts as the config's API endpoint and is replaced on
   * each region change.
   */
  public String apiUrl;

  /**
   * True only when every bit of flag is set in flagSet. For example, flagSet 257 (256 plus 1) with
   * flag 256 gives 257 & 256 = 256, so true; a zero flag always matches.
   */
  public boolean hasFlag(long flagSet, long flag) {
    return (flagSet & flag) == flag;
  }

  /**
   * Task ids of POST and PATCH requests that have been sent, queried through isPending; the
   * synchronized wrapper makes each single add, remove and contains call synchronized.
   */
  public final @NonNull Set<String> pendingRequestSet = Collections.synchronizedSet(new HashSet<>());
  /**
   * X-Request-Id values seen in responses; handleResponse toggles membership, so an id is present
   * after its first sighting and removed after its second.
   */
  public final @NonNull Set<String> handledRequests = Collections.synchronizedSet(new HashSet<>());
  public final @NonNull Context context;
  public final @NonNull EndPointConfig endPointConfig;
  public final @NonNull ErrorCallback errorCallback;
  public final @NonNull NetworkTrafficCallback networkTrafficCallback;
  public final @NonNull RetryPolicy retryPolicy;
  public final @NonNull RequestQueueExecutor requestQueue;
  /**
   * Null when the custom TLS factory failed to build, in which case connections keep their default
   * socket factory.
   */
  public final @Nullable SSLSocketFactory sslSocketFactory;
  /**
   * Whether the current region is local per the endpoint config; when true, default and token
   * headers gain X-Bringg-Single-Region.
   */
  public boolean local;
  public @Nullable String authToken;
  public @Nullable String userEmail;
  /**
   * Set by handleHttpError on a 401 and cleared by onCredentialsUpdated; while set, sendAPIRequest
   * logs an error for each call but still sends it.
   */
  public boolean unauthorized;
  /**
   * Last region passed to onRegionChanged; null until the first region or credentials update.
   */
  public String region;

  /**
   * Device identifiers sent on every request that gets default headers.
   */
  public @NonNull
  final String bringgDeviceId;
  public @NonNull final String mobileDeviceId;

  /**
   * Prefix for connection log lines: three emoji joined by single spaces.
   */
  public final String statusEmojiLabel = TextUtils.join(" ", Arrays.asList(Emoji.SATELLITE_ANTENNA, Emoji.SPIDER_WEB, Emoji.UP_ARROW));

  /**
   * Only stores dependencies and builds the TLS factory; region, local flag and credentials stay
   * unset until onRegionChanged or onCredentialsUpdated runs, so apiUrl is the config's default
   * endpoint until then.
   */
  public BringgHttpRequestExecutor(@NonNull Context context,
                                   @NonNull EndPointConfig endPointConfig,
                                   @NonNull ErrorCallback errorCallback,
                                   @NonNull RetryPolicy retryPolicy,
                                   @NonNull NetworkTrafficCallback networkTrafficCallback,
                                   @NonNull String bringgDeviceId,
                                   @NonNull String mobileDeviceId,
                                   @NonNull RequestQueueExecutor requestQueueExecutor) {
    this.context = context;
    this.endPointConfig = endPointConfig;
    this.apiUrl = endPointConfig.getApiEndpoint();
    this.errorCallback = errorCallback;
    this.retryPolicy = retryPolicy;
    this.networkTrafficCallback = networkTrafficCallback;
    this.bringgDeviceId = bringgDeviceId;
    this.mobileDeviceId = mobileDeviceId;
    this.requestQueue = requestQueueExecutor;

    // Any Throwable from building the TLS factory is logged and reported, not rethrown, so
    // construction still succeeds with a null factory.
    TLSSocketFactory temp;
    try {
      temp = new TLSSocketFactory();
    } catch (Throwable e) {
      BringgLog.error("HttpHandler","error initializing tls factory, error=" + Utils.stackTraceToString(e));
      BringgLog.nonFatal(e);
      temp = null;
    }
    sslSocketFactory = temp;
  }

  /**
   * Returns a new mutable HashMap on each call, so callers can add further headers to it.
   * Authorization and X-ov-user-email are included only when their values are non-null and
   * non-empty; the client, model and OS headers are always set.
   */
  @NonNull
  public static Map<String, String> generateHeadersMap(
      @Nullable String authToken,
      @Nullable String userEmail,
      @NonNull String versionName,
      @NonNull String packageName) {
    Map<String, String> headers = new HashMap<>();

    // attach session token only if exists
    if (authToken != null && !authToken.isEmpty()) {
      headers.put("Authorization", HEADER_VALUE_TOKEN + authToken);
    }

    // attach user email only if exists
    if (userEmail != null && !userEmail.isEmpty()) {
      headers.put("X-ov-user-email", userEmail);
    }

    // Locale.US keeps the formatted agent string independent of the device locale.
    headers.put("User-Agent", String.format(Locale.US, HEADER_VALUE_USER_AGENT, "1.8.0"));
    headers.put("Accept", HEADER_VALUE_ACCEPT);
    headers.put("CLIENT", HEADER_VALUE_CLIENT);
    headers.put("CLIENT-VERSION", "1.8.0");
    headers.put("CLIENT-APP-VERSION", versionName);
    headers.put("CLIENT-MODEL", Build.MANUFACTURER + " " + Build.MODEL);
    headers.put("CLIENT-OS-VERSION", Build.VERSION.RELEASE);
    headers.put("CLIENT-BUNDLE-ID", packageName);

    return headers;

  }

  /**
   * apply headers to the request.
   */
  public static void applyHeaders(@NonNull HttpURLConnection conn, @NonNull WrappedRequest request) {
    // Copies every header of the request onto the connection; setRequestProperty replaces any
    // earlier value for the same key.
    for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
      conn.setRequestProperty(entry.getKey(), entry.getValue());
    }
  }


  /**
   * stop tracking this request
   */
  public final void removePendingRequest(@NonNull WrappedRequest request) {
    // Requests without a task id were never added to the pending set, so they are skipped.
    String taskId = request.getTaskId();
    if (taskId != null) {
      pendingRequestSet.remove(taskId);
    }
  }

  /**
   * Logs method, URL and status code, adding params only when the request allows logs, has a body
   * and is not multipart; the full response JSON is logged only when logMuchData is true and there
   * is content.
   */
  public final void logResponse(@NonNull WrappedRequest request, @NonNull WrappedResponse response, boolean logMuchData) {
    final int statusCode = response.getStatusCode();

    if (loggingCurl) {
      try {
        // A curl rendering failure is printed and does not stop the rest of the logging.
        BringgLog.debug("HttpHandler", CurlLogger.toCurl(request, true, true));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    BringgLog.debug("HttpHandler", request.getMethod() + " " + request.getUrl()
        + (request.isShowLogs() && request.hasBodyParams() && !request.hasMultipartData() ?
            " params: " + request.getParams() : "") +
        " : " + statusCode);

    if (logMuchData && response.hasContent()) {
      BringgLog.debug("HttpHandler", "RESPONSE: " + JSONObjectExtensions.stringify(response.getJsonContent()));
    }
  }

  /**
   * Runs before each connection opens. A missing X-Request-Id is backfilled with a random UUID,
   * but only when the request already has some headers, and API calls that lack an Authorization
   * header are reported.
   */
  public final void validateRequest(@NonNull WrappedRequest request) {
    Map<String, String> headers = request.getHeaders();
    if (!headers.isEmpty()) {
      String requestId = headers.get("X-Request-Id");
      if (StringExtensions.isNullOrEmpty(requestId)) {
        BringgLog.nonFatal("HttpHandler", "request is missing request-id. url = [" + request.getUrl() + "]", new Throwable());
        // The new id goes into both the request id and its header, so later logs such as the 401
        // report show the same value.
        requestId = UUID.randomUUID().toString();
        request.setId(requestId);
        request.setHeader("X-Request-Id", requestId);
      }
    }

    // The missing-token check applies only to URLs that start with the current apiUrl and do not
    // contain "/tokens", because the token request is sent without an Authorization header.
    boolean isMissingTokens = StringExtensions.isNullOrEmpty(headers.get("Authorization"));
    boolean isBringgUrl = request.getUrl().startsWith(apiUrl);
    boolean isTokensRequest = request.getUrl().contains("/tokens");

    if (isMissingTokens && isBringgUrl && !isTokensRequest) {
      BringgLog.nonFatal("HttpHandler", "request is missing authentication token. url = [" + request.getUrl() + "], token = " + Utils.getStringHiddenStringValue(authToken), new Throwable());

      // Headers are re-added only when a token is now known; otherwise the request proceeds
      // without one.
      if (StringExtensions.nonEmpty(authToken)) {
        addDefaultHeaders(request);
      }
    }
  }

  /**
   * Open a new connection.
   */
  @WorkerThread
  public final @NonNull
  HttpURLConnection openConnection2(String url, String method) throws IOException {
    // Creates the connection without connecting it; caching is disabled at both the connection and
    // default level, and timeouts come from the class constants.
    URL oUrl = new URL(url);
    HttpURLConnection conn = (HttpURLConnection) oUrl.openConnection();

    conn.setUseCaches(false);
    conn.setDefaultUseCaches(false);
    conn.setRequestMethod(method);
    conn.setConnectTimeout(connectTimeoutMs);
    conn.setReadTimeout(readTimeoutMs);
    // The custom factory is applied only to HTTPS connections; plain HTTP connections are left as
    // they are.
    if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
      ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
    }

    return conn;
  }

  /**
   * getResponseCode makes the connection send the request and read the status line if that has not
   * happened yet, so in executeRequest this log line is where the exchange actually takes place;
   * it throws IOException on network failure.
   */
  public final void logConnection(@NonNull HttpURLConnection conn) throws IOException {
    BringgLog.info("HttpHandler",
        String.format("%s [%s] %s : %d [X-Request-Id: %s]",
            statusEmojiLabel,
            conn.getRequestMethod(),
            conn.getURL(),
            conn.getResponseCode(),
            UrlConnectionUtils.getXRequestId(conn)));
  }


  @Override
  public void onCredentialsUpdated(@NonNull String region, @Nullable User user, @Nullable String authToken, @Nullable String user_email) {
    // Clears the 401 state and stores the new credentials before the region update, so later
    // requests carry the new token and are no longer flagged as unauthorized.
    unauthorized = false;
    this.authToken = authToken;
    this.userEmail = user_email;

    BringgLog.info("HttpHandler", "on credentials updated, region=" + region + ", url=" + apiUrl + ", token=" + Utils.getStringHiddenStringValue(authToken));

    // The region is reapplied on every credentials change, recomputing local and apiUrl.
    onRegionChanged(region);
  }

  @Override
  public void onRegionChanged(@NonNull String region) {
    this.region = region;
    // Both values come from the endpoint config for this region; requests built afterwards use the
    // new base URL, while requests already built keep the full URL they were given.
    this.local = endPointConfig.isLocal(region);
    this.apiUrl = endPointConfig.getApiUrl(region);
    BringgLog.info("HttpHandler", "on region changed, region=" + region + ", url=" + apiUrl);
  }

  @Override
  public void onCredentialsCleared() {
    // Empty strings make generateHeadersMap leave out Authorization and X-ov-user-email; the
    // stored region is reused.
    onCredentialsUpdated(region, null, "", "");
  }

  public boolean isLocal() {
    return local;
  }

  @Override
  public String getCurrentHost() {
    return apiUrl;
  }

  /**
   * Flag bits: 256 treats urlPath as a full URL, 16 omits the default headers, 4096 adds the
   * no-cache headers, and 1 forbids retry. The request runs synchronously and its response is
   * returned.
   */
  @Override
  public WrappedResponse sendAPIGetRequest(String urlPath, long flags) {

    boolean shouldUseFullUrl = hasFlag(flags, 256L);
    boolean useTokenHeader = !hasFlag(flags, 16L);
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);
    boolean canRetry = !hasFlag(flags, 1L);

    // With base B and path "/me" the URL is B + "/me"; with bit 256 set, urlPath is used
    // unchanged.
    String fullUrl = shouldUseFullUrl ? urlPath : (apiUrl + urlPath);
    WrappedRequest request = new WrappedRequest(fullUrl, "GET", canRetry);

    return sendAPIRequest(request, useTokenHeader, false, addNoCacheHeaders, null);
  }

  /**
   * Always attaches default headers and queues the request, so the return value is null and the
   * result arrives through callback.
   */
  @Override
  public WrappedResponse sendAPIGetRequestByQueue(String urlPath, boolean canRetry, @Nullable HttpResponseCallback callback) {
    WrappedRequest request = new WrappedRequest(apiUrl + urlPath, "GET", canRetry);
    // Retryable requests are marked with setAsRetry before they are queued.
    if (canRetry) {
      request.setAsRetry();
    }
    return sendAPIRequest(request, true, true, false, callback);
  }

  @Nullable
  @Override
  public WrappedResponse sendAPIDeleteRequest(String urlPath, long flags) {
    boolean useTokenHeader = !hasFlag(flags, 16L);
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);
    // Each delete URL gets a millisecond timestamp query parameter, so two identical deletes
    // produce different URLs.
    WrappedRequest request = new WrappedRequest(apiUrl + urlPath + "?timestamp=" + System.currentTimeMillis(), "DELETE");
    return sendAPIRequest(request, useTokenHeader, false, addNoCacheHeaders, null);
  }

  @Nullable
  @Override
  public WrappedResponse sendAPIDeleteRequestByQueue(String urlPath, JsonObject queryParams, HttpResponseCallback callback) {

    // Builds the query string with the timestamp first and then each entry as key=value joined by
    // "&"; for example, {"id":"7"} gives "?timestamp=T&id=7". Values are read with getAsString and
    // appended as they are.
    StringBuilder paramString = new StringBuilder("?timestamp=" + System.currentTimeMillis());
    if (queryParams != null) {
      for (Map.Entry<String, JsonElement> entry : queryParams.entrySet()) {
        paramString.append("&").append(entry.getKey()).append("=").append(entry.getValue().getAsString());
      }
    }

    final String url = apiUrl + urlPath + paramString.toString();
    final WrappedRequest request = new WrappedRequest(url, "DELETE");
    return sendAPIRequest(request, true, true, false, callback);
  }

  /**
   * Same flag bits as the GET method, except that 16 is not read, so default headers are always
   * added; the body is sent synchronously.
   */
  @Override
  public WrappedResponse sendAPIPostRequest(String urlPath, JsonObject postJson, long flags) {
    boolean shouldUseFullUrl = hasFlag(flags, 256L);
    boolean canRetry = !hasFlag(flags, 1L);
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);

    return sendPostRequest(
        urlPath,
        !shouldUseFullUrl,
        postJson,
        canRetry,
        false,
        addNoCacheHeaders,
        null
    );
  }

  /**
   * Synchronous variant that also takes a callback; it decodes the same bits as the overload
   * above.
   */
  @Override
  public WrappedResponse sendAPIPostRequest(String urlPath, JsonObject postJson, long flags, HttpResponseCallback callback) {
    boolean shouldUseFullUrl = hasFlag(flags, 256L);
    boolean canRetry = !hasFlag(flags, 1L);
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);

    return sendPostRequest(
        urlPath,
        !shouldUseFullUrl,
        postJson,
        canRetry,
        false,
        addNoCacheHeaders,
        callback
    );
  }

  /**
   * Queued variant: bit 1 still controls retry and bit 4096 the no-cache headers, and the call
   * returns null once the request is queued.
   */
  @Override
  public WrappedResponse sendAPIPostRequestByQueue(String urlPath, @Nullable JsonObject postJson, long flags, @Nullable HttpResponseCallback callback) {
    boolean shouldUseFullUrl = hasFlag(flags, 256L);
    boolean canRetry = !hasFlag(flags, 1L);
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);

    return sendPostRequest(
        urlPath,
        !shouldUseFullUrl,
        postJson,
        canRetry,
        true, //add to queue
        addNoCacheHeaders,
        callback
    );
  }

  /**
   * Shared body builder for the POST variants; addBaseUrl false means urlPath is already a full
   * URL. The caller's JSON is copied entry by entry into a new object, so the caller's object
   * never gains the timestamp.
   */
  @Nullable
  @VisibleForTesting
  public WrappedResponse sendPostRequest(String urlPath, boolean addBaseUrl, @Nullable JsonObject postJson, boolean canRetry, boolean addToQueue, boolean addNoCacheHeaders, @Nullable HttpResponseCallback callback) {
    String fullUrl = addBaseUrl ? (apiUrl + urlPath) : urlPath;

    try {
      JsonObject actualPostBody = new JsonObject();
      boolean showLogs = true;
      if (postJson != null) {
        for (Map.Entry<String, JsonElement> entry : postJson.entrySet()) {
          // A "show_logs" entry is removed from the body and instead controls whether logResponse
          // may print the params; it defaults to true.
          if ("show_logs".equals(entry.getKey())) {
            showLogs = entry.getValue().getAsBoolean();
          } else {
            actualPostBody.add(entry.getKey(), entry.getValue());
          }
        }
      }
      // A caller-supplied timestamp is kept; otherwise the current time in milliseconds is added.
      if (!actualPostBody.has("timestamp")) {
        actualPostBody.addProperty("timestamp", System.currentTimeMillis());
      }

      // Queued posts go through sendRequest, which always attaches default headers; synchronous
      // posts attach them through the true withTokenHeader argument.
      if (addToQueue) {
        return sendRequest(new WrappedRequest(fullUrl, "POST", actualPostBody, canRetry).showLogs(showLogs), addNoCacheHeaders, callback);
      } else {
        return sendAPIRequest(new WrappedRequest(fullUrl, "POST", actualPostBody, canRetry).showLogs(showLogs), true, false, addNoCacheHeaders, callback);
      }
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException while building the body or request is logged and turned into a
      // null result instead of propagating.
      BringgLog.error("HttpHandler", "sendAPIPostRequest: " + fullUrl + ", exception = [" + Utils.stackTraceToString(e) + "]");
      return null;
    }
  }

  /**
   * Queued PATCH that sends postJson as given, with no timestamp added and default headers
   * attached.
   */
  @Override
  public WrappedResponse sendApiPatchRequestByQueue(String urlPath, JsonElement postJson, HttpResponseCallback callback) {
    WrappedRequest request = new WrappedRequest(apiUrl + urlPath, "PATCH", postJson);
    return sendAPIRequest(request, true, true, false, callback);
  }

  @Nullable
  @Override
  public WrappedResponse sendApiPatchRequest(@NonNull String urlPath, @Nullable JsonObject postJson, long flags) {
    // Unlike the POST path, the timestamp is added to the caller's own object, so the caller sees
    // it afterwards.
    if (postJson == null) {
      postJson = new JsonObject();
    }
    if (!postJson.has("timestamp")) {
      postJson.addProperty("timestamp", System.currentTimeMillis());
    }
    boolean useTokenHeader = !hasFlag(flags, 16L);
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);
    boolean canRetry = !hasFlag(flags, 1L);

    WrappedRequest request = new WrappedRequest(apiUrl + urlPath, "PATCH", postJson, canRetry);
    return sendAPIRequest(request, useTokenHeader, false, addNoCacheHeaders, null);
  }


  /**
   * Same steps as the PATCH method above but with PUT: a null body becomes an empty object, a
   * timestamp is added if absent, bits 16, 4096 and 1 are decoded, and the call runs
   * synchronously.
   */
  @Nullable
  @Override
  public WrappedResponse sendAPIPutRequest(String urlPath, JsonObject postJson, long flags) {
    if (postJson == null) {
      postJson = new JsonObject();
    }
    if (!postJson.has("timestamp")) {
      postJson.addProperty("timestamp", System.currentTimeMillis());
    }
    boolean useTokenHeader = !hasFlag(flags, 16L);
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);
    boolean canRetry = !hasFlag(flags, 1L);

    WrappedRequest request = new WrappedRequest(apiUrl + urlPath, "PUT", postJson, canRetry);
    return sendAPIRequest(request, useTokenHeader, false, addNoCacheHeaders, null);
  }

  /**
   * Queued PUT: always attaches default headers, ignores bit 16, and returns null, with the result
   * delivered through callback.
   */
  @Override
  public WrappedResponse sendAPIPutRequestByQueue(String urlPath, JsonObject postJson, long flags, HttpResponseCallback callback) {
    if (postJson == null) {
      postJson = new JsonObject();
    }
    if (!postJson.has("timestamp")) {
      postJson.addProperty("timestamp", System.currentTimeMillis());
    }
    boolean addNoCacheHeaders = hasFlag(flags, 4096L);
    boolean canRetry = !hasFlag(flags, 1L);

    WrappedRequest request = new WrappedRequest(apiUrl + urlPath, "PUT", postJson, canRetry);
    return sendAPIRequest(request, true, true, addNoCacheHeaders, callback);
  }

  /**
   * Synchronous multipart upload; fileName here becomes the form field name and name the file
   * name, following the parameter order of sendMultipartRequest.
   */
  @Override
  public WrappedResponse sendApiMultipartPost(String urlPath,
                                              String fileName,
                                              byte[] fileData,
                                              JsonObject postJson,
                                              String fileMimeType,
                                              @NonNull String name,
                                              long flags) {

    return sendMultipartRequest(
        urlPath, // url
        fileName, // fileFieldName
        fileData, // fileData
        fileMimeType, // fileMimeType
        name, // fileName
        postJson, // textualData
        null,// progressListener,
        false, //byQueue
        null, //callback
        flags
    );
  }

  /**
   * Queued JPEG upload with flags 0, so the request is retryable and never gets no-cache headers.
   */
  @Override
  public WrappedResponse uploadImageMultipartPostByQueue(String urlPath,
                                                         String fileFieldName,
                                                         byte[] fileData, JsonObject textualData, ProgressListener progressListener,
                                                         HttpResponseCallback callback) {
    return sendMultipartRequest(
        urlPath, // url
        fileFieldName, // fileFieldName
        fileData, // fileData
        CONTENT_TYPE_IMAGE_JPEG, // fileMimeType
        IMAGE_MULTIPART_REQUEST_FILE_NAME, // fileName
        textualData, // textualData
        progressListener,// progressListener
        true, //byQueue
        callback, //callback
        0

    );
  }

  /**
   * Builds headers from scratch with empty credentials, so the token request carries no
   * Authorization or user email. It calls executeRequest directly, skipping the retry, 401 and
   * pending-id handling of sendSynchronizedRequest.
   */
  @Override
  public WrappedResponse sendTokensRequest(@NonNull String url) {
    Map<String, String> headers = generateHeadersMap("", "", Utils.getVersionName(context), context.getPackageName());
    headers.put("Accept-Encoding", CONTENT_ENCODING_GZIP);

    if (isLocal()) {
      headers.put("X-Bringg-Single-Region", "true");
    }

    // The false argument marks this request as not retryable.
    WrappedRequest tokenRequest = new WrappedRequest(url, "GET", false);
    tokenRequest.setHeaders(headers);

    return executeRequest(tokenRequest);
  }

  /**
   * Packs the file and text fields into a JSON object through MultipartUtility and posts it with a
   * multipart/form-data content type, either queued or synchronously.
   */
  @SuppressWarnings("Duplicates")
  public WrappedResponse sendMultipartRequest(@NonNull String urlPath,
                                              String fileFieldName,
                                              byte[] fileData,
                                              String fileMimeType,
                                              @NonNull String fileName,
                                              JsonObject textualData,
                                              ProgressListener progressListener,
                                              boolean byQueue,
                                              HttpResponseCallback callback,
                                              long flags) {

    WrappedRequest request = new WrappedRequest(apiUrl + urlPath, "POST");
    addDefaultHeaders(request);

    if (textualData == null) {
      textualData = new JsonObject();
    }

    // A timestamp is added to the text fields when missing, which changes the caller's object if
    // one was passed.
    if (!textualData.has("timestamp")) {
      textualData.addProperty("timestamp", System.currentTimeMillis());
    }
    JsonObject json = MultipartUtility.buildJsonFromMultipartData(
        fileFieldName,
        fileData,
        fileMimeType,
        fileName,
        textualData,
        errorCallback);
    // When the multipart JSON cannot be built, the failure comes back as a response holding an
    // IllegalArgumentException and is also passed to callback when present, so queued callers are
    // still notified.
    if (json == null) {
      Exception e = new IllegalArgumentException("request content couldn't be parsed to multipart Json");
      WrappedResponse errResponse = new WrappedResponse(e);
      if (callback != null) {
        callback.onReceive(errResponse);
      }
      return errResponse;
    }
    boolean canRetry = !hasFlag(flags, 1L);

    request = new WrappedRequest(apiUrl + urlPath, "POST", json, canRetry);
    request.setHeader("Content-Type", "multipart/form-data");

    if (byQueue) {
      return sendAPIRequest(request, true, true, false, callback);
    } else {
      boolean useTokenHeader = !hasFlag(0, 16L);
      boolean addNoCacheHeaders = hasFlag(flags, 4096L);
      return sendAPIRequest(request, useTokenHeader, false, addNoCacheHeaders, null);
    }
  }

  /**
   * Queued shortcut that always attaches default headers; returns null.
   */
  public WrappedResponse sendRequest(WrappedRequest request, boolean addNoCacheHeaders, @Nullable HttpResponseCallback callback) {
    return sendAPIRequest(request, true, true, addNoCacheHeaders, callback);
  }

  /**
   * Send a request, either by adding it to the queue or by executing it synchronously.
   */
  public @Nullable
  WrappedResponse sendAPIRequest(@NonNull WrappedRequest request, boolean withTokenHeader, boolean addToQueue, boolean addNoCacheHeaders, @Nullable HttpResponseCallback callback) {
    // Common path for all send methods. It attaches default headers and optional no-cache headers
    // and records the task id of POST and PATCH requests in the pending set. It then either queues
    // the request and returns null, or runs it synchronously and returns the response.
    String method = request.getMethod();
    if (unauthorized) {
      BringgLog.error("HttpHandler", "calling API after getting 401, this call will probably fail so it is ignored request=" + request + ", stacktrace=" + Utils.stackTraceToString(new Throwable()));
    }
    // Default headers are rebuilt from the current token, email and region at send time, not when
    // the request was created.
    if (withTokenHeader) {
      addDefaultHeaders(request);
    }
    if (addNoCacheHeaders) {
      request.setHeaders(NO_CACHE_HEADERS);
    }

    String taskId = request.getTaskId();
    if (taskId != null) {
      // Only POST and PATCH task ids are tracked, so isPending is false for GET, PUT and DELETE.
      if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PATCH")) {
        pendingRequestSet.add(taskId);
      }
    }

    if (addToQueue) {
      addRequestToQueue(request, callback);
      return null;
    } else {
      return sendSynchronizedRequest(request);
    }
  }

  /**
   * execute the request and handle reties.
   */
  @Override
  @WorkerThread
  public WrappedResponse sendSynchronizedRequest(@NonNull WrappedRequest request) {
    // Runs on the calling thread and catches every Exception from the attempt, returning it inside
    // the WrappedResponse. The pending task id is removed after both outcomes.
    WrappedResponse result;

    try {
      // Only logs when on the main thread; the request is still executed.
      if (Looper.getMainLooper() == Looper.myLooper()) {
        BringgLog.nonFatal("HttpHandler", "calling API on main thread, this call will fail, fix this!!!! request=" + request, new Throwable());
      }
      result = executeRequest(request);

      Exception requestException = result.getException();
      if (requestException != null) {
        BringgLog.nonFatal("HttpHandler", "error executing request=" + request, requestException);
      }
      // Connection failures go to the error callback and are then queued for retry if the policy,
      // the request and its retry state allow it; calling setAsRetry first stops this path from
      // requeueing the same request again.
      if (requestException instanceof IOException) {
        errorCallback.onConnectionError((IOException) requestException, request);

        if (retryPolicy.shouldRetry(request) &&
            request.isAllowRetry() &&
            !request.isRetry()) {
          request.setAsRetry();
          addRequestToQueue(request, null);
        }

      } else {
        // Any status other than 200, including other 2xx codes, is passed to handleHttpError,
        // whose result decides the retry. A 200 short-circuits and never retries.
        boolean shouldRetry = result.getStatusCode() != HttpURLConnection.HTTP_OK &&
            handleHttpError(request, result.getStatusCode(), result.getReason(), result.getResponseCode());
        if (shouldRetry &&
            !request.isRetry() &&
            request.isAllowRetry()) {
          addRequestToQueue(request, null);
        }
        // Response handling and logging happen only for non-IO outcomes, after any retry has been
        // queued.
        handleResponse(result);
        logResponse(request, result, Utils.isDebugMode(context));
      }
    } catch (Exception e) {
      BringgLog.nonFatal("HttpHandler", "error executing network request, request=" + request.toString(), e);
      result = new WrappedResponse(e);
    }

    // Runs even when the request was requeued, so isPending turns false once this attempt ends.
    removePendingRequest(request);
    return result;
  }

  /**
   * @param request an instance of WrappedRequest
   */
  public void addRequestToQueue(WrappedRequest request, @Nullable HttpResponseCallback httpResponseCallback) {
    requestQueue.addRequest(request, httpResponseCallback);
  }

  /**
   * Performs one HTTP exchange and wraps either the connection or the thrown exception into a
   * response. Exceptions raised after the timestamp is set do not propagate, and the request is
   * validated and its headers applied before any body is written.
   */
  @WorkerThread
  public WrappedResponse executeRequest(@NonNull WrappedRequest request) {
    WrappedResponse response;
    HttpURLConnection conn = null;

    request.setCurrentTimestamp();
    try {

      validateRequest(request);
      conn = openConnection2(request.getUrl(), request.getMethod());
      applyHeaders(conn, request);

      if (request.hasBodyParams()) {
        conn.setDoOutput(true);
        // Requests with a body get a 180000 ms read timeout instead of the default 60000 ms; the
        // params are then written with the request's content type.
        conn.setReadTimeout((int) TimeUnit.MINUTES.toMillis(3));
        UrlConnectionUtils.sendParams(conn, request.getParams(), request.getContentType());
      }
      // The response is read through logConnection's getResponseCode call and the WrappedResponse
      // constructor, both before the finally block disconnects.
      logConnection(conn);

      response = new WrappedResponse(conn);
    } catch (IOException ioe) {
      // IOExceptions are only wrapped, while other exceptions are also reported as non-fatal.
      response = new WrappedResponse(ioe);
    } catch (Exception e) {
      BringgLog.nonFatal(e);
      response = new WrappedResponse(e);
    } finally {
      // Disconnect runs after every outcome; a failure while disconnecting is ignored, so it
      // cannot replace the response.
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception e) {
          //do nothing
        }
      }
    }

    return response;
  }


  /**
   * Null responses are ignored, and a traffic event is reported only for responses without an
   * exception.
   */
  public void handleResponse(WrappedResponse response) {
    if (response == null) {
      return;
    }

    if (response.getException() == null) {
      networkTrafficCallback.onNetworkEvents(2);
    }

    // Toggles the response's X-Request-Id in the handled set: the first response with id X adds
    // it, a second removes it, and a third adds it again.
    String uuid = response.getXRequestId();
    if (!TextUtils.isEmpty(uuid)) {
      if (!requestHandled(uuid)) {
        addHandledRequest(uuid);
      } else {
        removeHandledRequest(uuid);
      }
    }
  }

  /**
   * True for POST or PATCH task ids registered by sendAPIRequest until removePendingRequest runs
   * for that request.
   */
  @Override
  public boolean isPending(String taskId) {
    return pendingRequestSet.contains(taskId);
  }

  /**
   * The RequestTracker methods here read and change handledRequests directly, with no other
   * bookkeeping.
   */
  @Override
  public boolean requestHandled(String taskId) {
    return handledRequests.contains(taskId);
  }

  @Override
  public void removeHandledRequest(String taskId) {
    handledRequests.remove(taskId);
  }

  @Override
  public void addHandledRequest(String taskId) {
    handledRequests.add(taskId);
  }

  /**
   * check if this error code indicates that the request should be retried.
   */
  public boolean handleHttpError(WrappedRequest request, int statusCode, String reason, Integer errorResponseCode) {

    // For a 400, the params of a non-multipart body are written to the error log; an IOException
    // from the curl rendering is only printed.
    try {
      if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
        if (!loggingCurl) {
          CurlLogger.toCurl(request, true, false);
        }
        if (request.hasBodyParams() && !request.hasMultipartData()) {
          BringgLog.error("HttpHandler", "params: " + request.getParams());
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    // A 401 sets unauthorized, which stays true until onCredentialsUpdated or onCredentialsCleared
    // resets it.
    if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
      BringgLog.error("HttpHandler", "401 error from server, token=" + Utils.getStringHiddenStringValue(authToken) + ", user=" + Utils.getStringHiddenStringValue(userEmail));

      String log = "got 401 when executing request, region=" + region + ", url=" + request.getMethod() + " " + request.getUrl() + " , [X-Request-Id:]=" + request.getId();
      BringgLog.nonFatal("HttpHandler", log, new Throwable(log));

      unauthorized = true;
    }

    // For every status routed here, including 400 and 401, the retry decision comes from the error
    // callback.
    return errorCallback.onHttpError(request, statusCode, reason, errorResponseCode);
  }

  @Override
  public void setLoggingCurl(boolean logCurl) {
    this.loggingCurl = logCurl;
  }

  /**
   * Builds the full default header set from the current credentials and adds gzip encoding, both
   * device ids and, for local regions, the single-region marker. Called at send time and by
   * validateRequest.
   */
  public void addDefaultHeaders(@NonNull WrappedRequest wrappedRequest) {
    Map<String, String> headers = generateHeadersMap(authToken, userEmail, Utils.getVersionName(context), context.getPackageName());
    headers.put("Accept-Encoding", CONTENT_ENCODING_GZIP);
    headers.put("X-Bringg-Device-Id", bringgDeviceId);
    headers.put("X-Mobile-Device-Id", mobileDeviceId);

    if (isLocal()) {
      headers.put("X-Bringg-Single-Region", "true");
    }

    wrappedRequest.setHeaders(headers);
  }
}
