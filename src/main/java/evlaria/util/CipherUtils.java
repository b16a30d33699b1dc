/*
 * Thin wrappers over the JCA for symmetric encryption with a key held in a named KeyStore.
 * getSecretKey loads the key, encrypt turns a string into ciphertext plus the IV the cipher
 * generated, and decrypt reverses it given that same IV and transformation. The caller chooses the
 * key store type, charset and transformation string, and must store the IV alongside the
 * ciphertext.
 */
package evlaria.util;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CipherUtils {

    public static SecretKey getSecretKey(String secretKeyId, String keyStoreName) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
        final KeyStore keyStore = KeyStore.getInstance(keyStoreName);
        // A KeyStore must be loaded before any lookup; null loads it without an input stream or
        // password.
        keyStore.load(null);
        // Entries are read with no password. A missing alias yields null, and an alias holding a
        // non-secret key makes the cast throw ClassCastException.
        return (SecretKey) keyStore.getKey(secretKeyId, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static byte[] decrypt(SecretKey secretKey, byte[] encryptedData, byte[] encryptionIv, String transformation)
            throws NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {

        final Cipher cipher = Cipher.getInstance(transformation);
        // The IV must be the one returned by encrypt for this ciphertext; any other IV makes
        // decryption fail or produce wrong bytes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(encryptionIv));
        return cipher.doFinal(encryptedData);
    }

    public static EncryptionResult encrypt(SecretKey secretKey, String dataToSave, String charsetName, String transformation)
            throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {

        final Cipher cipher = Cipher.getInstance(transformation);
        // No IV is passed, so the provider generates one; it is read back after doFinal and
        // returned with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] ciphertext = cipher.doFinal(dataToSave.getBytes(charsetName));
        final byte[] encryptionIv = cipher.getIV();
        return new EncryptionResult(ciphertext, encryptionIv);
    }

    /**
     * Pairs a ciphertext with the IV needed to decrypt it; the arrays are stored exactly as they
     * are passed in.
     */
    public static class EncryptionResult {
        public byte[] encryptedData;
        public byte[] encryptionIv;

        public EncryptionResult(byte[] encryptedData, byte[] encryptionIv) {
            this.encryptedData = encryptedData;
            this.encryptionIv = encryptionIv;
        }
    }
}
