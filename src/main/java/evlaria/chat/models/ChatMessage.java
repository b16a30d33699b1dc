package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import evlaria.chat.enums.ChatMessagePayloadType;
import evlaria.chat.enums.ChatMessageState;
import evlaria.util.SortDirection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One chat message, Gson-mapped from and to the server's message JSON. A message written on this
 * device has only its client time until the server returns its own.
 */
public class ChatMessage {

	@SerializedName("id")
	@NonNull
	private final String id;
	@SerializedName("chat_conversation_id")
	private final long conversationId;
	@SerializedName("author_id")
	private final long authorId;
	@SerializedName("payload")
	@NonNull
	private final ChatMessagePayload payload;
	@SerializedName("client_timestamp")
	@Nullable
	private final Date clientTimestamp;
	@SerializedName("server_timestamp")
	@Nullable
	private final Date serverTimestamp;

	/** Local sync state; never sent to the server. */
	@Nullable
	private transient ChatMessageState state;

	public ChatMessage(@NonNull String id, long conversationId, long authorId, @NonNull ChatMessagePayload payload,
	                   @Nullable Date clientTimestamp, @Nullable Date serverTimestamp, @NonNull ChatMessageState state) {
		this.id = id;
		this.conversationId = conversationId;
		this.authorId = authorId;
		this.payload = payload;
		this.clientTimestamp = clientTimestamp;
		this.serverTimestamp = serverTimestamp;
		this.state = state;
	}

	/** Reads the current row of a cursor over the Messages table (ChatDbHelper); times in epoch millis. */
	public ChatMessage(@NonNull Cursor cursor) {
		this.id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		this.conversationId = cursor.getLong(cursor.getColumnIndexOrThrow("conversation_id"));
		this.authorId = cursor.getLong(cursor.getColumnIndexOrThrow("author_id"));
		this.payload = new ChatMessagePayload(cursor);
		int client = cursor.getColumnIndexOrThrow("client_ts");
		int server = cursor.getColumnIndexOrThrow("server_ts");
		this.clientTimestamp = cursor.isNull(client) ? null : new Date(cursor.getLong(client));
		this.serverTimestamp = cursor.isNull(server) ? null : new Date(cursor.getLong(server));
		this.state = ChatMessageState.getById(cursor.getInt(cursor.getColumnIndexOrThrow("state_id")));
	}

	/** Keys match the columns read by the Cursor constructor. */
	public void fillContentValues(@NonNull ContentValues cv) {
		cv.put("_id", id);
		cv.put("conversation_id", conversationId);
		cv.put("author_id", authorId);
		cv.put("payload_type", (payload.hasImage() ? ChatMessagePayloadType.IMAGE : ChatMessagePayloadType.TEXT).getId());
		payload.fillContentValues(cv);
		cv.put("client_ts", clientTimestamp == null ? null : clientTimestamp.getTime());
		cv.put("server_ts", serverTimestamp == null ? null : serverTimestamp.getTime());
		cv.put("state_id", getState().getId());
	}

	@NonNull
	public String getId() { return id; }

	public long getConversationId() { return conversationId; }

	public long getAuthorId() { return authorId; }

	@NonNull
	public ChatMessagePayload getPayload() { return payload; }

	/**
	 * The server time once known, otherwise the client time. Every message has one of the two: the
	 * server sends its own, and a local message is created with its client time.
	 */
	@NonNull
	public Date getDate() {
		//noinspection ConstantConditions
		return serverTimestamp != null ? serverTimestamp : clientTimestamp;
	}

	@NonNull
	public ChatMessageState getState() { return state != null ? state : ChatMessageState.UNKNOWN; }

	public void setState(@NonNull ChatMessageState state) { this.state = state; }

	/**
	 * A new list of the messages ordered by date (ASCENDING, the only direction: oldest first).
	 */
	@NonNull
	public static List<ChatMessage> sortMessages(@NonNull Collection<ChatMessage> messages, @NonNull SortDirection direction) {
		final List<ChatMessage> sorted = new ArrayList<>(messages);
		Collections.sort(sorted, (first, second) -> first.getDate().compareTo(second.getDate()));
		return sorted;
	}

	@Override
	@NonNull
	public String toString() {
		return "ChatMessage{id='" + id + "', conversationId=" + conversationId + ", authorId=" + authorId
		       + ", payload=" + payload + ", clientTimestamp=" + clientTimestamp + ", serverTimestamp=" + serverTimestamp
		       + ", state=" + state + '}';
	}
}
