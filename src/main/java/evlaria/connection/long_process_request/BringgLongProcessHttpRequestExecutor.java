/*
 * Routes every outgoing API request through the base executor and, for requests whose URL marks
 * them as long processes, first hands them to the long-process monitor. The request filter decides
 * the match, and the API config switch decides whether matching requests are tracked at all.
 * Tracking only adds the request and its callback to the monitor. The normal send still happens
 * afterwards and its result is returned unchanged.
 */
package evlaria.connection.long_process_request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.ApiConfigProvider;
import evlaria.ErrorCallback;
import evlaria.NetworkTrafficCallback;
import evlaria.account.EndPointConfig;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.http.base.RetryPolicy;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.services.RequestQueueExecutor;

public class BringgLongProcessHttpRequestExecutor extends BringgHttpRequestExecutor {
    public static final String TAG = "BringgLongProcessHttpRequestExecutor";
    @NonNull
    public final ApiConfigProvider apiConfigProvider;
    /**
     * Created in the constructor and used only to test request URLs against known long-process
     * fragments.
     */
    public LongProcessRequestFilter requestFilter;
    /**
     * Supplied by the caller and shared, so requests tracked here reach the same list, notifier
     * and polling that the monitor owns.
     */
    public final LongProcessRequestMonitor monitor;

    public BringgLongProcessHttpRequestExecutor(@NonNull Context context,
                                                @NonNull EndPointConfig endPointConfig,
                                                @NonNull ApiConfigProvider apiConfigProvider,
                                                @NonNull ErrorCallback errorCallback,
                                                @NonNull RetryPolicy retryPolicy, @NonNull NetworkTrafficCallback networkTrafficCallback, @NonNull LongProcessRequestMonitor longProcessRequestMonitor, @NonNull String bringgDeviceId, @NonNull String mobileDeviceId, @NonNull RequestQueueExecutor requestQueue) {
        super(context, endPointConfig, errorCallback, retryPolicy, networkTrafficCallback, bringgDeviceId, mobileDeviceId, requestQueue);
        this.apiConfigProvider = apiConfigProvider;
        this.requestFilter = new LongProcessRequestFilter();
        this.monitor = longProcessRequestMonitor;
    }

    @Override
    @Nullable
    public WrappedResponse sendAPIRequest(@NonNull WrappedRequest request,
                                          boolean addHeaders,
                                          boolean byQueue,
                                          boolean addNoCacheHeaders,
                                          HttpResponseCallback httpResponseCallback) {
        // Both checks must pass before tracking. The callback is cast, so a matching request must
        // come with a LongProcessResponseCallback.
        if (requestFilter.isLongProcess(request)) {
            if (apiConfigProvider.isEnableLongProcessRequest()) {
                monitor.insert(new LongProcessListHolder.LongProcessRequest(request, (LongProcessResponseCallback) httpResponseCallback));
            }
        }
        // Runs for every request, tracked or not, so tracking never replaces or delays the actual
        // HTTP call.
        return super.sendAPIRequest(request, addHeaders, byQueue, addNoCacheHeaders, httpResponseCallback);
    }
}
