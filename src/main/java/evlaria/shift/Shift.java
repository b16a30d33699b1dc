/*
 * Models one driver shift: an id, start and end times on the System.currentTimeMillis scale, and a
 * count of completed tasks, where a time of 0 means unset. A Shift can be built empty, from a
 * server JSON object, from an id with the start set to now, or from explicit values. isOn and the
 * duration methods derive state from which times are set. toString, serializeToDB, equals and
 * hashCode all render or compare the same four fields.
 */
package evlaria.shift;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import evlaria.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Shift {
    public long startTime = 0;
    public long endTime = 0;
    public int tasksCompleted = 0;
    public long id;
    public boolean differentDeviceId;

    public Shift() {
        // empty constructor
    }

    public Shift(@NonNull JSONObject shiftResult) {
        id = shiftResult.optLong("id");
        String startShiftString = shiftResult.optString("start_shift");
        // An absent value and the literal text null both leave the time at 0.
        boolean hasStartShift = !startShiftString.isEmpty() && !startShiftString.equals(JSONObject.NULL.toString());
        startTime = hasStartShift ? TimeUtil.getTimeFromServerDateString(startShiftString) : 0;
        String endShiftString = shiftResult.optString("end_shift");
        boolean hasEndShift = !endShiftString.isEmpty() && !endShiftString.equals(JSONObject.NULL.toString());
        endTime = hasEndShift ? TimeUtil.getTimeFromServerDateString(shiftResult.optString("end_shift")) : 0;
        // Only the length of the array is kept; the task contents are ignored.
        JSONArray finishedTasks = shiftResult.optJSONArray("tasks");
        if (finishedTasks != null) {
            tasksCompleted = finishedTasks.length();
        }
        // Only this constructor reads it; the other constructors leave it false. equals, hashCode,
        // toString and serializeToDB leave it out.
        differentDeviceId = shiftResult.optBoolean("different_device_id", false);
    }

    public Shift(long id) {
        this.id = id;
        startTime = System.currentTimeMillis();
        endTime = 0;
        tasksCompleted = 0;
    }
    
    public Shift(long id, long start, long end, int tasksCompleted) {
        this.id = id;
        startTime = start;
        endTime = end;
        this.tasksCompleted = tasksCompleted;
    }

    public long getId() {
        return id;
    }

    public long getStart() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }
    public int getTasksCompleted() {
        return tasksCompleted;
    }
    
    public boolean isOn() {
        // Example: start 1000 with end 0 is on. Start 1000 with end 5000 is off, and so is start 0
        // whatever end holds.
        return startTime > 0 && endTime == 0;
    }
    
    public boolean isOff() {
        return !isOn();
    }
    
    public void start() {
        // An existing start time is kept, so repeated calls do not move it. end, by contrast,
        // overwrites its value on every call.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }
    
    public long getTimeFromStart() {
        // While on, the time runs up to now. Once off, it is end minus start, or 0 when end is not
        // after start. For example, start 1000 and end 4000 give 3000, and an empty shift gives 0.
        return isOn() ? (System.currentTimeMillis() - startTime) : (endTime > startTime ? endTime - startTime : 0);
    }

    public long getDuration() {
        // With no end time it measures up to now; for example, start 1000, end 0 and now 9000 give
        // 8000.
        return endTime > 0 ? (endTime - startTime) : System.currentTimeMillis() - startTime;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{id: ")
               .append(id)
               .append(",start_shift: ")
               .append(startTime > 0 ? "\"" + TimeUtil.getDateAsServerFormat(startTime) + "\"" : 0)
               .append(",end_shift: ")
               .append(endTime > 0 ? "\"" + TimeUtil.getDateAsServerFormat(endTime) + "\"" : 0)
               .append(",tasks: ");
        // Rebuilds the task list as tasksCompleted placeholder entries so its length matches what
        // the JSON constructor counts. For example, 3 gives [1,1,1].
        JSONArray tasks = new JSONArray();
        for (int i = 0; i < tasksCompleted; i++) {
            tasks.put(1);
        }
        builder.append(tasks)
               .append("}");
        return builder.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        Shift shift = (Shift) object;

        if (id != shift.id) return false;
        if (startTime != shift.startTime) return false;
        if (tasksCompleted != shift.tasksCompleted) return false;
        if (endTime != shift.endTime) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + tasksCompleted;
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }

    public ContentValues serializeToDB() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        // Unset times are left out rather than stored as 0, while id and total_tasks are always
        // written.
        if (startTime != 0) {
            contentValues.put("start_time", startTime);
        }
        if (endTime != 0) {
            contentValues.put("ended_at", endTime);
        }
        contentValues.put("total_tasks", tasksCompleted);
        return contentValues;
    }
}
