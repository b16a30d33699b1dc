package evlaria.logging.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The log database that LogRoomDB opens.
 */
@Database(entities = {LogBringg.class}, version = 1, exportSchema = false)
public abstract class LogDataBase extends RoomDatabase {
    public abstract LogBringgDao requestDao();
}
