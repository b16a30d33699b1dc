// Test-time stand-in for SQLCipher: its native library does not load on the JVM, so under
// Robolectric this class takes the place of the real one and hands on to Android's own SQLite.
package net.sqlcipher.database;

import android.content.Context;

/**
 * Keeps an Android framework open helper whose create and upgrade calls reach this helper's
 * callbacks with the database wrapped.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper frameworkHelper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        frameworkHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    /** The password is not used: Android's SQLite does not encrypt. */
    public synchronized SQLiteDatabase getWritableDatabase(byte[] password) {
        return new SQLiteDatabase(frameworkHelper.getWritableDatabase());
    }

    public synchronized void close() {
        frameworkHelper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
