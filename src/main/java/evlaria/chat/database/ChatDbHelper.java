/*
 * Keeps chat users, conversations and messages in an SQLCipher database and answers the chat
 * storage interfaces with SQL over it. The storage methods reach the database through database(),
 * which opens it with the stored password, so the first call runs onCreate or onUpgrade. Queries
 * go through read, which maps each cursor row with a model constructor. Stores go through replace,
 * which upserts each model's filled ContentValues by primary key. Deletes of users, conversations
 * or tasks remove the matching messages before the parent rows. The message-time filters and sorts
 * all use MESSAGE_DATE.
 */
package evlaria.chat.database;

import android.content.Context;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.chat.enums.ChatMessageState;
import evlaria.chat.interfaces.ChatConversationStorage;
import evlaria.chat.interfaces.ChatDataStorage;
import evlaria.chat.interfaces.ChatMessageStorage;
import evlaria.chat.interfaces.ChatUserStorage;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.ChatUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the SQLCipher chat database and owns its schema: Users, Conversations, and Messages, whose
 * rows reference the other two tables. It is the chat's storage too, encrypted with the password it
 * is given; message dates are their server time, else their client time.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ChatDbHelper extends SQLiteOpenHelper
  implements ChatUserStorage, ChatConversationStorage, ChatMessageStorage, ChatDataStorage {

  // Raising this makes the helper call onUpgrade, which drops and recreates every table, so all
  // stored chat data is lost rather than migrated.
  private static final int DATABASE_VERSION = 1;

  // The same name is passed to Context.deleteDatabase in delete, so both refer to one file.
  private static final String DATABASE_NAME = "chat_db.db";

  // SQL expression used for every message date filter and sort. For a row with server_ts NULL and
  // client_ts 1700 it yields 1700; when both are set, the server value wins. When both are NULL
  // the result is NULL, and such rows pass no date comparison.
  private static final String MESSAGE_DATE = "COALESCE(" + Message.COL_MESSAGE_SERVER_TS + "," + Message.COL_MESSAGE_CLIENT_TS + ")";

  // The caller's array is kept as given, not copied, so later changes the caller makes to it
  // change the key used for the next open.
  private final byte[] password;

  public ChatDbHelper(@NonNull final Context context, @NonNull final byte[] password)
  {
    // A null cursor factory lets SQLCipher use its default cursors.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.password = password;
  }

  @Override public void onCreate(@NonNull final SQLiteDatabase db)
  {
    // Called only when the database file has no schema yet.
    createTables(db);
  }

  @Override
  public void onUpgrade(@NonNull final SQLiteDatabase db, final int
    oldVersion, final int newVersion)
  {
    // Messages is dropped first because its rows reference Conversations and Users.
    db.execSQL("DROP TABLE IF EXISTS " + "Messages");
    db.execSQL("DROP TABLE IF EXISTS " + "Conversations");
    db.execSQL("DROP TABLE IF EXISTS " + "Users");

    // Nothing from the old schema survives an upgrade.
    createTables(db); // recreate all tables
  }

  // The table statements use IF NOT EXISTS, but the index statements do not and would fail on
  // indexes that already exist. So this runs on a fresh schema or right after the tables are
  // dropped, which drops their indexes too.
  public final void createTables(@NonNull final SQLiteDatabase database)
  {
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS " + "Users" +
        "(" +
        User.COL_ID + " INTEGER PRIMARY KEY,"      // Integer primary key
        + User.COL_USER_DISPLAY_NAME + " TEXT NOT NULL,"
        + User.COL_USER_LAST_UPDATE_TS + " INTEGER NOT NULL,"
        + User.COL_USER_IMAGE_URL + " TEXT" +
        ")");
    // The participant ids are kept together in one text column, and only they and the type name
    // are required.
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS " + "Conversations" + "("
      + Conversation.COL_ID + " INTEGER PRIMARY KEY,"
      + Conversation.COL_CONVERSATION_TITLE + " TEXT ,"
      + Conversation.COL_CONVERSATION_IMAGE_URL + " TEXT ,"
      + Conversation.COL_CONVERSATION_USER_IDS + " TEXT NOT NULL,"
      + Conversation.COL_CONVERSATION_TYPE_NAME + " TEXT NOT NULL,"
      + Conversation.COL_CONVERSATION_LAST_MESSAGE_ID + " TEXT,"
      + Conversation.COL_CONVERSATION_UNREAD_COUNT + " INTEGER,"
      + Conversation.COL_CONVERSATION_LAST_MESSAGE_READ_TS + " INTEGER,"
      + Conversation.COL_CONVERSATION_TASK_ID + " INTEGER,"
      + Conversation.COL_CONVERSATION_CREATED_AT_TS + " INTEGER,"
      + Conversation.COL_CONVERSATION_FIRST_MESSAGE_TS + " INTEGER"
      + ")");
    // The key pairs the message id with its conversation id, so one message id may be stored under
    // several conversations. Both foreign keys cascade deletes from their parent rows.
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS "
      + "Messages" + "("
      + Message.COL_ID + " TEXT NOT NULL,"
      + Message.COL_MESSAGE_CONVERSATION_ID + " INTEGER NOT NULL,"
      + Message.COL_MESSAGE_AUTHOR_ID + " INTEGER NOT NULL,"
      + Message.COL_MESSAGE_PAYLOAD_TYPE_ID + " INTEGER NOT NULL,"
      + Message.COL_MESSAGE_PAYLOAD_TEXT + " TEXT,"
      + Message.COL_MESSAGE_PAYLOAD_IMAGE_URL + " TEXT,"
      + Message.COL_MESSAGE_PAYLOAD_THUMBNAIL_URL + " TEXT,"
      + Message.COL_MESSAGE_PAYLOAD_IMAGE_URI + " TEXT,"
      + Message.COL_MESSAGE_CLIENT_TS + " INTEGER,"
      + Message.COL_MESSAGE_SERVER_TS + " INTEGER,"
      + Message.COL_MESSAGE_STATE_ID + " INTEGER,"
      + " FOREIGN KEY (" + Message.COL_MESSAGE_AUTHOR_ID + ") REFERENCES " + "Users" + "(" + User.COL_ID + ") ON DELETE CASCADE,"      //For deleting user from user table
      + " FOREIGN KEY (" + Message.COL_MESSAGE_CONVERSATION_ID + ") REFERENCES " + "Conversations" + "(" + Conversation.COL_ID + ") ON DELETE CASCADE,"      //For deleting conversation from conversation table
      + " PRIMARY KEY (" + Message.COL_ID + "," + Message.COL_MESSAGE_CONVERSATION_ID + ")"
      + ")");

    // now setup indexes on the conversation table
    for (String index_statement : Conversation.indexStatements) {
      // These indexes serve the unread-count and task-id lookups below.
      database.execSQL(index_statement);
    }
  }

  //region storage

  @NonNull
  private SQLiteDatabase database()
  {
    // The password goes with each open. The first open of the file creates or upgrades the schema
    // through onCreate or onUpgrade.
    return getWritableDatabase(password);
  }

  // Runs a raw query and hands each row to the mapper while the cursor sits on it.
  // Try-with-resources closes the cursor even if the mapper throws. No rows give an empty list,
  // never null.
  @NonNull
  private <T> List<T> read(@NonNull final String sql, @Nullable final String[] args, @NonNull final Function<Cursor, T> row)
  {
    final List<T> result = new ArrayList<>();
    try (Cursor cursor = database().rawQuery(sql, args)) {
      while (cursor.moveToNext()) {
        result.add(row.apply(cursor));
      }
    }
    return result;
  }

  private void replace(@NonNull final String table, @NonNull final ContentValues values)
  {
    // SQLite REPLACE deletes any existing row with the same key and inserts the new one. Columns
    // missing from values therefore become NULL or their default instead of keeping their old
    // content.
    database().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  @NonNull
  @Override
  public Collection<ChatUser> getAllUsers()
  {
    return read("SELECT * FROM Users", null, ChatUser::new);
  }

  @Override
  public void storeUsers(@NonNull final Collection<ChatUser> users)
  {
    // Each user is written by its own statement, and an empty collection writes nothing.
    for (ChatUser user : users) {
      final ContentValues values = new ContentValues();
      user.fillContentValues(values);
      replace("Users", values);
    }
  }

  @Override
  public void deleteAllUsers()
  {
    // Removes the messages written by any stored user before clearing Users. Messages whose author
    // id has no Users row are left in place.
    database().delete("Messages", Message.COL_MESSAGE_AUTHOR_ID + " IN (SELECT " + User.COL_ID + " FROM Users)", null);
    database().delete("Users", null, null);
  }

  /** The newest conversations first. */
  @NonNull
  @Override
  public Collection<ChatConversation> getConversations(final int limit)
  {
    // Conversations with a NULL creation time sort after all dated ones, because SQLite orders
    // NULL lowest.
    return read("SELECT * FROM Conversations ORDER BY " + Conversation.COL_CONVERSATION_CREATED_AT_TS + " DESC LIMIT ?",
                new String[]{String.valueOf(limit)}, ChatConversation::new);
  }

  /** The messages after each conversation's last read time, of the conversations with unread ones. */
  @NonNull
  @Override
  public Map<ChatConversation, Collection<ChatMessage>> getUnreadMessages()
  {
    // A LinkedHashMap keeps the conversations in the order the query returned them.
    final Map<ChatConversation, Collection<ChatMessage>> result = new LinkedHashMap<>();
    for (ChatConversation conversation : read("SELECT * FROM Conversations WHERE " + Conversation.COL_CONVERSATION_UNREAD_COUNT + " > 0",
                                              null, ChatConversation::new)) {
      final Date read = conversation.getLastMessageRead();
      // Every argument is bound as text, and the CAST makes the comparison with the untyped
      // COALESCE result numeric. A conversation never read uses 0, so all its dated messages
      // count. With a read time of 5000, messages at 4000, 6000 and 9000 give 6000 and 9000,
      // oldest first.
      result.put(conversation, read("SELECT * FROM Messages WHERE " + Message.COL_MESSAGE_CONVERSATION_ID + " = ? AND " + MESSAGE_DATE
                                    + " > CAST(? AS INTEGER) ORDER BY " + MESSAGE_DATE,
                                    new String[]{String.valueOf(conversation.getId()), String.valueOf(read == null ? 0 : read.getTime())},
                                    ChatMessage::new));
    }
    return result;
  }

  @Nullable
  @Override
  public ChatConversation getTaskConversation(final long taskId)
  {
    // Several conversations may share a task id; only the first row returned is kept, and no match
    // gives null.
    return first(read("SELECT * FROM Conversations WHERE " + Conversation.COL_CONVERSATION_TASK_ID + " = ?",
                      new String[]{String.valueOf(taskId)}, ChatConversation::new));
  }

  @Nullable
  @Override
  public ChatConversation getConversation(final long id)
  {
    return first(read("SELECT * FROM Conversations WHERE " + Conversation.COL_ID + " = ?", new String[]{String.valueOf(id)},
                      ChatConversation::new));
  }

  @Nullable
  private static <T> T first(@NonNull final List<T> list)
  {
    // Turns an empty list into null for the single-row lookups.
    return list.isEmpty() ? null : list.get(0);
  }

  @Override
  public void storeConversations(@NonNull final Collection<ChatConversation> conversations)
  {
    for (ChatConversation conversation : conversations) {
      final ContentValues values = new ContentValues();
      conversation.fillContentValues(values);
      replace("Conversations", values);
    }
  }

  @Override
  public void deleteAllConversations()
  {
    // The subquery matches every stored conversation, so messages whose conversation id has no row
    // here stay.
    database().delete("Messages", Message.COL_MESSAGE_CONVERSATION_ID + " IN (SELECT " + Conversation.COL_ID + " FROM Conversations)", null);
    database().delete("Conversations", null, null);
  }

  @Override
  public boolean deleteConversation(final long conversationId)
  {
    // Messages go first, even if no conversation with this id exists.
    database().delete("Messages", Message.COL_MESSAGE_CONVERSATION_ID + " = ?", new String[]{String.valueOf(conversationId)});
    // True only when a Conversations row was actually removed.
    return database().delete("Conversations", Conversation.COL_ID + " = ?", new String[]{String.valueOf(conversationId)}) > 0;
  }

  @Override
  public void deleteTaskConversation(final long taskId)
  {
    // This must run before the conversations are deleted, because afterwards the subquery would
    // find no ids for the task.
    database().delete("Messages", Message.COL_MESSAGE_CONVERSATION_ID + " IN (SELECT " + Conversation.COL_ID + " FROM Conversations WHERE "
                      + Conversation.COL_CONVERSATION_TASK_ID + " = ?)", new String[]{String.valueOf(taskId)});
    database().delete("Conversations", Conversation.COL_CONVERSATION_TASK_ID + " = ?", new String[]{String.valueOf(taskId)});
  }

  /** The conversation is read up to readTime: its unread count is that of the stored messages after it. */
  @Nullable
  @Override
  public ChatConversation updateLastMessageRead(final long conversationId, @NonNull final Date readTime)
  {
    // An unknown id returns null and writes nothing.
    final ChatConversation conversation = getConversation(conversationId);
    if (conversation == null) {
      return null;
    }
    conversation.setLastMessageRead(readTime);
    // Counts the messages after readTime by loading them. With readTime 5000 and stored messages
    // at 4000, 6000 and 7000, the unread count becomes 2. Messages with no timestamp are not
    // counted.
    conversation.setUnreadCount(read("SELECT * FROM Messages WHERE " + Message.COL_MESSAGE_CONVERSATION_ID + " = ? AND " + MESSAGE_DATE + " > CAST(? AS INTEGER)",
                                     new String[]{String.valueOf(conversationId), String.valueOf(readTime.getTime())},
                                     ChatMessage::new).size());
    final ContentValues values = new ContentValues();
    values.put(Conversation.COL_CONVERSATION_LAST_MESSAGE_READ_TS, readTime.getTime());
    values.put(Conversation.COL_CONVERSATION_UNREAD_COUNT, conversation.getUnreadCount());
    // An update, unlike replace, touches only these two columns, so the other conversation fields
    // keep their stored values.
    database().update("Conversations", values, Conversation.COL_ID + " = ?", new String[]{String.valueOf(conversationId)});
    // The returned object carries the new read time and count.
    return conversation;
  }

  @Override
  public void delete(@NonNull final Context context)
  {
    // Closes the open connection before the file is removed.
    close();
    context.deleteDatabase(DATABASE_NAME);
  }

  /** Oldest first. */
  @NonNull
  @Override
  public Collection<ChatMessage> getMessagesBefore(final long conversationId, @NonNull final Date date)
  {
    // Strictly before: a message whose date equals the given time is left out.
    return read("SELECT * FROM Messages WHERE " + Message.COL_MESSAGE_CONVERSATION_ID + " = ? AND " + MESSAGE_DATE + " < CAST(? AS INTEGER) ORDER BY "
                + MESSAGE_DATE, new String[]{String.valueOf(conversationId), String.valueOf(date.getTime())}, ChatMessage::new);
  }

  /** The messages not synced to the server yet. */
  @NonNull
  @Override
  public Collection<ChatMessage> getUnSentMessages()
  {
    // Rows with a NULL state are not returned, since comparing NULL with != is never true.
    return read("SELECT * FROM Messages WHERE " + Message.COL_MESSAGE_STATE_ID + " != ?",
                new String[]{String.valueOf(ChatMessageState.SYNCED_TO_SERVER.getId())}, ChatMessage::new);
  }

  @Nullable
  @Override
  public ChatMessage getMessage(@NonNull final String messageId)
  {
    // Looks up by message id alone; if the id exists in several conversations, only the first row
    // returned is kept.
    return first(read("SELECT * FROM Messages WHERE " + Message.COL_ID + " = ?", new String[]{messageId}, ChatMessage::new));
  }

  @Override
  public void storeMessages(@NonNull final Collection<ChatMessage> messages)
  {
    for (ChatMessage message : messages) {
      final ContentValues values = new ContentValues();
      message.fillContentValues(values);
      replace("Messages", values);
    }
  }

  @Override
  public void deleteMessage(@NonNull final String messageId)
  {
    // Deletes the id in every conversation that holds it.
    database().delete("Messages", Message.COL_ID + " = ?", new String[]{messageId});
  }

  @Override
  public void deleteAllMessages()
  {
    database().delete("Messages", null, null);
  }

  @Override
  public void clearAllData()
  {
    // Messages are removed first, so the message deletes inside the next two calls find nothing
    // left.
    deleteAllMessages();
    deleteAllConversations();
    deleteAllUsers();
  }

  //endregion

  // Columns of the Messages table
  public static class Message {
    public static final String COL_ID = "_id";

    public static final String COL_MESSAGE_CONVERSATION_ID = "conversation_id";

    public static final String COL_MESSAGE_AUTHOR_ID = "author_id";

    public static final String COL_MESSAGE_PAYLOAD_TYPE_ID = "payload_type";

    public static final String COL_MESSAGE_PAYLOAD_TEXT = "payload_text";

    public static final String COL_MESSAGE_PAYLOAD_IMAGE_URL = "payload_image_url";

    public static final String COL_MESSAGE_PAYLOAD_THUMBNAIL_URL = "payload_thumbnail_url";

    public static final String COL_MESSAGE_PAYLOAD_IMAGE_URI = "payload_image_uri";

    public static final String COL_MESSAGE_CLIENT_TS = "client_ts";

    public static final String COL_MESSAGE_SERVER_TS = "server_ts";

    public static final String COL_MESSAGE_STATE_ID = "state_id";

    public static class Projections {
      public static final String[] columns = {
        COL_ID,
        COL_MESSAGE_CONVERSATION_ID,
        COL_MESSAGE_AUTHOR_ID,
        COL_MESSAGE_PAYLOAD_TYPE_ID,
        COL_MESSAGE_PAYLOAD_TEXT,
        COL_MESSAGE_PAYLOAD_IMAGE_URL,
        COL_MESSAGE_PAYLOAD_THUMBNAIL_URL,
        COL_MESSAGE_PAYLOAD_IMAGE_URI,
        COL_MESSAGE_CLIENT_TS,
        COL_MESSAGE_SERVER_TS,
        COL_MESSAGE_STATE_ID,
      };
    }

    public static class Selection {
    }
  }

  // Columns of the Users table
  public static class User {

    public static final String COL_ID = "_id";

    public static final String COL_USER_DISPLAY_NAME = "name";

    public static final String COL_USER_LAST_UPDATE_TS = "last_update_ts";

    public static final String COL_USER_IMAGE_URL = "image_url";

    public static class Projections {
      public static final String[] columns = {
        COL_ID,
        COL_USER_DISPLAY_NAME,
        COL_USER_LAST_UPDATE_TS,
        COL_USER_IMAGE_URL,
      };
    }

    public static class Selection {
    }
  }

  // Columns and indexes of the Conversations table
  public static class Conversation {

    public static final String COL_ID = "_id";

    public static final String COL_CONVERSATION_TITLE = "title";

    public static final String COL_CONVERSATION_IMAGE_URL = "image_url";

    public static final String COL_CONVERSATION_USER_IDS = "user_ids";

    public static final String COL_CONVERSATION_TYPE_NAME = "type_name";

    public static final String COL_CONVERSATION_LAST_MESSAGE_ID = "last_message_id";

    public static final String COL_CONVERSATION_UNREAD_COUNT = "unread_count";

    public static final String COL_CONVERSATION_LAST_MESSAGE_READ_TS = "last_message_read_ts";

    public static final String COL_CONVERSATION_TASK_ID = "task_id";

    public static final String COL_CONVERSATION_CREATED_AT_TS = "created_at_ts";

    public static final String COL_CONVERSATION_FIRST_MESSAGE_TS = "first_message_ts";

    public static class Projections {
      public static final String[] columns = {
        COL_ID,
        COL_CONVERSATION_TITLE,
        COL_CONVERSATION_IMAGE_URL,
        COL_CONVERSATION_USER_IDS,
        COL_CONVERSATION_TYPE_NAME,
        COL_CONVERSATION_TASK_ID,
        COL_CONVERSATION_UNREAD_COUNT,
        COL_CONVERSATION_LAST_MESSAGE_ID,
        COL_CONVERSATION_CREATED_AT_TS,
        COL_CONVERSATION_FIRST_MESSAGE_TS,
        COL_CONVERSATION_LAST_MESSAGE_READ_TS
      };
    }

    public static class Selection {
    }

    //FOR ALL INDEX CREATION STATEMENTS
    public static final String[] indexStatements = {

      //Index on UnReadCount Column
      "CREATE INDEX index_unread_count ON " + "Conversations" + "(" + COL_CONVERSATION_UNREAD_COUNT + ")",

      //Index on last message id column
      "CREATE INDEX index_last_message_id ON " + "Conversations" + "(" + COL_CONVERSATION_LAST_MESSAGE_ID + ")",

      //Index on task_id, So fast searching of Conversations can be done using task ID
      "CREATE INDEX index_task_id ON " + "Conversations" + "(" + COL_CONVERSATION_TASK_ID + ")",
    };
  }

}
