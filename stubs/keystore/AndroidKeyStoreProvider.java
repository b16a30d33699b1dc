// Test-time stand-in for Android's key store ("AndroidKeyStore"), a device service that Robolectric
// lacks: a security provider under that name with an in-memory KeyStore and an AES KeyGenerator that
// takes android.security.keystore.KeyGenParameterSpec and keeps the key under the spec's alias.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** The provider; {@link #install()} puts a fresh one (with an empty store) in place. */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The keys of this provider's store, by alias. */
    final Map<String, Key> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the Android key store");
        putService(new StoreService(this, "KeyStore", NAME, Store.class));
        putService(new StoreService(this, "KeyGenerator", "AES", AesKeyGenerator.class));
    }

    /**
     * Registers a new provider under "AndroidKeyStore", replacing any earlier one (so each test starts
     * with an empty key store, as Robolectric gives each test a fresh app), and returns it.
     */
    public static synchronized AndroidKeyStoreProvider install() {
        Security.removeProvider(NAME);
        AndroidKeyStoreProvider provider = new AndroidKeyStoreProvider();
        Security.addProvider(provider);
        return provider;
    }

    /** Hands this provider's key map to the SPI instances it creates. */
    private static final class StoreService extends Service {
        private final AndroidKeyStoreProvider owner;
        private final Class<?> spi;

        StoreService(AndroidKeyStoreProvider owner, String type, String algorithm, Class<?> spi) {
            super(owner, type, algorithm, spi.getName(), null, null);
            this.owner = owner;
            this.spi = spi;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return spi == Store.class ? new Store(owner.keys) : new AesKeyGenerator(owner.keys);
        }
    }

    /** The key store: keys only, no passwords, load and store do nothing (it lives in memory). */
    static final class Store extends KeyStoreSpi {
        private final Map<String, Key> keys;

        Store(Map<String, Key> keys) {
            this.keys = keys;
        }

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /**
     * AES keys made by the JVM's own AES generator, of the spec's size (256 bits when the spec
     * names none), stored in the key store under the spec's alias.
     */
    static final class AesKeyGenerator extends KeyGeneratorSpi {
        private final Map<String, Key> keys;
        private KeyGenParameterSpec spec;

        AesKeyGenerator(Map<String, Key> keys) {
            this.keys = keys;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required, got " + params);
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
