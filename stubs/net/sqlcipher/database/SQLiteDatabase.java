// Test-time stand-in for SQLCipher: its native library does not load on the JVM, so under
// Robolectric this class takes the place of the real one and hands on to Android's own SQLite.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

/** Wraps an Android framework database, with only the members the SDK calls. */
public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new FrameworkCursor(database.rawQuery(sql, selectionArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
                                     int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        return new FrameworkCursor(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    /** Constructor parameter type of SQLiteOpenHelper; the stand-in never uses one. */
    public interface CursorFactory {
    }

    private static final class FrameworkCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        FrameworkCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
