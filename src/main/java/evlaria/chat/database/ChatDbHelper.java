package evlaria.chat.database;

import android.content.Context;

import androidx.annotation.NonNull;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the SQLCipher chat database and owns its schema: Users, Conversations, and Messages, whose
 * rows reference the other two tables.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ChatDbHelper extends SQLiteOpenHelper {

  // Raising this runs onUpgrade on existing installs, which drops every table, so all stored chat
  // data is lost.
  private static final int DATABASE_VERSION = 1;

  // Renaming the file makes the helper open a new empty database; the old file stays on disk.
  private static final String DATABASE_NAME = "chat_db.db";

  public ChatDbHelper(@NonNull final Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override public void onCreate(@NonNull final SQLiteDatabase db)
  {
    createTables(db);
  }

  @Override
  public void onUpgrade(@NonNull final SQLiteDatabase db, final int
    oldVersion, final int newVersion)
  {
    // Every upgrade is destructive whatever oldVersion and newVersion are. Messages is dropped
    // first because it holds foreign keys into the other two tables.
    db.execSQL("DROP TABLE IF EXISTS " + "Messages");
    db.execSQL("DROP TABLE IF EXISTS " + "Conversations");
    db.execSQL("DROP TABLE IF EXISTS " + "Users");

    createTables(db); // recreate all tables
  }

  // The tables use IF NOT EXISTS, but the index statements do not, so a second call on a database
  // that already has the indexes throws.
  public final void createTables(@NonNull final SQLiteDatabase database)
  {
    // INTEGER PRIMARY KEY makes _id the SQLite rowid alias, so ids are 64-bit and an insert
    // without one gets the next rowid.
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS " + "Users" +
        "(" +
        User.COL_ID + " INTEGER PRIMARY KEY,"      // Integer primary key
        + User.COL_USER_DISPLAY_NAME + " TEXT NOT NULL,"
        + User.COL_USER_LAST_UPDATE_TS + " INTEGER NOT NULL,"
        + User.COL_USER_IMAGE_URL + " TEXT" +
        ")");
    // user_ids is a single TEXT value, not a join table. last_message_id is TEXT to match the TEXT
    // _id of Messages.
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
    // The primary key is (_id, conversation_id), so the same message id may appear once per
    // conversation. SQLite applies the cascades only while foreign-key enforcement is on for the
    // connection.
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
      database.execSQL(index_statement);
    }
  }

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
      /**
       * This order differs from the CREATE TABLE column order, so cursor readers must use this
       * array's positions or look columns up by name.
       */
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
