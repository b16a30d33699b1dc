package evlaria.chat.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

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
