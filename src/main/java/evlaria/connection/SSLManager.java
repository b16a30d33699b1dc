/*
 * Builds a TLS SSLContext with no client key managers and a default random source. With validation
 * on, it trusts only the single CA certificate read from an app asset; otherwise it uses the
 * platform's default trust store. The one-argument overload always takes the default-store path. A
 * null context returns null rather than throwing, while asset, parsing and keystore failures
 * propagate as checked exceptions.
 */
package evlaria.connection;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLManager {

    public static SSLContext getSSLContext(Context context, boolean validateServerCertificate) throws
            CertificateException,
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            KeyManagementException {
        if (context == null) {
            return null;
        }

        SSLContext result = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers;
        if (validateServerCertificate) {

            CertificateFactory caFactory = CertificateFactory.getInstance("X.509");
            // If opening the asset fails, IOException is thrown before the try; once it is open,
            // the finally closes it even when parsing throws.
            final InputStream caInput = new BufferedInputStream(context.getAssets().open("certs/bringg.cert"));
            Certificate ca;
            try {
                ca = caFactory.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty keystore, which setCertificateEntry requires.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers built from this store accept only chains ending at this one CA, not
            // the system CAs.
            factory.init(keyStore);

            trustManagers = factory.getTrustManagers();
        } else {
            // Use the platform's default trust store
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast picks the KeyStore overload, and null there selects the platform's default
            // trust store.
            factory.init((KeyStore) null);

            trustManagers = factory.getTrustManagers();
        }

        // Create an SSLContext that uses our TrustManager
        result.init(null, trustManagers, null);

        return result;
    }

    public static SSLContext getSSLContext(Context context) throws
            CertificateException,
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            KeyManagementException {
        return getSSLContext(context, /*validateServerCertificate*/false);
    }
}
