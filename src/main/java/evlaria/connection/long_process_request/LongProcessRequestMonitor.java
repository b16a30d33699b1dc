/*
 * Coordinates tracking of long-process requests. Inserting a request stores it in the list holder,
 * registers its callback with the notifier and, if polling is enabled in config, starts a polling
 * thread and a foreground service. Polling results and real-time events are posted to the
 * handler's thread, then fanned out through the notifier. When the notifier reports a DONE state,
 * onDone removes the request. Polling and the service are stopped once the list is empty.
 * initPollingRequest must be called before insert or remove, because both use the polling object
 * without a null check.
 */
package evlaria.connection.long_process_request;

import app.polling.thread.PollingThread;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.providers.NotificationProvider;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LongProcessRequestMonitor implements LongProcessRequestPolling.PollingResponseListener, LongProcessRequestNotifier.LongProcessRequestNotifierListener {
    @NonNull
    public final Context context;
    @NonNull
    public final NotificationProvider notificationProvider;
    @NonNull
    public final ConfigProvider configProvider;
    @NonNull
    public LongProcessListHolder listHolder;
    @NonNull
    public LongProcessRequestNotifier notifier;
    /**
     * Null until initPollingRequest runs.
     */
    public LongProcessRequestPolling polling;
    @NonNull
    public Handler handler;
    /**
     * Optional. When set, it receives every polling response in addition to the per-request
     * callbacks.
     */
    public LongProcessResponseCallback allRequestsListener;

    public LongProcessRequestMonitor(@NonNull Context context,
                                     @NonNull NotificationProvider notificationProvider,
                                     @NonNull ConfigProvider configProvider) {
        this.listHolder = new LongProcessListHolder();
        this.notifier = new LongProcessRequestNotifier(this);
        this.notificationProvider = notificationProvider;
        this.context = context;
        this.configProvider = configProvider;
        // The no-argument Handler binds to the constructing thread's Looper, so every posted
        // runnable runs on that thread.
        this.handler = new Handler();
    }

    public void initPollingRequest(@NonNull LongProcessApi api) {
        // Polling shares this monitor's list holder, so it sees the same set of ids, and it
        // reports back to this monitor as its listener.
        polling = new LongProcessRequestPolling(new LongProcessRequestProvider(api), listHolder, this);
    }

    public void insert(@NonNull LongProcessListHolder.LongProcessRequest longProcessRequest) {
        listHolder.insert(longProcessRequest);
        notifier.register(longProcessRequest.getId(), longProcessRequest.callback);

        // The request is tracked even when polling is disabled. It can then finish only through
        // real-time events or removal.
        if (configProvider.getConfiguration().isEnablePollingLongProcessRequest()) {
            if (!polling.isRunning()) {
                // restart the polling thread and keep the process alive with a foreground service
                polling.running = false;
                if (polling.thread != null) {
                    polling.thread.interrupt();
                    polling.thread = null;
                }
                polling.running = true;
                polling.thread = new PollingThread(polling);
                polling.thread.start();

                // The foreground service is started only together with a new polling thread, and
                // it carries the notification that it will display.
                Intent startServiceIntent = new Intent(context, LongProcessService.class);
                startServiceIntent.putExtra(LongProcessService.EXTRA_PARAM_NOTIFICATION, notificationProvider.getBackgroundLongProcessNotification());
                ContextCompat.startForegroundService(context, startServiceIntent);
            }
        }
    }

    public void remove(@NonNull LongProcessListHolder.LongProcessRequest longProcessRequest) {
        listHolder.remove(longProcessRequest.getId());
        // Unregisters only this request's callback. Other callbacks registered under the same id
        // stay in place.
        notifier.unregister(longProcessRequest.getId(), longProcessRequest.callback);

        stopPollingIfIdle();
    }

    public void remove(@NonNull String requestId) {
        listHolder.remove(requestId);
        // Drops every callback for the id at once, under the notifier's lock, because the map is
        // changed directly instead of through unregister.
        synchronized (notifier) {
            notifier.callbacksById.remove(requestId);
        }

        stopPollingIfIdle();
    }

    /**
     * Acts only when polling is running and no requests remain. It clears the flag, interrupts the
     * thread and stops the service that insert started.
     */
    public void stopPollingIfIdle() {
        if (polling.isRunning() && listHolder.isEmpty()) {
            polling.running = false;
            if (polling.thread != null) {
                polling.thread.interrupt();
                polling.thread = null;
            }

            Intent stopServiceIntent = new Intent(context, LongProcessService.class);
            context.stopService(stopServiceIntent);
        }
    }

    public void setLongProcessListenerForAllRequests(@NonNull LongProcessResponseCallback longProcessResponseCallback) {
        allRequestsListener = longProcessResponseCallback;
    }

    @Override
    public void onLongProcessRequestPollingResponse(@NonNull List<LongProcessResponse> longProcessResponses) {
        // Delivery is moved onto the handler's thread, to match the notifier's main-thread
        // annotation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LongProcessResponse longProcessResponse : longProcessResponses) {
                    // A response without an id cannot be matched to callbacks, so it is skipped,
                    // and the all-requests listener does not see it either.
                    if (TextUtils.isEmpty(longProcessResponse.id)) {
                        BringgLog.error("LongProcessRequestMonitor", "longProcessResponses.id isEmpty");
                        continue;
                    }
                    notifier.notifyProgress(longProcessResponse.id, longProcessResponse);

                    if (allRequestsListener != null) {
                        allRequestsListener.onProgressUpdate(longProcessResponse);
                    }
                }
            }
        });
    }

    public boolean contain(@NonNull String id) {
        return listHolder.exist(id);
    }

    @Override
    public void onDone(@NonNull String requestId) {
        // Reached from notifyProgress while the notifier's lock is held. remove(String) takes the
        // same lock again, which Java allows on the same thread.
        remove(requestId);
    }

    /**
     * Turns a pushed event into a finished response. The event data is wrapped under "task", with
     * progress 1 and state DONE, so callbacks get the result and the request is then removed
     * through onDone.
     */
    @WorkerThread
    public void onRealTimeEvent(@NonNull final String requestId, @NonNull final JSONObject data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.putOpt("task", data);

                    LongProcessResponse longProcessResponse = new LongProcessResponse(LongProcessResponse.TYPE_UNKNOWN, requestId, 1, LongProcessResponse.DONE, jsonData);
                    notifier.notifyProgress(requestId, longProcessResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void reset() {
        // Clears both stores first, so stopPollingIfIdle finds the list empty and stops any
        // running polling and the service.
        listHolder.clear();
        notifier.clear();
        stopPollingIfIdle();
    }
}
