// Test-time stand-in for the chat endpoints of the SDK's API server (chat/network/api/ChatApi.java),
// answered from a ChatStore for the signed-in caller. ApiServer hands them the signed-in requests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Paths are under the API ("/api"), as ChatHttpService's base URL is. A caller sees and writes only
 * the conversations it is a member of; others answer 404.
 */
final class ChatEndpoints {

    private static final Pattern CONVERSATION = Pattern.compile("/chat_conversations/(\\d+)");
    private static final Pattern LAST_READ = Pattern.compile("/chat_conversations/(\\d+)/update_last_read");

    private final Store store;
    final ChatStore chat;

    ChatEndpoints(Store store, ChatStore chat) {
        this.store = store;
        this.chat = chat;
    }

    /** The answer of a chat endpoint for the caller's session, null when the path is not the chat's. */
    MockResponse answer(String method, String path, HttpUrl url, RecordedRequest request, Store.Session session) {
        long userId = session.driver.id;
        switch (method + " " + path) {
            case "GET /chat_conversations": return conversations(userId, url.queryParameter("page"));
            case "POST /chat_conversations": return create(session, body(request));
            case "GET /chat_messages": return messages(userId, url);
            case "POST /chat_messages": return send(userId, body(request));
            case "GET /user/batch_get": return list("users", chat.users(url.queryParameterValues("ids[]")));
            default: break;
        }
        Matcher conversation = CONVERSATION.matcher(path);
        if (conversation.matches() && "GET".equals(method)) {
            JsonObject json = chat.conversation(Long.parseLong(conversation.group(1)), userId);
            return json == null ? notFound() : one("conversation", json);
        }
        Matcher lastRead = LAST_READ.matcher(path);
        if (lastRead.matches() && "POST".equals(method)) return markRead(userId, Long.parseLong(lastRead.group(1)), body(request));
        return null;
    }

    /** GET chat_conversations?page=n: the n-th page (from 1) of the caller's conversations; empty past the last. */
    private MockResponse conversations(long userId, String page) {
        List<JsonObject> all = chat.conversationsOf(userId);
        int from = (Math.max(1, page == null ? 1 : Integer.parseInt(page)) - 1) * ChatStore.PAGE_SIZE;
        return list("conversations", all.subList(Math.min(from, all.size()), Math.min(from + ChatStore.PAGE_SIZE, all.size())));
    }

    /**
     * POST chat_conversations {type: "task", task_id} for one of the caller's tasks, or {type:
     * "driver_and_team_dispatchers", team_id} for a team of the caller's merchant: the conversation
     * with the team's dispatchers, the one there is or a new one.
     */
    private MockResponse create(Store.Session session, JsonObject body) {
        long userId = session.driver.id;
        String type = ChatStore.text(body, "type");
        if ("task".equals(type)) {
            JsonObject task = store.task(Store.number(body, "task_id"));
            if (task == null || Store.number(task, "user_id") != userId) return notFound();
            List<Long> members = members(userId, teamsOf(session));
            return one("conversation", chat.findOrCreate(type, "task_id", Store.number(task, "id"), userId, members,
                    ChatStore.text(task, "title")));
        }
        if ("driver_and_team_dispatchers".equals(type)) {
            long teamId = Store.number(body, "team_id");
            if (!teamsOf(session).contains(teamId)) return notFound();
            List<Long> members = members(userId, List.of(teamId));
            return one("conversation", chat.findOrCreate(type, "team_id", teamId, userId, members, "Team " + teamId + " dispatchers"));
        }
        return ApiServer.json(422, failure("unknown conversation type " + type));
    }

    /** GET chat_messages?chat_conversation_id=..[&before=..][&after=..][&items=..]. */
    private MockResponse messages(long userId, HttpUrl url) {
        long conversationId = Long.parseLong(url.queryParameter("chat_conversation_id"));
        if (!chat.isMember(conversationId, userId)) return notFound();
        String items = url.queryParameter("items");
        return list("messages", chat.messages(conversationId, url.queryParameter("before"), url.queryParameter("after"),
                items == null ? 0 : Integer.parseInt(items)));
    }

    /** POST chat_messages {messages: [...]}: the caller's messages to its conversations, as kept. */
    private MockResponse send(long userId, JsonObject body) {
        List<JsonObject> sent = new ArrayList<>();
        JsonArray messages = body.has("messages") ? body.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement message : messages) {
            JsonObject json = message.getAsJsonObject();
            if (!chat.isMember(Store.number(json, "chat_conversation_id"), userId)) return notFound();
            sent.add(chat.addMessage(json, userId));
        }
        return list("messages", sent);
    }

    /** POST chat_conversations/{id}/update_last_read {server_timestamp}. */
    private MockResponse markRead(long userId, long conversationId, JsonObject body) {
        if (!chat.isMember(conversationId, userId)) return notFound();
        chat.markRead(conversationId, userId, ChatStore.text(body, "server_timestamp"));
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        return ApiServer.json(200, json);
    }

    private List<Long> members(long userId, List<Long> teams) {
        List<Long> members = new ArrayList<>();
        members.add(userId);
        for (long team : teams) {
            for (long dispatcher : chat.dispatchersOf(team)) if (!members.contains(dispatcher)) members.add(dispatcher);
        }
        return members;
    }

    /** The ids of the teams in the configuration of the caller's merchant. */
    private static List<Long> teamsOf(Store.Session session) {
        List<Long> teams = new ArrayList<>();
        JsonArray json = session.merchant.configuration.getAsJsonArray("teams");
        if (json != null) for (JsonElement team : json) teams.add(Store.number(team.getAsJsonObject(), "id"));
        return teams;
    }

    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        JsonElement json = text.isEmpty() ? null : JsonParser.parseString(text);
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static MockResponse one(String key, JsonObject item) {
        JsonObject json = new JsonObject();
        json.add(key, item);
        return ApiServer.json(200, json);
    }

    private static MockResponse list(String key, List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) array.add(item);
        JsonObject json = new JsonObject();
        json.add(key, array);
        return ApiServer.json(200, json);
    }

    private static JsonObject failure(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("message", message);
        return json;
    }

    private static MockResponse notFound() {
        return ApiServer.json(404, failure("not found"));
    }
}
