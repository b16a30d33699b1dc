package evlaria.connection.realtime.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.realtime.RealTimeConfig;
import evlaria.logging.BringgLog;
import evlaria.models.configuration.FeatureFlags;
import evlaria.providers.ConfigProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the realtime socket for a {@link WebSocketClient}.
 * <p>
 * Wire protocol: every message either way is one JSON text frame {"event": name, "data": payload},
 * "data" left out when there is no payload. Incoming events not in the given event list are
 * dropped. Authentication is not done here: the client sends it as an event once the socket opens.
 * <p>
 * All client callbacks run in order on this manager's own thread. A socket that drops is reopened
 * with a growing delay (1 s doubling up to 30 s) until disconnect(), and only while the client
 * allows a connection; the reopened socket reports onConnect and then onReconnect. While the socket
 * is open and the "bringg keep alive" feature flag is on, client.onKeepAlive() runs every 5 s.
 */
public class SocketConnectionManager implements RealTimeBroadcastingConnection {

    private static final String TAG = "SocketConnectionManager";
    private static final String EXTENSIONS_HEADER = "Sec-WebSocket-Extensions";
    static final long KEEP_ALIVE_TICK_MS = 5000;
    static final long RECONNECT_DELAY_MS = 1000;
    static final long MAX_RECONNECT_DELAY_MS = 30000;

    @NonNull
    private final WebSocketClient client;
    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final Set<String> events;
    @NonNull
    private final Map<String, String> headers;
    @NonNull
    private final RealTimeConfig realTimeConfig = new RealTimeConfig();
    @NonNull
    private final ScheduledThreadPoolExecutor executor;
    @Nullable
    private volatile String url;

    // Guarded by this.
    @Nullable
    private WebSocket.Factory factory;
    /**
     * The socket being opened or open; null when there is none. Callbacks of any other socket are
     * ignored.
     */
    @Nullable
    private WebSocket socket;
    private boolean open;
    /**
     * True from connect() or reconnect() until disconnect(): a dropped socket is then reopened.
     */
    private boolean autoReconnect;
    /**
     * The next socket to open replaces an earlier one, so it reports onReconnect after onConnect.
     */
    private boolean reconnection;
    private int reconnectAttempts;
    @Nullable
    private ScheduledFuture<?> reconnectTask;
    @Nullable
    private ScheduledFuture<?> keepAliveTask;

