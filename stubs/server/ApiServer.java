// Test-time stand-in for the SDK's API server (the HTTP API under "/api" and the public region
// list), on okhttp's MockWebServer, on a loopback port. It answers each endpoint that the SDK's API
// managers call (connection/http/api/*) from its in-memory Store, as the request asks.
// Its realtime side (Realtime) answers the websocket upgrade at the same address.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Point the SDK at it with SdkSettings apiUrl = {@link #getUrl()} (the API is then at url + "/api",
 * see account/EndPointConfig.kt). Requests that carry "Authorization: Token token=..." are told
 * apart by the access token that a login issued ({@link Store#session}).
 */
public final class ApiServer {

    private static final String API = "/api";
    private static final Pattern REGIONS = Pattern.compile("/regions/(production|staging)\\.json");
    private static final Pattern TASK = Pattern.compile("/tasks/(\\d+)");
    private static final String TOKEN_PREFIX = "Token token=";

    private final MockWebServer server = new MockWebServer();
    private final Store store;
    private final Realtime realtime;
    private final DriverUpdates updates;

    public ApiServer(Store store) {
        this.store = store;
        this.realtime = new Realtime(store);
        this.updates = new DriverUpdates(store, this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** A server seeded from stubs/server/data.json. */
    public ApiServer() throws IOException {
        this(Store.load(Store.defaultDataFile()));
    }

    /** Starts on a free loopback port. */
    public ApiServer start() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
        return this;
    }

    /** The server's address without a trailing slash, e.g. "http://127.0.0.1:40123". */
    public String getUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public Store store() {
        return store;
    }

    /** The realtime side, at the same address. */
    public Realtime realtime() {
        return realtime;
    }

    /** How many requests the server has received. */
    public int getRequestCount() {
        return server.getRequestCount();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    // ---------------------------------------------------------------------------------------------

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        String method = request.getMethod();
        MockResponse response;
        Matcher regions = REGIONS.matcher(path);
        if (regions.matches()) {
            response = "GET".equals(method) ? regions() : error(405, "method not allowed");
        } else if (Realtime.isUpgrade(request)) {
            response = realtime.upgrade();
        } else if (path.startsWith("/translations/") && "GET".equals(method)) {
            response = updates.strings(path);
        } else if (path.startsWith(API + "/")) {
            response = api(method, path.substring(API.length()), url, request);
        } else {
            response = error(404, "no such path " + path);
        }
        // The SDK tracks its requests by the X-Request-Id that the reply carries back.
        String requestId = request.getHeader("X-Request-Id");
        return requestId == null ? response : response.setHeader("X-Request-Id", requestId);
    }

    private MockResponse api(String method, String path, HttpUrl url, RecordedRequest request) {
        switch (method + " " + path) {
            case "POST /tokens": return login(body(request));
            case "POST /tokens/oidc": return loginWithOidc(body(request));
            case "GET /tokens/login_with_qr_code_token": return loginWithQrCode(url);
            case "POST /tokens/remind": return remind(body(request));
            case "POST /tokens/reset_password": return resetPassword(body(request));
            case "POST /user/logout": return logout(request);
            default: return signedIn(method, path, url, request);
        }
    }

    /** The endpoints of a signed-in driver, answered for the caller's session. */
    private MockResponse signedIn(String method, String path, HttpUrl url, RecordedRequest request) {
        Store.Session session = caller(request);
        if (session == null) return unauthorized();
        long driverId = session.driver.id;
        switch (method + " " + path) {
            case "GET /shift/": return shiftStatus(driverId, url.queryParameter("device_id"));
            case "POST /shift": return startShift(driverId, body(request));
            case "DELETE /shift": return endShift(driverId);
            case "GET /tasks/open": return tasks(store.openTasksOf(driverId));
            case "GET /tasks/batch_get/": return tasks(store.tasksOf(driverId, url.queryParameterValues("task_ids[]")));
            case "GET /actual_breaks": return list("actual_breaks", store.breaksOf(driverId));
            default: break;
        }
        Matcher task = TASK.matcher(path);
        if (task.matches() && "GET".equals(method)) return task(driverId, Long.parseLong(task.group(1)));
        MockResponse update = updates.api(session, method, path, url, request);
        if (update != null) return update;
        return error(404, "no such endpoint " + method + " " + API + path);
    }

    // ---------------------------------------------------------------------------------------------
    // shifts (ShiftApiManager)

    /** GET /api/shift/?device_id=..: the driver's open or last shift, null when none. */
    private MockResponse shiftStatus(long driverId, String deviceId) {
        Store.Shift shift = store.shiftOf(driverId);
        JsonObject json = success();
        json.add("shift", shift == null ? null : shift.toJson(deviceId));
        return json(200, json);
    }

    /**
     * POST /api/shift {device_id, override}: a new shift; an open one refuses it (rc 1 on this
     * device, rc 2 on another, StartShiftCallback's codes) unless override forces a new one.
     */
    private MockResponse startShift(long driverId, JsonObject body) {
        String deviceId = text(body, "device_id");
        Store.Shift open = store.shiftOf(driverId);
        boolean force = body.has("override") && body.get("override").getAsBoolean();
        if (open != null && open.isOpen() && !force) {
            return json(200, failure(open.deviceId.equals(deviceId) ? 1 : 2, "a shift is already open"));
        }
        JsonObject json = success();
        json.add("shift", store.startShift(driverId, deviceId).toJson(deviceId));
        return json(200, json);
    }

    /** DELETE /api/shift: ends the driver's open shift. */
    private MockResponse endShift(long driverId) {
        Store.Shift open = store.shiftOf(driverId);
        if (open == null || !open.isOpen()) return json(200, failure(null, "not on shift"));
        store.endShift(open);
        return json(200, success());
    }

    // ---------------------------------------------------------------------------------------------
    // tasks (TaskApiManager, BreaksApiManager)

    private static MockResponse tasks(List<JsonObject> tasks) {
        return list("tasks", tasks);
    }

    /** GET /api/tasks/{id}: {task} of the driver's own task. */
    private MockResponse task(long driverId, long taskId) {
        JsonObject task = store.task(taskId);
        if (task == null || Store.number(task, "user_id") != driverId) return error(404, "no task " + taskId);
        JsonObject json = success();
        json.add("task", task);
        return json(200, json);
    }

    private static MockResponse list(String key, List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) array.add(item);
        JsonObject json = success();
        json.add(key, array);
        return json(200, json);
    }

    /**
     * The region list (EndpointsApi, read by EnvironmentConfig/ServerConfig): every region is
     * served here, API and realtime alike.
     */
    private MockResponse regions() {
        JsonObject regions = new JsonObject();
        for (String region : store.regions) {
            JsonObject servers = new JsonObject();
            servers.addProperty("api_url", getUrl());
            servers.addProperty("realtime_url", getUrl());
            regions.add(region, servers);
        }
        JsonObject json = new JsonObject();
        json.addProperty("default_region", store.defaultRegion);
        json.add("regions", regions);
        return json(200, json);
    }

    /**
     * POST /api/tokens: {email, password} or {phone, confirmation_code, country_code}, with
     * merchant_uuid once a merchant was chosen.
     */
    private MockResponse login(JsonObject body) {
        Store.Driver driver;
        if (body.has("email")) {
            driver = store.findByEmail(text(body, "email"));
            if (driver != null && !Objects.equals(driver.password, text(body, "password"))) driver = null;
        } else {
            driver = store.findByPhone(text(body, "phone"));
            if (driver != null && !Objects.equals(driver.verificationCode, text(body, "confirmation_code"))) driver = null;
        }
        return signIn(driver, text(body, "merchant_uuid"));
    }

    /** POST /api/tokens/oidc: {token}, the token an OpenID Connect sign-in gave. */
    private MockResponse loginWithOidc(JsonObject body) {
        Store.Driver driver = store.findByOidcToken(text(body, "token"));
        if (driver == null) return invalidCredentials();
        Store.Merchant merchant = null;
        for (Store.Merchant candidate : store.merchantsOf(driver)) {
            if (candidate.oidc != null) {
                merchant = candidate;
                break;
            }
        }
        return signIn(driver, merchant != null ? merchant.uuid : null);
    }

    /** GET /api/tokens/login_with_qr_code_token?token=..&secret=.. (no Authorization header). */
    private MockResponse loginWithQrCode(HttpUrl url) {
        Store.Driver driver = store.findByQrToken(url.queryParameter("token"), url.queryParameter("secret"));
        List<Store.Merchant> merchants = driver == null ? null : store.merchantsOf(driver);
        return signIn(driver, merchants == null || merchants.isEmpty() ? null : merchants.get(0).uuid);
    }

    /**
     * The login answers of LoginResponseMapper: 401 for wrong credentials (rc 2 for an account that
     * is not a driver), 200 with rc 1 for a locked one; without a chosen merchant, the driver's
     * merchants when there are several or the one signs in by SSO; else the user and configuration,
     * with a new access token.
     */
    private MockResponse signIn(Store.Driver driver, String merchantUuid) {
        if (driver == null) return invalidCredentials();
        if (!driver.driver) return json(401, failure(2, "user is not a driver"));
        if (driver.locked) return json(200, failure(1, "user is locked"));
        List<Store.Merchant> merchants = store.merchantsOf(driver);
        Store.Merchant merchant = null;
        if (merchantUuid != null) {
            for (Store.Merchant candidate : merchants) {
                if (candidate.uuid.equals(merchantUuid)) merchant = candidate;
            }
            if (merchant == null) return invalidCredentials();
        } else if (merchants.size() == 1 && merchants.get(0).oidc == null) {
            merchant = merchants.get(0);
        } else {
            JsonObject json = new JsonObject();
            json.addProperty("success", true);
            JsonArray list = new JsonArray();
            for (Store.Merchant candidate : merchants) list.add(candidate.toLoginJson());
            json.add("merchants_data", list);
            return json(200, json);
        }
        Store.Session session = store.openSession(driver, merchant);
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        json.add("user", driver.toUserJson(session.accessToken));
        json.add("configuration", merchant.toConfigurationJson());
        return json(200, json);
    }

    /** POST /api/tokens/remind: {phone}; sends the driver's verification code. */
    private MockResponse remind(JsonObject body) {
        String phone = text(body, "phone");
        if (store.findByPhone(phone) == null) return json(404, failure(null, "no user with this phone"));
        store.addVerificationRequest(phone);
        return json(200, success());
    }

    /** POST /api/tokens/reset_password: {email}; sends a reset link. */
    private MockResponse resetPassword(JsonObject body) {
        String email = text(body, "email");
        if (store.findByEmail(email) == null) return json(404, failure(null, "no user with this email"));
        store.addPasswordResetRequest(email);
        return json(200, success());
    }

    /** POST /api/user/logout: closes the caller's session. */
    private MockResponse logout(RecordedRequest request) {
        Store.Session session = caller(request);
        if (session == null) return unauthorized();
        store.closeSession(session.accessToken);
        return json(200, success());
    }

    // ---------------------------------------------------------------------------------------------

    /** The session of the request's "Authorization: Token token=..." header, or null. */
    Store.Session caller(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith(TOKEN_PREFIX)) return null;
        return store.session(header.substring(TOKEN_PREFIX.length()));
    }

    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        if (text.isEmpty()) return new JsonObject();
        JsonElement json = JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject success() {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        return json;
    }

    private static JsonObject failure(Integer rc, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        if (rc != null) json.addProperty("rc", rc);
        json.addProperty("message", message);
        return json;
    }

    private static MockResponse invalidCredentials() {
        return json(401, failure(null, "invalid credentials"));
    }

    static MockResponse unauthorized() {
        return json(401, failure(null, "unauthorized"));
    }

    private static MockResponse error(int status, String message) {
        return json(status, failure(null, message));
    }

    static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }
}
