package evlaria.account

import android.util.Base64
import evlaria.storage.db.encrypt.KeyStoreCipher
import evlaria.storage.kvs.KeyValueStorage
import org.json.JSONObject

/**
 * The session credentials of the signed-in driver, as [evlaria.connection.CredentialChangeListener]
 * receives them. They are stored in the key-value storage only encrypted by the Android key store
 * ([KeyStoreCipher]), together with the IV that reads them back.
 */
data class UserCredentials(val token: String, val tokenType: String?, val refreshToken: String?) {

    /** Stores these credentials encrypted, replacing any stored before. */
    @Throws(KeyStoreCipher.KeyStoreEncryptDecryptException::class)
    internal fun save(storage: KeyValueStorage, cipher: KeyStoreCipher) {
        val json = JSONObject().put(TOKEN, token).putOpt(TOKEN_TYPE, tokenType).putOpt(REFRESH_TOKEN, refreshToken)
        val result = cipher.encrypt(json.toString())
        storage.saveMap(mapOf(
            KEY_DATA to Base64.encodeToString(result.encryptedData, Base64.NO_WRAP),
            KEY_IV to Base64.encodeToString(result.encryptionIv, Base64.NO_WRAP)
        ))
    }

    internal companion object {
        private const val KEY_DATA = "user_credentials_encrypted"
        private const val KEY_IV = "user_credentials_iv"
        private const val TOKEN = "token"
        private const val TOKEN_TYPE = "token_type"
        private const val REFRESH_TOKEN = "refresh_token"

        /** The stored credentials, or null when none are stored. */
        @Throws(DataNotEncryptedException::class, KeyStoreCipher.KeyStoreEncryptDecryptException::class)
        fun load(storage: KeyValueStorage, cipher: KeyStoreCipher): UserCredentials? {
            val data = storage.getString(KEY_DATA)
            if (data.isEmpty()) return null
            val iv = storage.getString(KEY_IV)
            if (iv.isEmpty()) throw DataNotEncryptedException("stored credentials have no encryption IV")
            val json = JSONObject(cipher.decrypt(Base64.decode(data, Base64.NO_WRAP), Base64.decode(iv, Base64.NO_WRAP)))
            return UserCredentials(json.getString(TOKEN), json.optString(TOKEN_TYPE).ifEmpty { null },
                json.optString(REFRESH_TOKEN).ifEmpty { null })
        }

        fun clear(storage: KeyValueStorage) {
            storage.remove(KEY_DATA)
            storage.remove(KEY_IV)
        }
    }
}
