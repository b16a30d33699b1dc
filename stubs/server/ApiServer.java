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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Point the SDK at it with SdkSettings apiUrl = {@link #getUrl()} (the API is then at url + "/api",
 * see account/EndPointConfig.kt). Requests that carry "Authorization: Token token=..." are told
 * apart by the access token that a login issued ({@link Store#session}).
 */
public final class ApiServer {

    private static final String API = "/api";
    private static final Pattern REGIONS = Pattern.compile("/regions/(production|staging)\\.json");
    private static final Pattern TASK = Pattern.compile("/tasks/(\\d+)");
    private static final Pattern TASK_ACTION = Pattern.compile("/tasks/(\\d+)/(accept|reject|start|cancel)");
    private static final Pattern WAYPOINT = Pattern.compile("/tasks/(\\d+)/way_points/(\\d+)(/checkin|/checkout)?");
    private static final String TOKEN_PREFIX = "Token token=";

    private final MockWebServer server = new MockWebServer();
    private volatile Store store;
    private volatile ChatEndpoints chat;
    private volatile WaypointContentApi waypointContent;
    private volatile LocationEndpoints location;
    private volatile Realtime realtime;
    private volatile DriverUpdates updates;

    /** While true the server can't be reached: each connection is dropped, no request answered. */
    public volatile boolean offline;

    public ApiServer(Store store) {
        use(store);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }

            /** How each new connection starts: dropped at once while offline. */
            @Override
            public MockResponse peek() {
                return offline ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : super.peek();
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

    /** Back to the seed data and online, e.g. before each test. */
    public void reset() throws IOException {
        offline = false;
        use(Store.load(Store.defaultDataFile()));
    }

    /** Answers from this store, and the chat from its seed. */
    private void use(Store store) {
        this.store = store;
        chat = new ChatEndpoints(store, ChatStore.seeded());
        waypointContent = new WaypointContentApi(store);
        location = new LocationEndpoints();
        realtime = new Realtime(store);
        updates = new DriverUpdates(store, this);
    }

    /** The chat's users, conversations and messages (stubs/server/chat.json). */
    public ChatStore chat() {
        return chat.chat;
    }

    /** The location reports and waypoint arrivals and leaves that the server received. */
    public LocationEndpoints location() {
        return location;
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
        if (offline) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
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
            // the logout's push unregistration goes by the queue, so it may come after the logout
            case "DELETE /push_registrations": return json(200, success());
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
            case "POST /tasks//create_group": return createGroup(driverId, body(request), request.getHeader("X-Request-Id"));
            case "POST /tasks//delete_group": return deleteGroup(driverId, body(request));
            case "POST /tasks/mass_start": return massAction(driverId, body(request), "task_ids", "start");
            case "POST /way_points/mass_checkin": return massAction(driverId, body(request), "way_point_ids", "/checkin");
            case "POST /way_points/mass_checkout": return massAction(driverId, body(request), "way_point_ids", "/checkout");
            case "GET /long_process": return longProcesses(url.queryParameter("ids"));
            default: break;
        }
        Matcher task = TASK.matcher(path);
        if (task.matches() && "GET".equals(method)) return task(driverId, Long.parseLong(task.group(1)));
        if (task.matches() && "PATCH".equals(method)) return patchTask(driverId, Long.parseLong(task.group(1)), body(request));
        Matcher action = TASK_ACTION.matcher(path);
        if (action.matches() && "POST".equals(method)) {
            return taskAction(driverId, Long.parseLong(action.group(1)), action.group(2), body(request));
        }
        Matcher waypoint = WAYPOINT.matcher(path);
        if (waypoint.matches() && ("POST".equals(method) && waypoint.group(3) != null || "PUT".equals(method) && waypoint.group(3) == null)) {
            return waypointAction(driverId, Long.parseLong(waypoint.group(1)), Long.parseLong(waypoint.group(2)),
                    waypoint.group(3) == null ? "update" : waypoint.group(3), body(request));
        }
        MockResponse travelAnswer = TravelEndpoints.answer(store, method, path, request, session);
        if (travelAnswer != null) return travelAnswer;
        MockResponse chatAnswer = chat.answer(method, path, url, request, session);
        if (chatAnswer != null) return chatAnswer;
        MockResponse content = waypointContent.answer(method, path, request, session);
        if (content != null) return content;
        MockResponse located = location.answer(driverId, method, path, request);
        if (located != null) return located;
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

    // ---------------------------------------------------------------------------------------------
    // task actions (TaskApiManager, WayPointApiManager): the server keeps each change

    /**
     * POST /api/tasks/{id}/accept, reject, start, cancel {reason, custom_reason}: the task's new
     * status; an action that the task's status does not allow is refused (200, success false).
     */
    private MockResponse taskAction(long driverId, long taskId, String action, JsonObject body) {
        return store.changeTasks(tasks -> {
            JsonObject task = ownTask(tasks, driverId, taskId);
            if (task == null) return error(404, "no task " + taskId);
            String refusal = applyTaskAction(task, action, body);
            if (refusal != null) return json(200, failure(null, refusal));
            JsonObject json = success();
            json.add("task", task.deepCopy());
            return json(200, json);
        });
    }

    /** Changes the task as the action does; the reason it is refused, or null. */
    private static String applyTaskAction(JsonObject task, String action, JsonObject body) {
        long status = Store.number(task, "status");
        boolean open = status != 4 && status != 7 && status != 8;
        switch (action) {
            case "accept":
            case "reject":
                if (!open || status == 2 || status == 3) return "task can't be " + action + "ed in status " + status;
                task.addProperty("status", "accept".equals(action) ? 6 : 8);
                return null;
            case "start":
                if (!open || status == 3) return "task can't be started in status " + status;
                task.addProperty("status", 2);
                task.addProperty("started_time", Store.now());
                JsonObject next = nextWaypoint(task);
                if (next != null) task.addProperty("active_way_point_id", Store.number(next, "id"));
                return null;
            case "cancel":
                if (!open) return "task is closed";
                task.addProperty("status", 7);
                task.addProperty("cancel_reason_id", Long.parseLong(text(body, "reason")));
                task.addProperty("cancel_reason", text(body, "custom_reason"));
                return null;
            default:
                return "unknown action " + action;
        }
    }

    /**
     * POST /api/tasks/{id}/way_points/{id}/checkin and /checkout, PUT /api/tasks/{id}/way_points/{id}
     * (the fields WayPointUpdatedDataFromApp sends).
     */
    private MockResponse waypointAction(long driverId, long taskId, long waypointId, String action, JsonObject body) {
        return store.changeTasks(tasks -> {
            JsonObject task = ownTask(tasks, driverId, taskId);
            JsonObject waypoint = task == null ? null : waypoint(task, waypointId);
            if (waypoint == null) return error(404, "no waypoint " + waypointId + " of task " + taskId);
            if ("update".equals(action)) {
                for (Map.Entry<String, JsonElement> field : body.entrySet()) waypoint.add(field.getKey(), field.getValue());
                return json(200, success());
            }
            String refusal = applyWaypointAction(task, waypoint, action);
            // the vehicle a customer arrives with, for the waypoint to find them
            if (refusal == null && body.has("vehicle")) waypoint.add("vehicle", body.get("vehicle"));
            return json(200, refusal == null ? success() : failure(null, refusal));
        });
    }

    /**
     * Arriving sets the waypoint's check-in time and the task's status 3; leaving checks it out and
     * makes the next open waypoint active, or finishes the task (status 4) after the last one.
     */
    private static String applyWaypointAction(JsonObject task, JsonObject waypoint, String action) {
        long status = Store.number(task, "status");
        if (status != 2 && status != 3 && !(status == 6 && "/checkin".equals(action))) return "task is not started";
        if (waypoint.has("done") && waypoint.get("done").getAsBoolean()) return "waypoint is done";
        if ("/checkin".equals(action)) {
            waypoint.addProperty("checkin_time", Store.now());
            task.addProperty("status", 3);
            task.addProperty("active_way_point_id", Store.number(waypoint, "id"));
            return null;
        }
        waypoint.addProperty("checkout_time", Store.now());
        waypoint.addProperty("done", true);
        JsonObject next = nextWaypoint(task);
        task.addProperty("status", next == null ? 4 : 2);
        if (next != null) task.addProperty("active_way_point_id", Store.number(next, "id"));
        if (next == null) task.addProperty("ended_time", Store.now());
        return null;
    }

    /** POST /api/tasks/mass_start {task_ids}, /api/way_points/mass_checkin and mass_checkout {way_point_ids}. */
    private MockResponse massAction(long driverId, JsonObject body, String idsKey, String action) {
        return store.changeTasks(tasks -> {
            for (JsonElement id : body.getAsJsonArray(idsKey)) {
                for (JsonObject task : tasks.values()) {
                    if (Store.number(task, "user_id") != driverId) continue;
                    if ("start".equals(action) && Store.number(task, "id") == id.getAsLong()) {
                        applyTaskAction(task, action, body);
                    }
                    JsonObject waypoint = "start".equals(action) ? null : waypoint(task, id.getAsLong());
                    if (waypoint != null) applyWaypointAction(task, waypoint, action);
                }
            }
            return json(200, success());
        });
    }

    /** PATCH /api/tasks/{id}: the fields given (extras, pricing) replace the task's. */
    private MockResponse patchTask(long driverId, long taskId, JsonObject body) {
        return store.changeTasks(tasks -> {
            JsonObject task = ownTask(tasks, driverId, taskId);
            if (task == null) return error(404, "no task " + taskId);
            for (Map.Entry<String, JsonElement> field : body.entrySet()) task.add(field.getKey(), field.getValue());
            return json(200, success());
        });
    }

    /**
     * POST /api/tasks//create_group {task_ids}: a new group task holding the tasks' waypoints and
     * items; the tasks stay, marked with their group leader. A long-process request (its
     * X-Request-Id) is done at once: its state says so when polled.
     */
    private MockResponse createGroup(long driverId, JsonObject body, String requestId) {
        return store.changeTasks(tasks -> {
            List<JsonObject> members = new ArrayList<>();
            for (JsonElement id : body.getAsJsonArray("task_ids")) {
                JsonObject member = ownTask(tasks, driverId, id.getAsLong());
                if (member == null) return json(200, failure(2, "no task " + id));
                members.add(member);
            }
            long leaderId = 0;
            for (long id : tasks.keySet()) leaderId = Math.max(leaderId, id);
            leaderId++;
            String uuid = UUID.randomUUID().toString();
            JsonObject leader = new JsonObject();
            leader.addProperty("id", leaderId);
            leader.addProperty("title", "Group of " + members.size());
            leader.addProperty("status", 1);
            leader.addProperty("user_id", driverId);
            leader.addProperty("group_uuid", uuid);
            leader.addProperty("group_leader_id", leaderId);
            JsonArray waypoints = new JsonArray();
            JsonArray items = new JsonArray();
            for (JsonObject member : members) {
                member.addProperty("group_uuid", uuid);
                member.addProperty("group_leader_id", leaderId);
                for (String key : new String[]{"way_points", "task_inventories"}) {
                    if (!member.has(key)) continue;
                    for (JsonElement element : member.getAsJsonArray(key)) {
                        JsonObject copy = element.getAsJsonObject().deepCopy();
                        copy.addProperty("task_id", leaderId);
                        if (key.equals("way_points")) copy.addProperty("position", waypoints.size() + 1);
                        (key.equals("way_points") ? waypoints : items).add(copy);
                    }
                }
            }
            leader.add("way_points", waypoints);
            leader.add("task_inventories", items);
            tasks.put(leaderId, leader);
            JsonObject json = success();
            json.add("task", leader.deepCopy());
            if (requestId != null) {
                JsonObject state = new JsonObject();
                state.addProperty("id", requestId);
                state.addProperty("type", 1);
                state.addProperty("state", 2);
                state.addProperty("progress", 1);
                state.add("data", json.deepCopy());
                store.putLongProcess(requestId, state);
            }
            return json(200, json);
        });
    }

    /** POST /api/tasks//delete_group {group_leader_task_id}: the group's tasks, on their own again. */
    private MockResponse deleteGroup(long driverId, JsonObject body) {
        long leaderId = body.get("group_leader_task_id").getAsLong();
        return store.changeTasks(tasks -> {
            JsonObject leader = ownTask(tasks, driverId, leaderId);
            if (leader == null) return json(200, failure(2, "no task " + leaderId));
            if (Store.number(leader, "group_leader_id") != leaderId) return json(200, failure(3, "not a group"));
            tasks.remove(leaderId);
            JsonArray ungrouped = new JsonArray();
            for (JsonObject task : tasks.values()) {
                if (Store.number(task, "group_leader_id") != leaderId) continue;
                task.remove("group_leader_id");
                task.remove("group_uuid");
                ungrouped.add(task.deepCopy());
            }
            JsonObject json = success();
            json.add("ungrouped_tasks", ungrouped);
            return json(200, json);
        });
    }

    /** GET /api/long_process?ids=[a,b]: the states of the long-process requests known. */
    private MockResponse longProcesses(String ids) {
        List<JsonObject> states = new ArrayList<>();
        for (String id : ids.replaceAll("[\\[\\]]", "").split(",")) {
            JsonObject state = store.longProcess(id.trim());
            if (state != null) states.add(state);
        }
        return list("long_process", states);
    }

    private static JsonObject ownTask(Map<Long, JsonObject> tasks, long driverId, long taskId) {
        JsonObject task = tasks.get(taskId);
        return task != null && Store.number(task, "user_id") == driverId ? task : null;
    }

    private static JsonObject waypoint(JsonObject task, long waypointId) {
        if (!task.has("way_points")) return null;
        for (JsonElement waypoint : task.getAsJsonArray("way_points")) {
            if (Store.number(waypoint.getAsJsonObject(), "id") == waypointId) return waypoint.getAsJsonObject();
        }
        return null;
    }

    /** The first waypoint by position that is not done, null when all are. */
    private static JsonObject nextWaypoint(JsonObject task) {
        JsonObject next = null;
        for (JsonElement element : task.getAsJsonArray("way_points")) {
            JsonObject waypoint = element.getAsJsonObject();
            boolean done = waypoint.has("done") && waypoint.get("done").getAsBoolean();
            if (!done && (next == null || Store.number(waypoint, "position") < Store.number(next, "position"))) next = waypoint;
        }
        return next;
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

    static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        if (text.isEmpty()) return new JsonObject();
        JsonElement json = JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static JsonObject success() {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        return json;
    }

    static JsonObject failure(Integer rc, String message) {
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
