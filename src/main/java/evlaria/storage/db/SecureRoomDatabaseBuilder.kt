package evlaria.storage.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SupportFactory

/**
 * Builds Room databases whose files are encrypted by SQLCipher with [password].
 */
class SecureRoomDatabaseBuilder(private val context: Context, private val password: ByteArray) {

    fun <T : RoomDatabase> build(klass: Class<T>, name: String): T =
        Room.databaseBuilder(context, klass, name)
            .openHelperFactory(SupportFactory(password, null, false))
            .build()
}
