package evlaria.logging.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One persisted log line: when it was written, its android.util.Log level, tag and message.
 */
@Entity(tableName = "logs")
public class LogBringg {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public long timeCreated;

    public int level;

    @NonNull
    public String tag;

    @NonNull
    public String message;

    public LogBringg(long timeCreated, int level, @NonNull String tag, @NonNull String message) {
        this.timeCreated = timeCreated;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }
}
