// Test-time stand-in for the SDK's realtime server: the websocket side of ApiServer, at the same
// address (the SDK's REALTIME_URL). It speaks the wire format of SocketConnectionManager: each
// message either way is one JSON text frame {"event": name, "data": payload}. A driver's socket
// authenticates with "user connect", subscribes with "subscribe as mobile employee" (the replies
// are "connect success" and "subscribe success", as BringgRealTimeConnection reads them), and is
// answered its "b" keep-alives; each change made in the Store is pushed to the subscribed sockets
// of the driver concerned as the event that RealTimeEventDispatcher reads.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class Realtime implements Store.Listener {

    /** An event received from a driver's socket. */
    public static final class Received {
        public final long driverId;
        public final String event;
        public final JsonObject data;

        Received(long driverId, String event, JsonObject data) {
            this.driverId = driverId;
            this.event = event;
            this.data = data;
        }
    }

    /** A socket's state: its driver once authenticated, and whether it subscribed. */
    private static final class Client {
        volatile Store.Session session;
        volatile boolean subscribed;
    }

    private final Store store;
    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private final List<Received> received = new ArrayList<>();

    Realtime(Store store) {
        this.store = store;
        store.setListener(this);
    }

    /** A websocket upgrade request (the SDK opens its socket at the server's own address). */
    static boolean isUpgrade(RecordedRequest request) {
        return "websocket".equalsIgnoreCase(request.getHeader("Upgrade"));
    }

    MockResponse upgrade() {
        return new MockResponse().withWebSocketUpgrade(new Listener());
    }

    /** True while the driver has a subscribed socket. */
    public boolean isSubscribed(long driverId) {
        for (Client client : clients.values()) {
            if (client.subscribed && client.session.driver.id == driverId) return true;
        }
        return false;
    }

    /** Drops the driver's sockets, as a server going away would: events meanwhile reach no one. */
    public void drop(long driverId) {
        for (Map.Entry<WebSocket, Client> entry : clients.entrySet()) {
            Store.Session session = entry.getValue().session;
            if (session != null && session.driver.id == driverId) {
                clients.remove(entry.getKey());
                entry.getKey().close(1001, "going away");
            }
        }
    }

    /** The events a driver's sockets sent after authenticating, in order. */
    public synchronized List<Received> received(long driverId) {
        List<Received> result = new ArrayList<>();
        for (Received event : received) {
            if (event.driverId == driverId) result.add(event);
        }
        return result;
    }

    /** A change in the store: pushed to the subscribed sockets of the driver. */
    @Override
    public void onEvent(long driverId, String event, JsonObject data) {
        for (Map.Entry<WebSocket, Client> entry : clients.entrySet()) {
            Client client = entry.getValue();
            if (client.subscribed && client.session.driver.id == driverId) send(entry.getKey(), event, data);
        }
    }

    private static void send(WebSocket socket, String event, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if (data != null) frame.add("data", data);
        socket.send(frame.toString());
    }

    private void onMessage(WebSocket socket, String text) {
        Client client = clients.get(socket);
        if (client == null) return;
        JsonElement parsed = JsonParser.parseString(text);
        if (!parsed.isJsonObject()) return;
        JsonObject frame = parsed.getAsJsonObject();
        String event = frame.has("event") ? frame.get("event").getAsString() : "";
        JsonObject data = frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data") : new JsonObject();
        Store.Session session = client.session;
        if (session == null) {
            // the first event must authenticate: {id, auth_token} of a signed-in driver
            Store.Session caller = "user connect".equals(event) ? store.session(text(data, "auth_token")) : null;
            if (caller == null || !String.valueOf(caller.driver.id).equals(text(data, "id"))) {
                socket.close(4001, "unauthorized");
                return;
            }
            client.session = caller;
            JsonObject reply = new JsonObject();
            reply.addProperty("bringg_user_id", String.valueOf(caller.driver.id));
            send(socket, "connect success", reply);
            return;
        }
        synchronized (this) {
            received.add(new Received(session.driver.id, event, data));
        }
        if ("subscribe as mobile employee".equals(event)) {
            client.subscribed = true;
            send(socket, "subscribe success", null);
        } else if ("b".equals(event)) {
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            reply.add("keepalive_id", data.get("keepalive_id"));
            send(socket, "b", reply);
        }
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            clients.put(webSocket, new Client());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Realtime.this.onMessage(webSocket, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            clients.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            clients.remove(webSocket);
        }
    }
}
