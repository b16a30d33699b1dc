// Test-time stand-in for SQLCipher: its native library does not load on the JVM, so under
// Robolectric this class takes the place of the real one and hands on to Android's own SQLite.
package net.sqlcipher;

/** SQLCipher's cursor type; the stand-in adds nothing to Android's cursor. */
public interface Cursor extends android.database.Cursor {
}
