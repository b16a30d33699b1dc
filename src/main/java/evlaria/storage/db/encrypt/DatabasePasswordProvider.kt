/*
 * Gets the database password by wrapping a new KeyStoreCipher in a new DBPasswordProvider on each
 * call, which reads or creates the password in the key-value storage.
 */
package evlaria.storage.db.encrypt

import android.content.Context

import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.annotations.Mockable

@Mockable
internal open class DatabasePasswordProvider(
    private val context: Context,
    private val keyValueStorage: KeyValueStorage
) {
    @Throws(KeyStoreCipher.KeyStoreEncryptDecryptException::class)
    fun getPassword(userId: Long): String {
        return DBPasswordProvider(
            KeyStoreCipher(context)
        ).getDbPassword(keyValueStorage)
    }

    /**
     * A keystore encryption or decryption failure is thrown to the caller as
     * KeyStoreEncryptDecryptException.
     */
    @Throws(KeyStoreCipher.KeyStoreEncryptDecryptException::class)
    fun createPassword(userId: Long): String =
        DBPasswordProvider(
            KeyStoreCipher(context)
        ).createDbPassword(keyValueStorage, userId)
}