    public SocketConnectionManager(@NonNull WebSocketClient client,
                                   @NonNull ConfigProvider configProvider,
                                   @NonNull String[] events,
                                   @Nullable String url,
                                   @NonNull Map<String, String> headers) {
        this.client = client;
        this.configProvider = configProvider;
        this.events = new HashSet<>(Arrays.asList(events));
        this.url = url;
        this.headers = new HashMap<>(headers);
        this.executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "realtime-socket");
            thread.setDaemon(true);
            return thread;
        });
        // An idle manager (for example one replaced after a disconnect) leaves no thread behind.
        this.executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        this.executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Nullable
    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public synchronized void connect() {
        if (socket != null) {
            return;
        }
        autoReconnect = true;
        cancelReconnectTask();
        openSocket();
    }

    @Override
    public synchronized void reconnect() {
        WebSocket oldSocket = socket;
        boolean wasOpen = open;
        socket = null;
        open = false;
        stopKeepAlive();
        cancelReconnectTask();
        if (oldSocket != null) {
            oldSocket.close(1000, "reconnect");
        }
        if (wasOpen) {
            executor.execute(client::onDisconnect);
        }
        autoReconnect = true;
        reconnection = true;
        reconnectAttempts = 0;
        openSocket();
    }

    @Override
    public void disconnect() {
        WebSocket oldSocket;
        boolean wasOpen;
        synchronized (this) {
            autoReconnect = false;
            reconnection = false;
            cancelReconnectTask();
            stopKeepAlive();
            oldSocket = socket;
            wasOpen = open;
            socket = null;
            open = false;
        }
        if (oldSocket != null) {
            oldSocket.close(1000, "disconnect");
        }
        if (wasOpen) {
            executor.execute(client::onDisconnect);
        }
    }

    /**
     * True while a socket is being opened and while a reopen is waiting for its delay.
     */
    @Override
    public synchronized boolean isConnecting() {
        return (socket != null && !open) || reconnectTask != null;
    }

    @Override
    public synchronized boolean isConnected() {
        return open;
    }

    @Override
    public String getTransport() {
        return realTimeConfig.getSocketClientType() == 2 ? "nv-websocket-client" : "okhttp";
    }

    @Override
    public void broadcast(@NonNull String eventName, @Nullable JSONObject data) {
        WebSocket target;
        synchronized (this) {
            target = open ? socket : null;
        }
        if (target == null) {
            BringgLog.warn(TAG, "not connected, dropped outgoing event '" + eventName + "'");
            return;
        }
        String frame;
        try {
            frame = new JSONObject().put("event", eventName).putOpt("data", data).toString();
        } catch (JSONException e) {
            BringgLog.error(TAG, "can't build frame for event '" + eventName + "': " + e);
            return;
        }
        if (isSocketEventsLoggingEnabled()) {
            BringgLog.debug(TAG, ">> " + frame);
        }
        if (!target.send(frame)) {
            BringgLog.warn(TAG, "socket closing, dropped outgoing event '" + eventName + "'");
        }
    }

    // Called with the lock held.
    private void openSocket() {
        String target = url;
        if (target == null) {
            BringgLog.warn(TAG, "no realtime url, not connecting");
            return;
        }
        if (!client.isConnectionAllowed()) {
            BringgLog.info(TAG, "connection not allowed, not connecting");
            return;
        }
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(target);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Extensions (permessage-deflate) are negotiated by the socket client itself:
                // OkHttp always offers it and refuses the header, the nv client per its setting.
                if (!EXTENSIONS_HEADER.equalsIgnoreCase(header.getKey())) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            BringgLog.error(TAG, "invalid realtime url=" + target + ", " + e.getMessage());
            return;
        }
        if (factory == null) {
            factory = WebSocketFactoryProvider.createWebSocketFactory(realTimeConfig);
            if (factory == null) {
                BringgLog.error(TAG, "no websocket factory, not connecting");
                return;
            }
        }
        BringgLog.info(TAG, "connecting to " + target + " over " + getTransport());
        open = false;
        // A failure reported from inside newWebSocket is queued and handled after socket is set.
        socket = factory.newWebSocket(request, new SocketListener());
    }

    private void onSocketOpen(WebSocket webSocket) {
        boolean wasReconnection;
        synchronized (this) {
            if (webSocket != socket) {
                return;
            }
            open = true;
            reconnectAttempts = 0;
            wasReconnection = reconnection;
            reconnection = false;
            startKeepAlive();
        }
        client.onConnect();
        // onConnect may already have closed the socket (for example off shift).
        if (wasReconnection && isConnected()) {
            client.onReconnect();
        }
    }

    private void onSocketMessage(WebSocket webSocket, String text) {
        synchronized (this) {
            if (webSocket != socket) {
                return;
            }
        }
        client.onNetworkEvent();
        if (isSocketEventsLoggingEnabled()) {
            BringgLog.debug(TAG, "<< " + text);
        }
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (JSONException e) {
            BringgLog.warn(TAG, "dropped frame that is not a JSON object: " + text);
            return;
        }
        String eventName = frame.optString("event");
        if (!events.contains(eventName)) {
            BringgLog.info(TAG, "dropped event the client does not listen to: '" + eventName + "'");
            return;
        }
        Object data = frame.opt("data");
        if (data == null || data == JSONObject.NULL) {
            client.onEvent(eventName);
        } else {
            client.onEvent(eventName, data);
        }
    }

    private void onSocketClosed(WebSocket webSocket, @Nullable Throwable error) {
        boolean wasOpen;
        boolean retry;
        synchronized (this) {
            if (webSocket != socket) {
                return;
            }
            socket = null;
            wasOpen = open;
            open = false;
            stopKeepAlive();
            retry = autoReconnect;
        }
        if (error != null) {
            BringgLog.warn(TAG, "realtime socket failed: " + error);
            client.onError(error);
        } else {
            BringgLog.info(TAG, "realtime socket closed");
        }
        if (wasOpen) {
            client.onDisconnect();
        }
        if (retry) {
            scheduleReconnect();
        }
    }

    private synchronized void scheduleReconnect() {
        if (!autoReconnect || socket != null || reconnectTask != null) {
            return;
        }
        long delay = Math.min(RECONNECT_DELAY_MS << Math.min(reconnectAttempts, 5), MAX_RECONNECT_DELAY_MS);
        reconnectAttempts++;
        reconnection = true;
        BringgLog.info(TAG, "reconnecting in " + delay + " ms, attempt=" + reconnectAttempts);
        reconnectTask = executor.schedule(() -> {
            synchronized (SocketConnectionManager.this) {
                reconnectTask = null;
                if (autoReconnect && socket == null) {
                    openSocket();
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    // Called with the lock held.
    private void cancelReconnectTask() {
        if (reconnectTask != null) {
            reconnectTask.cancel(false);
            reconnectTask = null;
        }
    }

    // Called with the lock held.
    private void startKeepAlive() {
        stopKeepAlive();
        if (featureFlags().useBringgKeepAlive()) {
            keepAliveTask = executor.scheduleWithFixedDelay(client::onKeepAlive,
                    KEEP_ALIVE_TICK_MS, KEEP_ALIVE_TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    // Called with the lock held.
    private void stopKeepAlive() {
        if (keepAliveTask != null) {
            keepAliveTask.cancel(false);
            keepAliveTask = null;
        }
    }

    private boolean isSocketEventsLoggingEnabled() {
        return featureFlags().isSocketEventsLoggingEnabled();
    }

    @NonNull
    private FeatureFlags featureFlags() {
        return configProvider.getConfiguration().getFeatureFlags();
    }

    /**
     * Hands every callback of a socket over to the manager's thread.
     */
    private final class SocketListener extends WebSocketListener {

        @Override
        public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
            executor.execute(() -> onSocketOpen(webSocket));
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
            executor.execute(() -> onSocketMessage(webSocket, text));
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
            String text = bytes.utf8();
            executor.execute(() -> onSocketMessage(webSocket, text));
        }

        @Override
        public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            // The server started the close handshake; answering it ends in onClosed.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            executor.execute(() -> onSocketClosed(webSocket, null));
        }

        @Override
        public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
            executor.execute(() -> onSocketClosed(webSocket, t));
        }
    }
}
