package evlaria.storage.db.encrypt

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import evlaria.util.CipherUtils
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Encrypts and decrypts short strings with an AES key that stays in the Android key store. The key
 * is created on first use under an alias made from the app's package name.
 */
internal class KeyStoreCipher(context: Context) {

    private val keyAlias = context.packageName + ".db_password_key"

    @Throws(KeyStoreEncryptDecryptException::class)
    fun encrypt(data: String): CipherUtils.EncryptionResult = try {
        CipherUtils.encrypt(CipherUtils.getSecretKey(keyAlias, ANDROID_KEY_STORE) ?: generateKey(),
            data, CHARSET, TRANSFORMATION)
    } catch (e: Exception) {
        throw KeyStoreEncryptDecryptException("encrypt failed", e)
    }

    /** [encryptionIv] must be the one that [encrypt] returned with [encryptedData]. */
    @Throws(KeyStoreEncryptDecryptException::class)
    fun decrypt(encryptedData: ByteArray, encryptionIv: ByteArray): String = try {
        val key = CipherUtils.getSecretKey(keyAlias, ANDROID_KEY_STORE)
            ?: throw IllegalStateException("no key stored under $keyAlias")
        String(CipherUtils.decrypt(key, encryptedData, encryptionIv, TRANSFORMATION), charset(CHARSET))
    } catch (e: Exception) {
        throw KeyStoreEncryptDecryptException("decrypt failed", e)
    }

    private fun generateKey(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
        )
        return generator.generateKey()
    }

    /** Any key store or cipher failure, with the original error as its cause. */
    class KeyStoreEncryptDecryptException(message: String, cause: Throwable) : Exception(message, cause)

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/CBC/PKCS7Padding"
        const val CHARSET = "UTF-8"
    }
}
