/*
 * Runs the real-time socket session for a user on shift: it owns a socket connection manager,
 * reacts to its connect, reconnect, disconnect, error, keep-alive and event callbacks, and sends
 * location, battery and custom events through it. After the socket connects it sends user connect
 * with the credentials, the server's connect success triggers a subscribe request, and subscribe
 * success sets the subscribed flag that isConnected reports. Incoming events are filtered by
 * request id against the long-process monitor and request tracker, then offered to registered
 * listeners and finally to the dispatcher. The subscribed flag, last event time and user id are
 * shared by all these paths, and each socket connect or reconnect callback is gated on the shift
 * state and the foreground service.
 */
package evlaria.connection.realtime;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import evlaria.NetworkTrafficCallback;
import evlaria.ShiftSyncActionProvider;
import evlaria.account.CredentialsProvider;
import evlaria.account.EndPointConfig;
import evlaria.account.EnvironmentStore;
import evlaria.account.RegionChangedListener;
import evlaria.connection.enums.StateNetwork;
import evlaria.connection.http.base.RequestTracker;
import evlaria.connection.interfaces.NetworkStateUpdateable;
import evlaria.connection.long_process_request.LongProcessRequestMonitor;
import evlaria.connection.realtime.api.RealTimeAPI;
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.connection.realtime.api.RealTimeEventListener;
import evlaria.connection.realtime.connection.RealTimeBroadcastingConnection;
import evlaria.connection.realtime.connection.SocketConnectionManager;
import evlaria.connection.realtime.connection.WebSocketClient;
import evlaria.logging.BringgLog;
import evlaria.models.LocationReportData;
import evlaria.models.User;
import evlaria.providers.ConfigProvider;
import evlaria.providers.ForegroundServiceStateProvider;
import evlaria.shift.ShiftStatusProvider;
import evlaria.util.Emoji;
import evlaria.util.Utils;
import evlaria.util.ext.JSONObjectExtensions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BringgRealTimeConnection implements WebSocketClient,
        RealTimeClient, ReportableLocationRealTime, RegionChangedListener {


    private static final String LOG_TAG = "WebsocketClient";

    /**
     * Copy-on-write set, so callbacks can register or unregister while a notification loop
     * iterates; adding the same callback twice keeps one entry.
     */
    @NonNull
    public final Collection<RealTimeConnectionEventCallback> connectionCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Concurrent set of listeners that are offered each event not otherwise handled, before the
     * dispatcher; iteration order is not fixed, so which listener gets first claim is unspecified.
     */
    @NonNull
    public final Set<RealTimeEventListener> eventListeners = Collections.newSetFromMap(new ConcurrentHashMap<RealTimeEventListener, Boolean>());
    public final RealTimeEventDispatcher eventDispatcher;
    @NonNull
    public final NetworkStateUpdateable networkStateUpdateable;
    public final ShiftStatusProvider shiftStatusProvider;
    public final ConfigProvider configProvider;
    @NonNull
    public final ForegroundServiceStateProvider foregroundServiceStateProvider;
    public final RealTimeConnectionLogger connectionLogger;
    public final EndPointConfig endPointConfig;
    @NonNull
    public final ShiftSyncActionProvider shiftSyncActionProvider;
    /**
     * Sent as a capability in the subscribe request that follows connect success.
     */
    public final boolean useLeanTaskUpdates;
    public final NetworkTrafficCallback networkTrafficCallback;
    public final LongProcessRequestMonitor longProcessMonitor;
    public final RequestTracker requestTracker;
    public final CredentialsProvider credentialsProvider;
    /**
     * Source of the random keep-alive ids.
     */
    public final Random random = new Random();
    public final EnvironmentStore environmentStore;
    public final Context context;
    /**
     * Three emoji joined by spaces, used as a prefix when logging received events.
     */
    public final String logTag = TextUtils.join(" ", Arrays.asList(Emoji.SATELLITE_ANTENNA,
            Emoji.ELECTRIC_PLUG,
            Emoji.DOWN_ARROW));

    /**
     * Becomes true only on subscribe success while on shift; a disconnect, error, reconnect,
     * credentials update or new connect clears it.
     */
    public boolean subscribed;
    /**
     * Recomputed from the endpoint config on every region change and reported by isLocalUrl.
     */
    public boolean local;
    public long lastKeepAliveSentTime;
    /**
     * Wall-clock millis of the last event with a non-empty name; zero means none since the last
     * disconnect, which turns off the stale check in onKeepAlive.
     */
    public long lastEventTime;
    public int keepAliveId;
    /**
     * Replaced with a fresh manager when a keep-alive arrives while off shift.
     */
    public RealTimeBroadcastingConnection broadcastingConnection;
    /**
     * Taken from the connect success payload; while non-null it is added to outgoing payloads.
     */
    public String userId;

    /**
     * Stores the collaborators and builds the socket manager with this instance as its client; a
     * null connectionCallback is simply not registered.
     */
    public BringgRealTimeConnection(@NonNull final Context context,
                                    @NonNull EndPointConfig endPointConfig,
                                    @NonNull ConfigProvider configProvider,
                                    @Nullable RealTimeConnectionEventCallback connectionCallback,
                                    @NonNull RealTimeEventDispatcher eventDispatcher,
                                    @NonNull NetworkTrafficCallback networkTrafficCallback,
                                    @NonNull CredentialsProvider credentialsProvider,
                                    @NonNull ShiftStatusProvider shiftStatusProvider,
                                    @NonNull EnvironmentStore environmentStore,
                                    @NonNull RequestTracker requestTracker,
                                    @NonNull RealTimeConnectionLogger connectionLogger,
                                    @NonNull NetworkStateUpdateable networkStateUpdateable,
                                    @NonNull ShiftSyncActionProvider shiftSyncActionProvider,
                                    boolean useLeanTaskUpdates,
                                    @NonNull ForegroundServiceStateProvider foregroundServiceStateProvider,
                                    @NonNull LongProcessRequestMonitor longProcessRequestMonitor) {

        this.context = context;
        this.credentialsProvider = credentialsProvider;
        this.shiftStatusProvider = shiftStatusProvider;
        this.environmentStore = environmentStore;
        this.endPointConfig = endPointConfig;
        this.useLeanTaskUpdates = useLeanTaskUpdates;

        if (connectionCallback != null) {
            connectionCallbacks.add(connectionCallback);
        }

        this.networkStateUpdateable = networkStateUpdateable;
        this.eventDispatcher = eventDispatcher;
        this.networkTrafficCallback = networkTrafficCallback;
        this.configProvider = configProvider;
        this.requestTracker = requestTracker;
        this.connectionLogger = connectionLogger;
        this.shiftSyncActionProvider = shiftSyncActionProvider;
        this.foregroundServiceStateProvider = foregroundServiceStateProvider;
        SocketConnectionManager connection = createConnectionManager(this.configProvider);
        setConnectionManager(connection);
        this.longProcessMonitor = longProcessRequestMonitor;
        this.subscribed = false;
    }

    /**
     * Builds a new manager for the events endpoint, sending a User-Agent header and a request for
     * the permessage-deflate extension. Each call returns a fresh instance, used both at
     * construction and after an off-shift keep-alive.
     */
    @NonNull
    @Contract("_ -> new")
    public final SocketConnectionManager createConnectionManager(@NonNull ConfigProvider configProvider) {

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", String.format(Locale.US, "DriverSdk/%s (Android)", "1.8.0"));

        headers.put("Sec-WebSocket-Extensions", "permessage-deflate");

        return new SocketConnectionManager(this, configProvider, RealTimeAPI.EVENTS, null, headers);
    }

    @NonNull
    public final JSONObject buildClientInfo() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("v", "A" + Utils.getVersionName(context));

        final String userIdValue = this.userId;
        if (userIdValue != null) {
            payload.put("bringg_user_id", userIdValue);
        }

        return payload;
    }

    public void setConnectionManager(@NonNull SocketConnectionManager connectionManager) {
        broadcastingConnection = connectionManager;
    }

    @Override
    public boolean isLocalUrl() {
        return local;
    }

    @Override
    public void onCredentialsUpdated(@NonNull String region, @Nullable User user, @Nullable String token, @Nullable String rtToken) {
        BringgLog.info(LOG_TAG, "on credentials updated, region=" + region + ", token=" + Utils.getStringHiddenStringValue(token));
        onRegionChanged(region);
        subscribed = false;
        if (broadcastingConnection.isConnected()) {
            broadcastingConnection.reconnect();
        }
    }

    @Override
    public void onCredentialsCleared() {
        disconnect();
    }

    @Override
    public void setUrl(String url) {
        BringgLog.info(LOG_TAG, "realtime url set, url=" + url);
        broadcastingConnection.setUrl(url);
    }

    @Override
    public String getUrl() {
        return broadcastingConnection.getUrl();
    }

    /**
     * Returns without connecting unless there is a non-zero user id and an authentication token.
     * If no URL has been set yet, it derives one from the stored region first, so a first connect
     * has a URL to use.
     */
    @Override
    public void connect() {
        if (credentialsProvider.getUserId() == 0 || credentialsProvider.getAuthenticationToken() == null) {
            return;
        }

        String realTimeBaseUrl = broadcastingConnection.getUrl();
        if (realTimeBaseUrl == null) {
            onRegionChanged(environmentStore.getRegion());
        }

        broadcastingConnection.connect();
    }

    @Override
    public void onRegionChanged(@NonNull String region) {
        local = endPointConfig.isLocal(region);
        String realtimeUrl = endPointConfig.getRealtimeUrl(region);
        broadcastingConnection.setUrl(realtimeUrl);
    }

    @Override
    public void reconnect() {
        subscribed = false;
        broadcastingConnection.reconnect();
    }

    @Override
    public void disconnect() {
        if (subscribed || broadcastingConnection.isConnected() || broadcastingConnection.isConnecting()) {
            broadcastingConnection.disconnect();
        }

        subscribed = false;
        lastEventTime = 0;
    }

    @Override
    public boolean isSubscribed() {
        return broadcastingConnection.isConnected() && subscribed;
    }

    @Override
    public boolean isConnecting() {
        return broadcastingConnection.isConnecting();
    }

    @Override
    public boolean isConnected() {
        return isSubscribed();
    }

    @Override
    public String getTransport() {
        return broadcastingConnection.getTransport();
    }

    @Override
    public void onDisconnect() {
        boolean isOnShift = shiftStatusProvider.isOnShift();
        boolean isWaitingForEndShiftResponse = shiftStatusProvider.isWaitingForEndShiftResponse();
        BringgLog.info(LOG_TAG, "onDisconnect() is on shift=" + isOnShift + ", isWaitingForEndShiftResponse=" + isWaitingForEndShiftResponse);

        subscribed = false;
        for (RealTimeConnectionEventCallback callback : connectionCallbacks) {
            if (isOnShift) {
                callback.onRealTimeDisconnected();
            }
        }
    }

    @Override
    public void onConnect() {
        ConnectionDecision connectionDecision = resolveConnectionAction();
        if (ConnectionDecision.CONNECT != connectionDecision) {
            applyConnectionAction(connectionDecision);
            return;
        }

        connectionLogger.logConnection();
        subscribed = false;

        try {
            JSONObject payload = new JSONObject();
            payload.put("id", credentialsProvider.getUserId());
            payload.put("auth_token", credentialsProvider.getAuthenticationToken());

            // putOpt leaves the key out while userId is still null.
            payload.putOpt("bringg_user_id", userId);

            BringgLog.info(LOG_TAG, ">> user connect");
            broadcastingConnection.broadcast("user connect", payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.networkStateUpdateable.updateState(StateNetwork.NETWORK_STATE_ONLINE);

        for (RealTimeConnectionEventCallback callback : connectionCallbacks) {
            callback.onRealTimeConnected();
        }
    }

    @Override
    public void onReconnect() {
        ConnectionDecision connectionDecision = resolveConnectionAction();
        if (ConnectionDecision.CONNECT != connectionDecision) {
            applyConnectionAction(connectionDecision);
            return;
        }

        for (RealTimeConnectionEventCallback callback : connectionCallbacks) {
            callback.onRealTimeReconnected();
        }
    }

    /**
     * Returns DISCONNECT when off shift or when waiting for the end-shift response. Returns
     * SYNC_STATE when on shift but the foreground service is not running, and CONNECT otherwise.
     * For example, being on shift with no end-shift wait and a stopped service gives SYNC_STATE.
     */
    public ConnectionDecision resolveConnectionAction() {
        boolean isOnShift = shiftStatusProvider.isOnShift();
        boolean isWaitingForEndShiftResponse = shiftStatusProvider.isWaitingForEndShiftResponse();
        if (!isOnShift || isWaitingForEndShiftResponse) {
            return ConnectionDecision.DISCONNECT;
        }

        if (!foregroundServiceStateProvider.isForegroundServiceRunning()) {
            return ConnectionDecision.SYNC_STATE;
        }

        return ConnectionDecision.CONNECT;
    }

    /**
     * DISCONNECT tears the session down. SYNC_STATE asks the shift sync provider to sync with the
     * server, bypassing its queue, with a no-op completion callback. CONNECT needs nothing here,
     * because the caller carries on with the connect itself.
     */
    public void applyConnectionAction(@NonNull ConnectionDecision connectionDecision) {
        switch (connectionDecision) {
            case DISCONNECT:
                disconnect();
                break;
            case SYNC_STATE:
                shiftSyncActionProvider.syncShiftStateWithServerForceBypassQueue(error -> {

                });
                break;
            case CONNECT:
                break;
        }
    }

    @Override
    public void onError(@Nullable Throwable error) {
        subscribed = false;
    }

    @Override
    public void onNetworkEvent() {
        networkTrafficCallback.onNetworkEvents(1);
    }

    /**
     * Minimum quiet time of 20 s, measured from both the last keep-alive sent and the last event,
     * before another keep-alive is sent.
     */
    static final long PING_DELAY_MS = 20000;
    /**
     * If no event arrives for more than 90 s, the next keep-alive check forces a reconnect.
     */
    static final long DISCONNECT_AFTER_PING_TIMEOUT = 90000;


    @Override
    public void onKeepAlive() {
        long currentTime = System.currentTimeMillis();

        if (!isConnectionAllowed()) {
            BringgLog.error(LOG_TAG, "keep alive after disconnect");
            disconnect();
            this.broadcastingConnection = createConnectionManager(this.configProvider);
            return;
        }

        // No event received for too long: the connection is considered stale
        boolean shouldReconnect = currentTime - lastEventTime > DISCONNECT_AFTER_PING_TIMEOUT && lastEventTime != 0;
        // A lastEventTime of zero means no event since the last disconnect, so a fresh session is
        // never treated as stale.
        if (shouldReconnect) {
            reconnect();
            return;
        }

        boolean shouldPing = currentTime - lastKeepAliveSentTime >= PING_DELAY_MS &&
                currentTime - lastEventTime >= PING_DELAY_MS;
        if (!shouldPing) {
            return;
        }

        // Without a known user id no packet is sent, yet lastKeepAliveSentTime still advances, so
        // the next attempt again waits 20 s.
        if (userId != null) {
            try {
                // Random id from 1 to 100000000 inclusive, stored so the reply path can refer to
                // it.
                this.keepAliveId = this.random.nextInt(100000000) + 1;

                JSONObject payload = new JSONObject();
                payload.put("keepalive_id", keepAliveId);

                broadcastingConnection.broadcast("b", payload);

                String logMessage = ">> b:: keepalive_id=" + keepAliveId;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        lastKeepAliveSentTime = currentTime;
    }

    @Override
    public boolean isConnectionAllowed() {
        return shiftStatusProvider.isOnShift();
    }

    @Override
    public void onEvent(String eventName, @NonNull Object... args) {
        // Events with an empty name are ignored entirely and do not refresh lastEventTime.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }


        JSONObject payload = null;

        // Only a JSONObject first argument counts as the payload; anything else leaves payload
        // null, which skips task and request id extraction.
        if (args.length > 0 && args[0] instanceof JSONObject) {
            payload = (JSONObject) args[0];
        }

        String requestId = null;
        long taskId = 0;

        // Set before any filtering, so dropped events and keep-alive replies also keep the
        // connection from looking stale.
        lastEventTime = System.currentTimeMillis();

        if (payload != null) {

            // Task events carry their id at id, while refresh, removal and waypoint events carry
            // it at task_id. Any other event leaves taskId at 0, which disables the pending-task
            // check below; optLong also yields 0 when the key is missing.
            switch (eventName) {
                case "task update":
                case "new task":
                case "new task to grab":
                    taskId = payload.optLong("id");
                    break;
                case "request refresh":
                case "task removed":
                case "waypoint updated":
                case "waypoint added":
                    taskId = payload.optLong("task_id");
                    break;
            }
        }

        if (payload != null) {
            // A nested task object takes precedence: its request_id is used even when that key is
            // absent there, and the top-level request_id is read only when there is no task
            // object.
            JSONObject task = payload.optJSONObject("task");
            if (task != null) {
                requestId = task.optString("request_id");
            } else {
                requestId = payload.optString("request_id");
            }
        }

        // Events answering a request already handled locally (or still pending) are dropped
        boolean requestIdExists = !TextUtils.isEmpty(requestId);
        // The long-process path applies only when the feature is enabled in configuration and the
        // monitor tracks this request id; the monitor then receives the payload and the event goes
        // no further.
        boolean containsRequestId = requestIdExists && configProvider.getConfiguration().isEnableLongProcessRequest() && longProcessMonitor.contain(requestId) & payload != null;

        boolean requestHandled = false;

        if (containsRequestId) {
            longProcessMonitor.onRealTimeEvent(requestId, payload);
            requestHandled = true;
        } else {
            boolean contains = requestTracker.requestHandled(requestId);

            // An event for a task that has a pending local request is dropped, and its request id,
            // if present and not yet recorded, is marked as handled. Example: a task update with
            // id 42 is ignored while the tracker holds "42" as pending.
            if (taskId > 0 && requestTracker.isPending(String.valueOf(taskId))) {
                String logData = "ignoring event [" + eventName + "] for requestId=" + requestId + " - pending request exist for taskId=" + taskId + ", hasRequestId=" + requestIdExists + ", requestHandled=" + contains;
                BringgLog.warn(LOG_TAG, logData);

                if (requestIdExists && !contains) {
                    requestTracker.addHandledRequest(requestId);
                }

                requestHandled = true;
            } else if (requestIdExists && contains) {
                String logData = "ignoring event [" + eventName + "] for requestId=" + requestId + " - request handled for taskId=" + taskId + ", hasRequestId=" + requestIdExists + ", requestHandled=" + true;
                BringgLog.warn(LOG_TAG, logData);

                requestTracker.removeHandledRequest(requestId);
                requestHandled = true;
            }
        }

        if (requestHandled) {
            return;
        }

        // Keep-alive replies stop here. A payload with success true is accepted; a missing payload
        // or any other success value triggers a reconnect.
        if ("b".equals(eventName)) {

            if (payload != null && payload.optBoolean("success")) {
                payload.optInt("keepalive_id", 0);
            } else {
                reconnect();
            }

            String logMessage = "<< b:: keepalive_id=" + keepAliveId;
            return;
        }

        BringgLog.info(LOG_TAG, String.format("%s received '%s' event with:\n%s", logTag, eventName, JSONObjectExtensions.stringify(payload)));

        // Subscribe success completes the handshake only while on shift; off shift it disconnects
        // instead, so subscribed never becomes true off shift.
        if ("subscribe success".equals(eventName)) {
            boolean isOnShift = shiftStatusProvider.isOnShift();
            BringgLog.info(LOG_TAG, "onSubscribed, is on shift=" + isOnShift);

            if (!isOnShift) {
                disconnect();
                return;
            }

            subscribed = true;

            for (RealTimeConnectionEventCallback callback : connectionCallbacks) {
                callback.onRealTimeSubscribed();
            }

        } else if ("connect success".equals(eventName)) {
            JSONObject data = new JSONObject();

            JSONObject capabilities = new JSONObject();
            try {
                capabilities.put("support_partial_update", false);
                capabilities.put("send_task_id_only_on_task_update_events", useLeanTaskUpdates);
                data.put("capabilities", capabilities);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONObject registerFields = new JSONObject();
                registerFields.put("way_point", new JSONArray(Arrays.asList(RealTimeAPI.REGISTERED_CHANGES)));

                data.put("register_fields", registerFields);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (payload != null) {
                // The payload's user id replaces the stored one even when it is absent, so a reply
                // without it clears userId and later payloads omit it.
                String payloadUserId = payload.optString("bringg_user_id", null);
                this.userId = payloadUserId;
                if (payloadUserId == null) {
                    broadcastingConnection.broadcast("subscribe as mobile employee", data);
                    return;
                }

                try {
                    data.putOpt("bringg_user_id", payloadUserId);
                    broadcastingConnection.broadcast("subscribe as mobile employee", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                broadcastingConnection.broadcast("subscribe as mobile employee", data);
            }

        } else {
            // A listener returning true consumes the event, which stops both the remaining
            // listeners and the dispatcher.
            for (RealTimeEventListener eventListener : eventListeners) {
                if (eventListener.onEvent(eventName, payload)) {
                    return;
                }
            }

            eventDispatcher.onEvent(eventName, payload);
        }
    }

    @Override
    public void emit(@NonNull String eventName, @Nullable JSONObject data) {
        final String userIdValue = this.userId;
        if (userIdValue != null) {
            if (data == null) {
                data = new JSONObject();
            }
            try {
                data.put("bringg_user_id", userIdValue);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

        broadcastingConnection.broadcast(eventName, data);
    }

    @Override
    public void reportLocation(@NonNull LocationReportData reportData) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("a_t", reportData.getActivityType());
            payload.put("p_t", reportData.getParkingType());
            payload.put("lat", reportData.getLat());
            payload.put("lng", reportData.getLng());
            payload.put("a", reportData.getAccuracy());
            payload.put("rt", reportData.getTime());

            payload.put("v", "A" + Utils.getVersionName(context));

            payload.put("t", reportData.getSecondsSinceLastLocation());


            if (reportData.hasBatteryStatus()) {
                payload.putOpt("b", reportData.getBattery());
            }

            if (reportData.hasStartedTaskIds()) {
                LongSparseArray<Long> taskIds = reportData.getStartedTaskIds();

                int taskIdsCount = taskIds.size();
                JSONArray startedTasks = new JSONArray();

                // Walks the sparse array by index, pairing each task key with its stored waypoint
                // id in one task_id / way_point_id object.
                for (int taskIndex = 0; taskIndex < taskIdsCount; taskIndex++) {
                    JSONObject taskDetail = new JSONObject();

                    long taskId = taskIds.keyAt(taskIndex);
                    long wayPointId = taskIds.get(taskId, -1L);

                    taskDetail.put("task_id", taskId);
                    taskDetail.put("way_point_id", wayPointId);
                    startedTasks.put(taskDetail);
                }

                payload.put("started_tasks", startedTasks);
            }

            String userIdValue = this.userId;
            if (userIdValue != null) {
                payload.put("bringg_user_id", userIdValue);
            }

            String logMessage = "sending realtime location update, payload=" + payload.toString();

            broadcastingConnection.broadcast("location update", payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void sendLowBattery() {
        if (!isConnected()) {
            return;
        }

        try {
            JSONObject payload = buildClientInfo();

            String logMessage = ">> low battery, args:" + payload.toString();

            broadcastingConnection.broadcast("low battery", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendHighBattery() {
        if (!isConnected()) {
            return;
        }

        try {
            JSONObject payload = buildClientInfo();

            String logMessage = ">> high battery, args:" + payload.toString();

            broadcastingConnection.broadcast("high battery", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getLastEventTime() {
        return lastEventTime;
    }


    /**
     * Registered listeners are offered events in onEvent before the dispatcher; adding the same
     * listener twice keeps one entry.
     */
    public void registerEventListener(@NonNull RealTimeEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public void unregisterEventListener(@NonNull RealTimeEventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    public void registerConnectionEventCallback(@NonNull RealTimeConnectionEventCallback connectionEventCallback) {
        connectionCallbacks.add(connectionEventCallback);
    }

    public void unRegisterConnectionEventCallback(@NonNull RealTimeConnectionEventCallback connectionEventCallback) {
        connectionCallbacks.remove(connectionEventCallback);
    }

    /**
     * Outcome of resolveConnectionAction, carried out by applyConnectionAction.
     */
    public enum ConnectionDecision {
        DISCONNECT,
        SYNC_STATE,
        CONNECT
    }
}
