package evlaria.storage.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import evlaria.content.announcements.AdminMessage
import evlaria.util.annotations.Mockable
import net.sqlcipher.database.SupportFactory

/**
 * Admin messages in an SQLCipher-encrypted database, one row per message id. Every member reads
 * or writes the database, so call them off the main thread. A read message comes back marked read,
 * with the time it was loaded as its read time.
 */
@Mockable
open class MessageStorage(context: Context, password: ByteArray) {

    private val helper: SupportSQLiteOpenHelper = SupportFactory(password).create(
        SupportSQLiteOpenHelper.Configuration.builder(context)
            .name(DATABASE_NAME)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS $TABLE (id INTEGER PRIMARY KEY, message TEXT NOT NULL, " +
                            "time TEXT NOT NULL, author TEXT NOT NULL, read_at INTEGER NOT NULL)"
                    )
                }

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    db.execSQL("DROP TABLE IF EXISTS $TABLE")
                    onCreate(db)
                }
            })
            .build()
    )

    /** All stored messages, by id. */
    val messages: List<AdminMessage>
        get() = helper.readableDatabase
            .query("SELECT id, message, time, author, read_at FROM $TABLE ORDER BY id").use { cursor ->
                val result = ArrayList<AdminMessage>(cursor.count)
                while (cursor.moveToNext()) {
                    val message = AdminMessage(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3))
                    if (cursor.getLong(4) > 0) {
                        message.markRead()
                    }
                    result.add(message)
                }
                result
            }

    /** Inserts the message, or replaces the stored one with the same id. */
    fun addMessage(message: AdminMessage) {
        val values = ContentValues().apply {
            put("id", message.getId())
            put("message", message.getMessage())
            put("time", message.getTime())
            put("author", message.getAuthor())
            put("read_at", message.getReadAtTimestamp())
        }
        helper.writableDatabase.insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values)
    }

    fun removeMessageById(messageId: Long) {
        helper.writableDatabase.delete(TABLE, "id = ?", arrayOf(messageId))
    }

    private companion object {
        const val DATABASE_NAME = "admin_messages.db"
        const val TABLE = "admin_messages"
    }
}
