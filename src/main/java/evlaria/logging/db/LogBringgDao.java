package evlaria.logging.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LogBringgDao {

    /** All rows, oldest first. */
    @Query("SELECT * FROM logs ORDER BY timeCreated, id")
    List<LogBringg> getAll();

    @Insert
    void insert(LogBringg logBringg);

    @Query("DELETE FROM logs")
    void clearAll();

    /** Deletes the rows created at or before the given time (ms). */
    @Query("DELETE FROM logs WHERE timeCreated <= :timeCreated")
    void deleteByTimeCreated(long timeCreated);

    /** Deletes the older half of the rows. */
    @Query("DELETE FROM logs WHERE id IN (SELECT id FROM logs ORDER BY timeCreated, id"
            + " LIMIT (SELECT COUNT(*) / 2 FROM logs))")
    void removeOldLogs();

    @Query("SELECT COUNT(*) FROM logs")
    int getNumberOfRows();
}
