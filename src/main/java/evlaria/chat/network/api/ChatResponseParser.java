/*
 * Turns Retrofit responses from the chat server into models. readBody checks the response for
 * success and parses the raw body into a JSON object. parseConversation or parseList then takes
 * the element under a key and hands it to one shared Gson instance. parseMessages and parseUsers
 * stamp their results with state the JSON does not carry, and parseConversations tells its
 * listener about an empty page. Dates are read and written through UtcDateAdapter, which is
 * registered on that Gson; getGson exposes the same instance, so callers get the same date
 * handling.
 */
package evlaria.chat.network.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import evlaria.chat.enums.ChatMessageState;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.ChatUser;
import evlaria.logging.BringgLog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads the chat server's answers. Lists and objects come under a key ("conversations",
 * "conversation", "messages", "users"); dates are UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". An
 * unsuccessful or unreadable answer gives null.
 */
public class ChatResponseParser {

    private static final String LOG_TAG = "ChatResponseParser";

    /**
     * Told when a page of conversations comes back empty, i.e. there are no more pages.
     */
    public interface LastPageListener {
        void onLastPageReached(int page);
    }

    /**
     * Built once per parser. The registered adapter replaces Gson's default Date handling, so
     * every Date field in the chat models is read and written in the UTC pattern.
     */
    @NonNull
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new UtcDateAdapter()).create();

    @NonNull
    public Gson getGson() {
        return gson;
    }

    @Nullable
    public Collection<ChatConversation> parseConversations(@NonNull Response<ResponseBody> response, int page,
                                                           @NonNull LastPageListener listener) {
        List<ChatConversation> conversations = parseList(response, "conversations", new TypeToken<List<ChatConversation>>() {
        }.getType());
        // A missing or non-array key yields null, which counts as a failure, not the last page.
        // Only an empty array triggers the listener: page 4 answered with [] calls
        // onLastPageReached(4) and still returns the empty list.
        if (conversations != null && conversations.isEmpty()) {
            listener.onLastPageReached(page);
        }
        return conversations;
    }

    @Nullable
    public ChatConversation parseConversation(@NonNull Response<ResponseBody> response) {
        JsonObject body = readBody(response);
        JsonElement conversation = body == null ? null : body.get("conversation");
        // A missing key, a JSON null or a non-object value under "conversation" all give null
        // without reaching Gson.
        return conversation == null || !conversation.isJsonObject() ? null : gson.fromJson(conversation, ChatConversation.class);
    }

    /**
     * The server answers a create with the new conversation, or with the one that already exists.
     */
    @Nullable
    public ChatConversation parseCreatedConversation(@NonNull Response<ResponseBody> response) {
        return parseConversation(response);
    }

    /**
     * Messages from the server are synced to it.
     */
    @Nullable
    public Collection<ChatMessage> parseMessages(@NonNull Response<ResponseBody> response) {
        List<ChatMessage> messages = parseList(response, "messages", new TypeToken<List<ChatMessage>>() {
        }.getType());
        if (messages != null) {
            for (ChatMessage message : messages) {
                // state is transient, so Gson leaves it unset and getState would report UNKNOWN.
                // Every message read here is marked as already on the server.
                message.setState(ChatMessageState.SYNCED_TO_SERVER);
            }
        }
        return messages;
    }

    /**
     * Users are up to date as of now.
     */
    @Nullable
    public Collection<ChatUser> parseUsers(@NonNull Response<ResponseBody> response) {
        List<ChatUser> users = parseList(response, "users", new TypeToken<List<ChatUser>>() {
        }.getType());
        if (users != null) {
            // One timestamp is used for the whole batch, so all users in a reply share the same
            // last-updated time.
            Date now = new Date();
            for (ChatUser user : users) {
                user.setLastUpdated(now);
            }
        }
        return users;
    }

    @Nullable
    private <T> List<T> parseList(@NonNull Response<ResponseBody> response, @NonNull String key, @NonNull Type type) {
        JsonObject body = readBody(response);
        JsonElement list = body == null ? null : body.get(key);
        // Also returns null when the body itself could not be read, because readBody has already
        // logged that case.
        if (list == null || !list.isJsonArray()) {
            return null;
        }
        try {
            return gson.fromJson(list, type);
        } catch (RuntimeException e) {
            BringgLog.error(LOG_TAG, "error parsing " + key + ", " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private JsonObject readBody(@NonNull Response<ResponseBody> response) {
        ResponseBody body = response.body();
        // An error status and an absent body are treated alike; only the HTTP code is logged and
        // the error body is not read.
        if (!response.isSuccessful() || body == null) {
            BringgLog.error(LOG_TAG, "unsuccessful chat response, code=" + response.code());
            return null;
        }
        try {
            // string() reads the whole body into memory at once. A top-level array or primitive
            // gives null, because every caller looks up a key in an object.
            JsonElement json = JsonParser.parseString(body.string());
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            BringgLog.error(LOG_TAG, "error reading chat response, " + e.getMessage());
            return null;
        } finally {
            // Closes the body whether parsing succeeded or threw.
            body.close();
        }
    }

    /**
     * SimpleDateFormat keeps mutable state, so the single adapter instance held by the shared Gson
     * guards it with synchronized read and write. The 'Z' is a quoted literal, not a zone pattern,
     * so it is the UTC zone set in the constructor that makes "...T10:15:30.000Z" read as UTC.
     */
    private static final class UtcDateAdapter extends TypeAdapter<Date> {
        private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        UtcDateAdapter() {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized void write(JsonWriter out, Date value) throws IOException {
            // A null Date is written as JSON null, which read accepts in turn.
            if (value == null) {
                out.nullValue();
            } else {
                out.value(format.format(value));
            }
        }

        @Override
        public synchronized Date read(JsonReader in) throws IOException {
            // A JSON null must be consumed with nextNull; otherwise the reader stays on it and the
            // next read fails.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String value = in.nextString();
            try {
                return format.parse(value);
            } catch (ParseException e) {
                BringgLog.error(LOG_TAG, "unreadable chat date " + value);
                return null;
            }
        }
    }
}
