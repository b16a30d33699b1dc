// Test-time stand-in for the SDK's API server, continued: the endpoints that the server's realtime
// requests lead the SDK to (the logs it asks for, the configuration that changed, a dispatcher's
// note) and the app's strings, written from UserApiManager, ConfigurationApiManager,
// NoteApiManager and LocalizationApiManager. ApiServer hands these requests on; all answer from
// the Store.
package server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static server.ApiServer.success;
import static server.ApiServer.failure;

final class DriverUpdates {

    private static final Pattern BOUNDARY = Pattern.compile("multipart/form-data;\\s*boundary=\"?([^\";]+)\"?.*");
    private static final Pattern NOTE = Pattern.compile("/tasks/(\\d+)/notes/(\\d+)");
    /** Where the strings of a language are, outside the API: fetched by full URL, without a token. */
    private static final Pattern STRINGS = Pattern.compile("/translations/([\\w-]+)\\.json");

    private final Store store;
    private final ApiServer server;

    DriverUpdates(Store store, ApiServer server) {
        this.store = store;
        this.server = server;
    }

    /** GET /translations/{language}.json: the strings of the language. */
    MockResponse strings(String path) {
        Matcher strings = STRINGS.matcher(path);
        JsonObject translation = strings.matches() ? store.translation(strings.group(1)) : null;
        if (translation == null) return reply(404, failure(null, "no strings at " + path));
        return reply(200, translation.getAsJsonObject("strings"));
    }

    /** An endpoint of the signed-in driver under /api, null when it is none of these. */
    MockResponse api(Store.Session session, String method, String path, HttpUrl url, RecordedRequest request) {
        long driverId = session.driver.id;
        switch (method + " " + path) {
            case "GET /user/client_logs": return logsRequestedAt(driverId);
            case "POST /user/client_logs": return receiveLogs(driverId, request);
            case "GET /client_configuration": return configuration(session);
            case "GET /mobile_translates": return translate(url.queryParameter("language_code"));
            default: break;
        }
        Matcher note = NOTE.matcher(path);
        if (note.matches() && "GET".equals(method)) return note(Long.parseLong(note.group(1)), Long.parseLong(note.group(2)));
        return null;
    }

    /** {last_logs_requested_at}: when the server last asked the driver's device for its logs. */
    private MockResponse logsRequestedAt(long driverId) {
        JsonObject json = success();
        json.addProperty("last_logs_requested_at", store.logsRequestedAt(driverId));
        return reply(200, json);
    }

    /** The multipart upload of the gzip log file, in its "log" part. */
    private MockResponse receiveLogs(long driverId, RecordedRequest request) {
        // read as servers do: the SDK's boundary ("===millis===") is not a token that MediaType takes
        Matcher type = BOUNDARY.matcher(String.valueOf(request.getHeader("Content-Type")));
        if (!type.matches()) return reply(400, failure(null, "not a multipart upload"));
        String boundary = type.group(1);
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = part.headers().get("Content-Disposition");
                byte[] bytes = part.body().readByteArray();
                if (disposition != null && disposition.contains("name=\"log\"")) {
                    store.addLogs(driverId, bytes);
                    return reply(200, success());
                }
            }
        } catch (IOException e) {
            return reply(400, failure(null, "unreadable upload: " + e.getMessage()));
        }
        return reply(400, failure(null, "no log part"));
    }

    /** {configuration}: the configuration of the session's merchant, as at login. */
    private MockResponse configuration(Store.Session session) {
        JsonObject json = success();
        json.add("configuration", session.merchant.toConfigurationJson());
        return reply(200, json);
    }

    /** {translate: {language_code, url, updated_at}}; rc 2 when the language has no strings. */
    private MockResponse translate(String languageCode) {
        JsonObject translation = languageCode == null ? null : store.translation(languageCode);
        if (translation == null) return reply(200, failure(2, "no strings for " + languageCode));
        JsonObject translate = new JsonObject();
        translate.addProperty("language_code", languageCode);
        translate.addProperty("url", server.getUrl() + "/translations/" + languageCode + ".json");
        translate.add("updated_at", translation.get("updated_at"));
        JsonObject json = success();
        json.add("translate", translate);
        return reply(200, json);
    }

    /** {note} of the task. */
    private MockResponse note(long taskId, long noteId) {
        JsonObject note = store.note(taskId, noteId);
        if (note == null) return reply(404, failure(null, "no note " + noteId));
        JsonObject json = success();
        json.add("note", note);
        return reply(200, json);
    }



    private static MockResponse reply(int status, JsonObject body) {
        return ApiServer.json(status, body);
    }
}
