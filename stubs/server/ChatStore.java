// Test-time stand-in for the chat side of the SDK's API server: chat users, conversations and their
// messages in memory, seeded from stubs/server/chat.json. ChatEndpoints answers from it; tests read
// and change it through ApiServer.chat().
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Times are the chat's UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", which sort as text. A conversation keeps
 * the time each member read it up to ("last_read", by user id); what a member is sent is its own
 * view (see {@link #view}). All members are synchronized.
 */
public final class ChatStore {

    /** Conversations per page of GET chat_conversations. */
    public static final int PAGE_SIZE = 10;

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final class Seed {
        List<JsonObject> users = new ArrayList<>();
        List<JsonObject> conversations = new ArrayList<>();
        List<JsonObject> messages = new ArrayList<>();
    }

    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, JsonObject> conversations = new LinkedHashMap<>();
    private final List<JsonObject> messages;

    private ChatStore(Seed seed) {
        for (JsonObject user : seed.users) users.put(user.get("id").getAsLong(), user);
        for (JsonObject conversation : seed.conversations) conversations.put(conversation.get("id").getAsLong(), conversation);
        messages = seed.messages;
    }

    /** The store of stubs/server/chat.json, beside the server's data.json. */
    static ChatStore seeded() {
        Path file = Store.defaultDataFile().resolveSibling("chat.json");
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new ChatStore(new Gson().fromJson(reader, Seed.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String format(Instant time) {
        return TIME.format(time);
    }

    /** The user's conversations, oldest first, as the user sees them. */
    public synchronized List<JsonObject> conversationsOf(long userId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject conversation : conversations.values()) {
            if (isMember(conversation, userId)) result.add(view(conversation, userId));
        }
        return result;
    }

    /** The conversation as the user sees it; null when unknown or the user is not in it. */
    public synchronized JsonObject conversation(long id, long userId) {
        JsonObject conversation = conversations.get(id);
        return conversation == null || !isMember(conversation, userId) ? null : view(conversation, userId);
    }

    /**
     * The conversation of the type about the task or team ("task_id" or "team_id") that the user is
     * in, made with the members and title given when there is none yet.
     */
    public synchronized JsonObject findOrCreate(String type, String key, long value, long userId, List<Long> members, String title) {
        for (JsonObject conversation : conversations.values()) {
            if (type.equals(text(conversation, "type")) && Store.number(conversation, key) == value && isMember(conversation, userId)) {
                return view(conversation, userId);
            }
        }
        JsonObject conversation = new JsonObject();
        long id = 1;
        for (long other : conversations.keySet()) id = Math.max(id, other + 1);
        conversation.addProperty("id", id);
        conversation.addProperty("type", type);
        conversation.addProperty(key, value);
        conversation.addProperty("title", title);
        JsonArray userIds = new JsonArray();
        for (long member : members) userIds.add(member);
        conversation.add("user_ids", userIds);
        conversation.addProperty("created_at", format(Instant.now()));
        conversations.put(id, conversation);
        return view(conversation, userId);
    }

    /** The chat users of the ids, unknown ones left out. */
    public synchronized List<JsonObject> users(List<String> ids) {
        List<JsonObject> result = new ArrayList<>();
        for (String id : ids) {
            JsonObject user = users.get(Long.parseLong(id));
            if (user != null) {
                JsonObject json = new JsonObject();
                json.add("id", user.get("id"));
                json.add("name", user.get("name"));
                json.add("image_url", user.get("image_url"));
                result.add(json);
            }
        }
        return result;
    }

    /** The ids of the users who dispatch for the team. */
    public synchronized List<Long> dispatchersOf(long teamId) {
        List<Long> result = new ArrayList<>();
        for (JsonObject user : users.values()) {
            JsonElement teams = user.get("team_ids");
            if (teams != null && teams.getAsJsonArray().contains(new JsonPrimitive(teamId))) {
                result.add(user.get("id").getAsLong());
            }
        }
        return result;
    }

    /**
     * The conversation's messages, oldest first: the last {@code items} before {@code before}, or
     * the first {@code items} after {@code after}, or all of them.
     */
    public synchronized List<JsonObject> messages(long conversationId, String before, String after, int items) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject message : sorted()) {
            String time = text(message, "server_timestamp");
            if (Store.number(message, "chat_conversation_id") == conversationId
                && (before == null || time.compareTo(before) < 0) && (after == null || time.compareTo(after) > 0)) {
                result.add(message.deepCopy());
            }
        }
        if (items > 0 && result.size() > items) {
            return before != null ? result.subList(result.size() - items, result.size()) : result.subList(0, items);
        }
        return result;
    }

    /**
     * Keeps a message that the author sent, stamped with the server's time now; a message id that
     * the conversation has already keeps the stored one.
     */
    public synchronized JsonObject addMessage(JsonObject message, long authorId) {
        long conversationId = Store.number(message, "chat_conversation_id");
        for (JsonObject stored : messages) {
            if (Store.number(stored, "chat_conversation_id") == conversationId && stored.get("id").equals(message.get("id"))) {
                return stored.deepCopy();
            }
        }
        JsonObject stored = message.deepCopy();
        stored.addProperty("author_id", authorId);
        stored.addProperty("server_timestamp", format(Instant.now()));
        messages.add(stored);
        return stored.deepCopy();
    }

    /** Adds a message as it stands (with its server_timestamp), as a dispatcher's client would. */
    public synchronized void putMessage(JsonObject message) {
        messages.add(message);
    }

    /** The user read the conversation up to the time. */
    public synchronized void markRead(long conversationId, long userId, String time) {
        JsonObject conversation = conversations.get(conversationId);
        if (!conversation.has("last_read")) conversation.add("last_read", new JsonObject());
        conversation.getAsJsonObject("last_read").addProperty(String.valueOf(userId), time);
    }

    /** The time the user read the conversation up to, null when never. */
    public synchronized String lastRead(long conversationId, long userId) {
        JsonObject lastRead = conversations.get(conversationId).getAsJsonObject("last_read");
        return lastRead == null ? null : text(lastRead, String.valueOf(userId));
    }

    public synchronized boolean isMember(long conversationId, long userId) {
        JsonObject conversation = conversations.get(conversationId);
        return conversation != null && isMember(conversation, userId);
    }

    private static boolean isMember(JsonObject conversation, long userId) {
        for (JsonElement id : conversation.getAsJsonArray("user_ids")) {
            if (id.getAsLong() == userId) return true;
        }
        return false;
    }

    static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private List<JsonObject> sorted() {
        List<JsonObject> result = new ArrayList<>(messages);
        result.sort(Comparator.comparing(message -> text(message, "server_timestamp")));
        return result;
    }

    /**
     * What a member is sent: the conversation with the member's read time, the count of others'
     * messages after it and the time of the first message.
     */
    private JsonObject view(JsonObject conversation, long userId) {
        JsonObject json = conversation.deepCopy();
        json.remove("last_read");
        long id = Store.number(conversation, "id");
        String read = conversation.has("last_read") ? text(conversation.getAsJsonObject("last_read"), String.valueOf(userId)) : null;
        int unread = 0;
        String first = null;
        for (JsonObject message : sorted()) {
            if (Store.number(message, "chat_conversation_id") != id) continue;
            String time = text(message, "server_timestamp");
            if (first == null) first = time;
            if (Store.number(message, "author_id") != userId && (read == null || time.compareTo(read) > 0)) unread++;
        }
        json.addProperty("last_read_timestamp", read);
        json.addProperty("unread_count", unread);
        json.addProperty("first_message_timestamp", first);
        return json;
    }
}
