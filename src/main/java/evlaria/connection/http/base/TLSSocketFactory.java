/*
 * Wraps the socket factory of a default-initialised TLS context and passes every creation call
 * through to it. Each socket that comes back goes through enableTLS before it is returned. Cipher
 * suites are the delegate's, unchanged.
 */
package evlaria.connection.http.base;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory over the platform's default TLS context (default key and trust managers)
 * whose sockets have TLS 1.2 and 1.3 enabled, as far as the platform supports them; older
 * platforms support them without enabling them by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private final SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults for all three.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // A socket layered over an existing connection gets the same protocol setup as a newly
        // opened one.
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables the overlap of PROTOCOLS with the socket's supported protocols, in the order the
     * socket lists them. For example, a socket that supports TLSv1, TLSv1.1 and TLSv1.2 ends with
     * only TLSv1.2 enabled.
     */
    private Socket enableTLS(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> enabled = new ArrayList<>();
            for (String supported : sslSocket.getSupportedProtocols()) {
                for (String protocol : PROTOCOLS) {
                    if (protocol.equals(supported)) {
                        enabled.add(protocol);
                    }
                }
            }
            // When no protocol overlaps, the socket keeps its default enabled protocols instead of
            // getting an empty list.
            if (!enabled.isEmpty()) {
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }
}
