package evlaria.storage.db.encrypt

import android.util.Base64
import evlaria.storage.kvs.KeyValueStorage
import java.security.SecureRandom

/**
 * Keeps the database password in the key-value storage, encrypted by [keyStoreCipher], together
 * with the IV needed to decrypt it.
 */
internal class DBPasswordProvider(private val keyStoreCipher: KeyStoreCipher) {

    /** The stored password, or an empty string when none was created yet. */
    @Throws(KeyStoreCipher.KeyStoreEncryptDecryptException::class)
    fun getDbPassword(keyValueStorage: KeyValueStorage): String {
        val encrypted = keyValueStorage.getString(KEY_ENCRYPTED_PASSWORD)
        val iv = keyValueStorage.getString(KEY_PASSWORD_IV)
        if (encrypted.isEmpty() || iv.isEmpty()) {
            return ""
        }
        return keyStoreCipher.decrypt(Base64.decode(encrypted, Base64.NO_WRAP), Base64.decode(iv, Base64.NO_WRAP))
    }

    /** Generates a new random password for [userId], stores it encrypted and returns it. */
    @Throws(KeyStoreCipher.KeyStoreEncryptDecryptException::class)
    fun createDbPassword(keyValueStorage: KeyValueStorage, userId: Long): String {
        val randomBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val password = userId.toString() + ":" + Base64.encodeToString(randomBytes, Base64.NO_WRAP)
        val result = keyStoreCipher.encrypt(password)
        keyValueStorage.saveMap(
            mapOf(
                KEY_ENCRYPTED_PASSWORD to Base64.encodeToString(result.encryptedData, Base64.NO_WRAP),
                KEY_PASSWORD_IV to Base64.encodeToString(result.encryptionIv, Base64.NO_WRAP)
            )
        )
        return password
    }

    private companion object {
        const val KEY_ENCRYPTED_PASSWORD = "db_password_encrypted"
        const val KEY_PASSWORD_IV = "db_password_iv"
    }
}
