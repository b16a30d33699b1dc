/*
 * Builds the WebSocket.Factory for realtime connections, choosing by the configured client type.
 * Type 2 gets a CustomWebSocketFactory with compression taken from config. Any other type gets an
 * OkHttpClient whose TLS context trusts the system default trust store. createTrustManager both
 * picks the trust manager and initializes the passed SSL context, so that call must come before
 * getSocketFactory.
 */
package evlaria.connection.realtime.connection;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.neovisionaries.ws.client.WebSocketFactory;

import evlaria.connection.realtime.RealTimeConfig;
import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;
import okhttp3.internal.platform.Platform;

import org.jetbrains.annotations.Contract;

public class WebSocketFactoryProvider {

    public static WebSocket.Factory createWebSocketFactory(@NonNull RealTimeConfig config) {
        WebSocket.Factory factory = null;
        if (config.getSocketClientType() == 2) {
            factory = new CustomWebSocketFactory();
            ((CustomWebSocketFactory) factory).setEnableCompression(config.isCompressionEnabled());
        } else {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // The platform trust manager is kept as a fallback in case the default-factory
                // route below throws.
                X509TrustManager trustManager = Platform.get().platformTrustManager();
                try {
                    trustManager = createTrustManager(sslContext);
                } catch (KeyStoreException | KeyManagementException e) {
                    BringgLog.error("SocketFactoryProvider", "error creating trust manager" + Utils.stackTraceToString(e));
                    // After a key store or key management failure, the context is initialized with
                    // the platform fallback, so getSocketFactory below still gets an initialized
                    // context.
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                }
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                factory = new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory, trustManager).build();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                BringgLog.error("SocketFactoryProvider", "error creating http client manager" + Utils.stackTraceToString(e));
            }
        }

        return factory;
    }

    @NonNull
    public static X509TrustManager createTrustManager(SSLContext sslContext) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system default trust anchors.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one X509 manager is required, because it is handed to OkHttp together with the
        // socket factory. Any other result throws IllegalStateException, which
        // createWebSocketFactory lets propagate.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        return trustManager;
    }

    @VisibleForTesting
    @NonNull
    @Contract(" -> new")
    public static WebSocketFactory getNVWebSocketFactory() {
        // Returns a fresh instance on every call.
        return new WebSocketFactory();
    }
}
