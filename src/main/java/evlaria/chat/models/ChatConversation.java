/*
 * Holds one chat conversation as the server sends it and as the local database keeps it. Gson
 * fills the fields from JSON, the cursor constructor reads a table row, and fillContentValues
 * writes the same columns back, so a row round-trips through the two. The type stays a lowercase
 * string and becomes a ConversationType only in getType, where a null type gives UNKNOWN. Only the
 * unread count and the last read time can be reassigned after construction, and equality and the
 * hash use the id alone.
 */
package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import evlaria.chat.enums.ConversationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One chat conversation, Gson-mapped from the server's conversation JSON. Equality is by id, so a
 * conversation stays the same map key while its unread count or read time change.
 */
public class ChatConversation {

	@SerializedName("id")
	private final long id;
	/** The server's lowercase type name, e.g. "task". */
	@SerializedName("type")
	@Nullable
	private final String type;
	@SerializedName("title")
	@Nullable
	private final String title;
	@SerializedName("image_url")
	@Nullable
	private final String imageUrl;
	@SerializedName("user_ids")
	@Nullable
	private final List<Long> userIds;
	/** 0 when the conversation is not about a task. */
	@SerializedName("task_id")
	private final long taskId;
	@SerializedName("unread_count")
	private int unreadCount;
	@SerializedName("last_read_timestamp")
	@Nullable
	private Date lastMessageRead;
	@SerializedName("first_message_timestamp")
	@Nullable
	private final Date firstMessageDate;
	@SerializedName("created_at")
	@Nullable
	private final Date createdAt;

	public ChatConversation(long id, @NonNull ConversationType type, @Nullable String title, @Nullable String imageUrl,
	                        @NonNull List<Long> userIds, long taskId, int unreadCount, @Nullable Date lastMessageRead,
	                        @Nullable Date firstMessageDate, @Nullable Date createdAt) {
		this.id = id;
		// Lowercased so that the constructor, the server JSON and the type_name column all hold
		// the type in one form.
		this.type = type.name().toLowerCase(Locale.US);
		this.title = title;
		this.imageUrl = imageUrl;
		this.userIds = userIds;
		this.taskId = taskId;
		this.unreadCount = unreadCount;
		this.lastMessageRead = lastMessageRead;
		this.firstMessageDate = firstMessageDate;
		this.createdAt = createdAt;
	}

	/**
	 * Reads the current row of a cursor over the Conversations table (ChatDbHelper); user_ids is
	 * stored comma separated, times as epoch milliseconds.
	 */
	public ChatConversation(@NonNull Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		this.type = cursor.getString(cursor.getColumnIndexOrThrow("type_name"));
		this.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		this.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
		this.userIds = new ArrayList<>();
		// An empty user_ids column gives an empty list, because TextUtils.split on an empty string
		// returns no parts; "12,34" gives [12, 34]. A part that is not a number throws
		// NumberFormatException.
		for (String userId : TextUtils.split(cursor.getString(cursor.getColumnIndexOrThrow("user_ids")), ",")) {
			userIds.add(Long.parseLong(userId));
		}
		this.taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id"));
		this.unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
		this.lastMessageRead = date(cursor, "last_message_read_ts");
		this.firstMessageDate = date(cursor, "first_message_ts");
		this.createdAt = date(cursor, "created_at_ts");
	}

	@Nullable
	private static Date date(@NonNull Cursor cursor, @NonNull String column) {
		// A NULL column stays null rather than reading as 0, which would become the 1970 epoch
		// date.
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
	}

	/** Keys match the columns read by the Cursor constructor. */
	public void fillContentValues(@NonNull ContentValues cv) {
		cv.put("_id", id);
		// Written through getType rather than the raw field, so a null type is stored as "unknown"
		// and the column is never null.
		cv.put("type_name", getType().name().toLowerCase(Locale.US));
		cv.put("title", title);
		cv.put("image_url", imageUrl);
		// getUserIds turns a null list into an empty string, which the cursor constructor reads
		// back as an empty list.
		cv.put("user_ids", TextUtils.join(",", getUserIds()));
		cv.put("task_id", taskId);
		cv.put("unread_count", unreadCount);
		// Missing dates are written as SQL NULL, so date() reads them back as null instead of as a
		// time of 0.
		cv.put("last_message_read_ts", lastMessageRead == null ? null : lastMessageRead.getTime());
		cv.put("first_message_ts", firstMessageDate == null ? null : firstMessageDate.getTime());
		cv.put("created_at_ts", createdAt == null ? null : createdAt.getTime());
	}

	public long getId() { return id; }

	@NonNull
	public ConversationType getType() { return type == null ? ConversationType.UNKNOWN : ConversationType.getByName(type); }

	@Nullable
	public String getTitle() { return title; }

	@Nullable
	public String getImageUrl() { return imageUrl; }

	@NonNull
	public List<Long> getUserIds() { return userIds == null ? Collections.emptyList() : userIds; }

	public long getTaskId() { return taskId; }

	public int getUnreadCount() { return unreadCount; }

	public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }

	@Nullable
	public Date getLastMessageRead() { return lastMessageRead; }

	public void setLastMessageRead(@Nullable Date lastMessageRead) { this.lastMessageRead = lastMessageRead; }

	@Nullable
	public Date getFirstMessageDate() { return firstMessageDate; }

	@Nullable
	public Date getCreatedAt() { return createdAt; }

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		// The getClass check means an instance of a subclass never equals a plain
		// ChatConversation, even with the same id.
		if (o == null || getClass() != o.getClass()) { return false; }
		return id == ((ChatConversation) o).id;
	}

	@Override
	public int hashCode() { return (int) (id ^ (id >>> 32)); }

	@Override
	@NonNull
	public String toString() {
		return "ChatConversation{id=" + id + ", type=" + type + ", title='" + title + "', taskId=" + taskId
		       + ", userIds=" + userIds + ", unreadCount=" + unreadCount + ", lastMessageRead=" + lastMessageRead + '}';
	}
}
