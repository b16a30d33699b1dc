package evlaria.connection.realtime.connection;

import androidx.annotation.NonNull;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketExtension;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * An OkHttp-shaped WebSocket.Factory whose sockets are nv-websocket-client sockets, so the
 * connection manager drives either client the same way. The request's headers go into the
 * handshake; permessage-deflate is offered when compression is enabled.
 */
public class CustomWebSocketFactory implements WebSocket.Factory {

    private boolean enableCompression;

    public void setEnableCompression(boolean enableCompression) {
        this.enableCompression = enableCompression;
    }

    /**
     * Starts connecting on the nv client's own thread and returns at once; a socket that cannot
     * even be created is reported through listener.onFailure before this returns.
     */
    @NonNull
    @Override
    public WebSocket newWebSocket(@NonNull Request request, @NonNull WebSocketListener listener) {
        NvWebSocket socket = new NvWebSocket(request, listener);
        try {
            com.neovisionaries.ws.client.WebSocket ws = WebSocketFactoryProvider.getNVWebSocketFactory()
                    .createSocket(request.url().uri());
            Headers headers = request.headers();
            for (int i = 0; i < headers.size(); i++) {
                ws.addHeader(headers.name(i), headers.value(i));
            }
            if (enableCompression) {
                ws.addExtension(WebSocketExtension.PERMESSAGE_DEFLATE);
            }
            ws.addListener(socket);
            socket.ws = ws;
            ws.connectAsynchronously();
        } catch (IOException | RuntimeException e) {
            listener.onFailure(socket, e, null);
        }
        return socket;
    }

    /**
     * One nv socket seen as an OkHttp WebSocket; nv events are passed on to the OkHttp listener.
     */
    static final class NvWebSocket extends WebSocketAdapter implements WebSocket {

        final Request request;
        final WebSocketListener listener;
        volatile com.neovisionaries.ws.client.WebSocket ws;
        /**
         * The last error nv reported, handed to onFailure when the socket then drops without a
         * close handshake.
         */
        volatile Throwable lastError;
        volatile boolean closeRequested;

        NvWebSocket(Request request, WebSocketListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @NonNull
        @Override
        public Request request() {
            return request;
        }

        /**
         * nv writes on its own thread and does not expose its queue, so nothing counts as queued.
         */
        @Override
        public long queueSize() {
            return 0;
        }

        @Override
        public boolean send(@NonNull String text) {
            com.neovisionaries.ws.client.WebSocket socket = ws;
            if (socket == null || !socket.isOpen() || closeRequested) {
                return false;
            }
            socket.sendText(text);
            return true;
        }

        @Override
        public boolean send(@NonNull ByteString bytes) {
            com.neovisionaries.ws.client.WebSocket socket = ws;
            if (socket == null || !socket.isOpen() || closeRequested) {
                return false;
            }
            socket.sendBinary(bytes.toByteArray());
            return true;
        }

        @Override
        public boolean close(int code, String reason) {
            com.neovisionaries.ws.client.WebSocket socket = ws;
            if (socket == null || closeRequested) {
                return false;
            }
            closeRequested = true;
            socket.disconnect(code, reason);
            return true;
        }

        @Override
        public void cancel() {
            com.neovisionaries.ws.client.WebSocket socket = ws;
            closeRequested = true;
            if (socket != null) {
                // No wait for the server's close frame.
                socket.disconnect(1000, null, 0);
            }
        }

        @Override
        public void onConnected(com.neovisionaries.ws.client.WebSocket websocket, Map<String, List<String>> headers) {
            Headers.Builder responseHeaders = new Headers.Builder();
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() == null) {
                    continue;
                }
                for (String value : header.getValue()) {
                    responseHeaders.addUnsafeNonAscii(header.getKey(), value);
                }
            }
            Response response = new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(101)
                    .message("Switching Protocols")
                    .headers(responseHeaders.build())
                    .build();
            listener.onOpen(this, response);
        }

        @Override
        public void onConnectError(com.neovisionaries.ws.client.WebSocket websocket, WebSocketException exception) {
            listener.onFailure(this, exception, null);
        }

        @Override
        public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String text) {
            listener.onMessage(this, text);
        }

        @Override
        public void onBinaryMessage(com.neovisionaries.ws.client.WebSocket websocket, byte[] binary) {
            listener.onMessage(this, ByteString.of(binary));
        }

        @Override
        public void onError(com.neovisionaries.ws.client.WebSocket websocket, WebSocketException cause) {
            lastError = cause;
        }

        /**
         * A close handshake from either side ends in onClosed; a socket that just dropped ends in
         * onFailure with the last error seen.
         */
        @Override
        public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket,
                                   WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame,
                                   boolean closedByServer) {
            if (serverCloseFrame != null) {
                listener.onClosed(this, serverCloseFrame.getCloseCode(), reasonOf(serverCloseFrame));
            } else if (closeRequested && clientCloseFrame != null) {
                listener.onClosed(this, clientCloseFrame.getCloseCode(), reasonOf(clientCloseFrame));
            } else {
                Throwable error = lastError != null ? lastError : new IOException("realtime socket dropped");
                listener.onFailure(this, error, null);
            }
        }

        @NonNull
        private static String reasonOf(@NonNull WebSocketFrame closeFrame) {
            String reason = closeFrame.getCloseReason();
            return reason == null ? "" : reason;
        }
    }
}
