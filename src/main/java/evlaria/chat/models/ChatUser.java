/*
 * Represents a chat participant with a server id, display name, optional avatar URL and the time
 * its data was last refreshed. Gson fills id, name and image_url from server JSON, while the
 * Cursor constructor and fillContentValues map the same data to database columns. lastUpdated is
 * stored as epoch milliseconds in last_update_ts. isUpToDate checks that time against a one-day
 * window to decide whether the user must be fetched again.
 */
package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChatUser {

	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long USER_DATA_REFRESH_INTERVAL = TimeUnit.DAYS.toMillis(1);

	@SerializedName("id")
	private final long id;
	@SerializedName("name")
	@NonNull
	private final String displayName;
	@SerializedName("image_url")
	@Nullable
	private String imageUrl;

	/**
	 * When null, isUpToDate returns false and fillContentValues leaves last_update_ts out of the
	 * values.
	 */
	@Nullable
	private Date lastUpdated;

	public ChatUser(long id, @NonNull String displayName, @NonNull Date lastUpdated, @Nullable String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.lastUpdated = lastUpdated;
		this.imageUrl = imageUrl;
	}

	public ChatUser(@NonNull Cursor cursor) {
		// The stored timestamp is read as epoch milliseconds and wrapped in a Date, so a user read
		// from a row always has a non-null lastUpdated.
		this(cursor.getLong(cursor.getColumnIndex("_id")),
		     cursor.getString(cursor.getColumnIndex("name")),
		     new Date(cursor.getLong(cursor.getColumnIndex("last_update_ts"))),
		     cursor.getString(cursor.getColumnIndex("image_url")));
	}

	public void setLastUpdated(@NonNull Date lastUpdated){
		this.lastUpdated = lastUpdated;
	}

	public long getId() { return id; }

	@NonNull
	public String getDisplayName() { return displayName; }

	@Nullable
	public String getImageUrl() { return imageUrl; }

	public void setImageUrl(@Nullable String imageUrl) { this.imageUrl = imageUrl; }

	@Nullable
	public Date getLastUpdated() { return lastUpdated; }

	public void fillContentValues(@NonNull ContentValues cv) {
		cv.put("_id", id);
		cv.put("name", displayName);
		if (lastUpdated != null) {
			cv.put("last_update_ts", lastUpdated.getTime());
		}
		cv.put("image_url", imageUrl);
	}

	@NonNull
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ChatUser{");
		sb.append("id=").append(id);
		sb.append(", displayName='").append(displayName).append('\'');
		sb.append(", imageUrl='").append(imageUrl).append('\'');
		sb.append(", lastUpdated=").append(lastUpdated);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }

		ChatUser chatUser = (ChatUser) o;

		if (id != chatUser.id) { return false; }
		if (!displayName.equals(chatUser.displayName)) { return false; }
		if (imageUrl != null ? !imageUrl.equals(chatUser.imageUrl) : chatUser.imageUrl != null) { return false; }
		return lastUpdated != null ? lastUpdated.equals(chatUser.lastUpdated) : chatUser.lastUpdated == null;

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves; for id 5 the high
		// half is 0, giving 5.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + displayName.hashCode();
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
		return result;
	}

	/**
	 * determines whether this user is up to date, or whether it needs to be refreshed
	 */
	public boolean isUpToDate() {
		// Stale when never set or when the elapsed time reaches the interval: updated 23 hours ago
		// is fresh, but 24 hours or more ago needs a refresh. A lastUpdated in the future gives a
		// negative difference and counts as fresh.
		return getLastUpdated() != null
		       && System.currentTimeMillis() - getLastUpdated().getTime() < USER_DATA_REFRESH_INTERVAL;
	}
}
