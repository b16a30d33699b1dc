/*
 * Models a delivery time block read from a server JSON object. It keeps the raw start and end
 * strings alongside millisecond values parsed once at construction. The registration, lock and
 * remaining-capacity flags feed getState, which reduces them to one of four display states. The
 * formatting getters render the parsed times with any SimpleDateFormat pattern.
 */
package evlaria.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import evlaria.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DeliveryBlock {
    private long id;
    private String name;
    private String description;
    private String startsAt;
    private String endsAt;
    private boolean isLocked;
    private int remainingCapacity;
    private boolean isRegistered;
    /**
     * Epoch milliseconds parsed from startsAt and endsAt; each stays 0 when its matching string is
     * empty.
     */
    private long startMs;
    private long endMs;

    public final static String ID = "id";
    public final static String KEY_NAME = "name";
    public final static String KEY_DESCRIPTION = "description";
    public final static String KEY_START_TIME = "start_time";
    public final static String KEY_IS_REGISTERED = "is_registered";
    public final static String KEY_IS_LOCKED = "is_locked";
    public final static String KEY_END_TIME = "end_time";
    public final static String KEY_REMAINING_CAPACITY = "remaining_capacity";
    public final static int DEFAULT_REMAINING_CAPACITY = -1;

    public DeliveryBlock(@NonNull JSONObject jsonObject) {
        this.id = jsonObject.optLong(ID);
        this.name = jsonObject.optString(KEY_NAME);
        this.description = jsonObject.optString(KEY_DESCRIPTION);
        this.startsAt = jsonObject.optString(KEY_START_TIME);
        this.endsAt = jsonObject.optString(KEY_END_TIME);
        this.isRegistered = jsonObject.optBoolean(KEY_IS_REGISTERED);
        this.isLocked = jsonObject.optBoolean(KEY_IS_LOCKED);
        // -1 marks a capacity absent from the JSON, which keeps both isFull and
        // needToDisplayRemainingCapacity false.
        this.remainingCapacity = jsonObject.optInt(KEY_REMAINING_CAPACITY, DEFAULT_REMAINING_CAPACITY);

        if (!TextUtils.isEmpty(startsAt)) {
            startMs = TimeUtil.getTimeFromServerDateString(startsAt);
        }

        if (!TextUtils.isEmpty(endsAt)) {
            endMs = TimeUtil.getTimeFromServerDateString(endsAt);
        }
    }

    /**
     * Overwrites every field, including the already parsed millisecond values, so no date parsing
     * happens; other must not be null.
     */
    public void copy(DeliveryBlock other) {
        this.id = other.id;
        this.name = other.name;
        this.description = other.description;
        this.startsAt = other.startsAt;
        this.endsAt = other.endsAt;
        this.isRegistered = other.isRegistered;
        this.isLocked = other.isLocked;
        this.remainingCapacity = other.remainingCapacity;
        this.startMs = other.startMs;
        this.endMs = other.endMs;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() { return endMs; }

    /**
     * Builds a new formatter on each call with the default locale and time zone; when startMs is 0
     * the result is the epoch instant in that zone.
     */
    public String getStartFromFormat(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(startMs));
    }

    public String getEndFromFormat(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(endMs));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(String startsAt) {
        this.startsAt = startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(String endsAt) {
        this.endsAt = endsAt;
    }

    public void setIsRegistered(Boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isFull() { return remainingCapacity == 0; }

    /**
     * True only for a positive count on a block the user is not registered for. For example,
     * capacity 3 on a registered block returns false, and the -1 default returns false.
     */
    public boolean needToDisplayRemainingCapacity() {
        return remainingCapacity > 0 && !isRegistered();
    }

    public int getRemainingCapacity() {
        return remainingCapacity;
    }

    /**
     * Registration wins over capacity: a registered block is ACCEPTED when locked and ASSIGN
     * otherwise, even at capacity 0. An unregistered block is FULL only at exactly 0; any other
     * count, including -1, gives UNASSIGN.
     */
    public State getState() {
        if (isRegistered()) {
            if (isLocked()) {
                return State.ACCEPTED;
            } else {
                return State.ASSIGN;
            }
        }

        if (isFull()) {
            return State.FULL;
        }

        return State.UNASSIGN;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public enum State {
        ACCEPTED,
        ASSIGN,
        UNASSIGN,
        FULL;
    }
}
