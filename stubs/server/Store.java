// Test-time stand-in for the SDK's API server: its in-memory data (drivers, merchants, sessions,
// shifts, tasks as the server's JSON, breaks, what drivers send for waypoints), seeded from stubs/server/data.json. ApiServer answers from it; tests read it through ApiServer.store().
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** All members are synchronized: the server answers on its own threads while a test reads. */
public final class Store {

    /** A driver account: its sign-in credentials, the user fields the SDK reads, its merchants. */
    public static final class Driver {
        public long id;
        public String name, email, password, phone, verificationCode;
        /** The token and secret pair of the token (QR code) login. */
        public String qrToken, qrSecret;
        public String oidcToken;
        public String status, subStatus, profileImage;
        public boolean admin, beta, debug;
        /** False for an account that may not sign in as a driver (the server answers rc 2). */
        public boolean driver = true;
        /** A locked account (the server answers rc 1). */
        public boolean locked;
        /** The uuids of the merchants the driver works for. */
        public List<String> merchants = new ArrayList<>();

        /** The "user" object of a login reply, as models/User.kt reads it, with the session's token. */
        JsonObject toUserJson(String accessToken) {
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("name", name);
            user.addProperty("phone", phone);
            user.addProperty("email", email);
            user.addProperty("status", status);
            user.addProperty("sub_status", subStatus);
            user.addProperty("profile_image", profileImage);
            user.addProperty("admin", admin);
            user.addProperty("beta", beta);
            user.addProperty("debug", debug);
            user.addProperty("authentication_token", accessToken);
            return user;
        }
    }

    /** A merchant, with the configuration its drivers get at login. */
    public static final class Merchant {
        public long id;
        public String uuid, name, region;
        /** 0 production, 1 test. */
        public int type;
        /** OpenID Connect configs; a merchant that has one signs its drivers in by SSO. */
        public JsonArray oidc;
        public JsonObject configuration = new JsonObject();

        /** An entry of a login reply's "merchants_data", as MerchantsLoginResponse reads it. */
        JsonObject toLoginJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("uuid", uuid);
            json.addProperty("name", name);
            json.addProperty("region", region);
            json.addProperty("type", type);
            if (oidc != null) json.add("oidc", oidc.deepCopy());
            return json;
        }

        /** The login reply's "configuration": the merchant's, with the "merchant" object it names. */
        JsonObject toConfigurationJson() {
            JsonObject json = configuration.deepCopy();
            JsonObject merchant = new JsonObject();
            merchant.addProperty("id", id);
            merchant.addProperty("uuid", uuid);
            merchant.addProperty("name", name);
            json.add("merchant", merchant);
            return json;
        }
    }

    /** A signed-in session: the access token issued at login, for one driver with one merchant. */
    public static final class Session {
        public final String accessToken;
        public final Driver driver;
        public final Merchant merchant;

        Session(String accessToken, Driver driver, Merchant merchant) {
            this.accessToken = accessToken;
            this.driver = driver;
            this.merchant = merchant;
        }
    }

    /** A driver's shift, on the device that started it; open while it has no end. */
    public static final class Shift {
        public long id, userId;
        public String deviceId, startShift, endShift;

        public boolean isOpen() {
            return endShift == null;
        }

        /** The "shift" object that Shift.java reads, told whether it is the asking device's. */
        JsonObject toJson(String askingDeviceId) {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("start_shift", startShift);
            json.addProperty("end_shift", endShift);
            json.addProperty("different_device_id", !deviceId.equals(askingDeviceId));
            return json;
        }
    }

    private static final class Seed {
        String defaultRegion;
        List<String> regions;
        List<Merchant> merchants;
        List<Driver> drivers;
        List<Shift> shifts = new ArrayList<>();
        List<JsonObject> tasks = new ArrayList<>();
        List<JsonObject> breaks = new ArrayList<>();
        Map<String, JsonObject> translations = new LinkedHashMap<>();
    }

    public final String defaultRegion;
    public final List<String> regions;
    private final Map<String, Merchant> merchants = new LinkedHashMap<>();
    private final Map<Long, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<String> verificationRequests = new ArrayList<>();
    private final List<String> passwordResetRequests = new ArrayList<>();
    private final List<Shift> shifts;
    /** The tasks by id, as the server's JSON: "user_id" is the driver they are assigned to. */
    private final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    private final List<JsonObject> breaks;
    private final Map<String, JsonObject> longProcesses = new LinkedHashMap<>();
    /** The app's strings by language code: {updated_at, strings}. */
    private final Map<String, JsonObject> translations;

    private Store(Seed seed) {
        defaultRegion = seed.defaultRegion;
        regions = seed.regions;
        for (Merchant merchant : seed.merchants) merchants.put(merchant.uuid, merchant);
        for (Driver driver : seed.drivers) drivers.put(driver.id, driver);
        shifts = seed.shifts;
        for (JsonObject task : seed.tasks) tasks.put(task.get("id").getAsLong(), task);
        breaks = seed.breaks;
        translations = seed.translations;
    }

    /** Now, as the server writes times. */
    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** The seed file, stubs/server/data.json under the project folder (Maven's basedir). */
    public static Path defaultDataFile() {
        return Paths.get(System.getProperty("basedir", "."), "stubs", "server", "data.json");
    }

    public static Store load(Path dataFile) throws IOException {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return new Store(gson.fromJson(reader, Seed.class));
        }
    }

    public synchronized List<Driver> drivers() {
        return new ArrayList<>(drivers.values());
    }

    public synchronized Driver driver(long id) {
        return drivers.get(id);
    }

    public synchronized Merchant merchant(String uuid) {
        return merchants.get(uuid);
    }

    /** The driver's merchants, in the order of the data file. */
    public synchronized List<Merchant> merchantsOf(Driver driver) {
        List<Merchant> result = new ArrayList<>();
        for (String uuid : driver.merchants) {
            Merchant merchant = merchants.get(uuid);
            if (merchant != null) result.add(merchant);
        }
        return result;
    }

    public synchronized Driver findByEmail(String email) {
        for (Driver driver : drivers.values()) {
            if (driver.email != null && driver.email.equalsIgnoreCase(email)) return driver;
        }
        return null;
    }

    /**
     * Matches on the digits; the request may give the number without its country prefix, as the
     * country code travels beside it.
     */
    public synchronized Driver findByPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.isEmpty()) return null;
        for (Driver driver : drivers.values()) {
            String own = driver.phone == null ? "" : driver.phone.replaceAll("\\D", "");
            if (own.equals(digits) || own.endsWith(digits)) return driver;
        }
        return null;
    }

    public synchronized Driver findByQrToken(String token, String secret) {
        for (Driver driver : drivers.values()) {
            if (driver.qrToken != null && driver.qrToken.equals(token) && driver.qrSecret != null && driver.qrSecret.equals(secret)) {
                return driver;
            }
        }
        return null;
    }

    public synchronized Driver findByOidcToken(String token) {
        for (Driver driver : drivers.values()) {
            if (driver.oidcToken != null && driver.oidcToken.equals(token)) return driver;
        }
        return null;
    }

    /** Issues a new access token for the driver with the merchant. */
    public synchronized Session openSession(Driver driver, Merchant merchant) {
        Session session = new Session(UUID.randomUUID().toString(), driver, merchant);
        sessions.put(session.accessToken, session);
        return session;
    }

    /** The session of an access token, null when it was never issued or was closed. */
    public synchronized Session session(String accessToken) {
        return accessToken == null ? null : sessions.get(accessToken);
    }

    /** The open sessions of a driver, oldest first. */
    public synchronized List<Session> sessionsOf(long driverId) {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.driver.id == driverId) result.add(session);
        }
        return result;
    }

    public synchronized boolean closeSession(String accessToken) {
        return sessions.remove(accessToken) != null;
    }

    /** The phones a verification code was sent to, in order. */
    public synchronized List<String> verificationRequests() {
        return new ArrayList<>(verificationRequests);
    }

    synchronized void addVerificationRequest(String phone) {
        verificationRequests.add(phone);
    }

    /** The emails a password reset link was sent to, in order. */
    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(passwordResetRequests);
    }

    synchronized void addPasswordResetRequest(String email) {
        passwordResetRequests.add(email);
    }

    /** The driver's open shift, else the last one, else null. */
    public synchronized Shift shiftOf(long driverId) {
        Shift last = null;
        for (Shift shift : shifts) {
            if (shift.userId != driverId) continue;
            if (shift.isOpen()) return shift;
            last = shift;
        }
        return last;
    }

    /** Starts a shift on the device, ending the driver's open one (a forced new shift). */
    public synchronized Shift startShift(long driverId, String deviceId) {
        Shift open = shiftOf(driverId);
        if (open != null && open.isOpen()) open.endShift = now();
        Shift shift = new Shift();
        for (Shift other : shifts) shift.id = Math.max(shift.id, other.id);
        shift.id++;
        shift.userId = driverId;
        shift.deviceId = deviceId;
        shift.startShift = now();
        shifts.add(shift);
        return shift;
    }

    public synchronized void endShift(Shift shift) {
        shift.endShift = now();
    }

    /** The driver's open tasks (not done, canceled or rejected), as the server's JSON. */
    public synchronized List<JsonObject> openTasksOf(long driverId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject task : tasks.values()) {
            long status = number(task, "status"), leader = number(task, "group_leader_id");
            boolean grouped = leader != 0 && leader != number(task, "id");
            if (number(task, "user_id") == driverId && status != 4 && status != 7 && status != 8 && !grouped) {
                result.add(task.deepCopy());
            }
        }
        return result;
    }

    /** The driver's tasks of the given ids, unknown ones left out. */
    public synchronized List<JsonObject> tasksOf(long driverId, List<String> ids) {
        List<JsonObject> result = new ArrayList<>();
        for (String id : ids) {
            JsonObject task = tasks.get(Long.parseLong(id));
            if (task != null && number(task, "user_id") == driverId) result.add(task.deepCopy());
        }
        return result;
    }

    /** A copy of the task's JSON, null for an unknown id. */
    public synchronized JsonObject task(long id) {
        JsonObject task = tasks.get(id);
        return task == null ? null : task.deepCopy();
    }

    /**
     * Adds or replaces a task, as a dispatcher would: the driver it is assigned to is told of a new
     * task or of the update, a driver it is taken from that it was removed.
     */
    public synchronized void putTask(JsonObject task) {
        JsonObject old = tasks.put(number(task, "id"), task);
        long driverId = number(task, "user_id");
        if (old != null && number(old, "user_id") != driverId) push(number(old, "user_id"), "task removed", taskId(old));
        push(driverId, old == null || number(old, "user_id") != driverId ? "new task" : "task update", task);
    }

    /**
     * Applies a change to the driver's tasks under the store's lock, with the tasks by id: the
     * change edits them in place, may add or remove tasks, and gives the answer's JSON.
     */
    public synchronized <T> T changeTasks(Function<Map<Long, JsonObject>, T> change) {
        return change.apply(tasks);
    }

    /** Remembers a long-process request's state (LongProcessResponse) under its request id. */
    public synchronized void putLongProcess(String requestId, JsonObject state) {
        longProcesses.put(requestId, state);
    }

    public synchronized JsonObject longProcess(String requestId) {
        JsonObject state = longProcesses.get(requestId);
        return state == null ? null : state.deepCopy();
    }

    /** The driver's breaks. */
    public synchronized List<JsonObject> breaksOf(long driverId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject json : breaks) {
            if (number(json, "user_id") == driverId) result.add(json.deepCopy());
        }
        return result;
    }

    // inventory, notes, images, forms and scans of the waypoints (WaypointContentApi)

    /** What drivers sent for each waypoint, by kind ("notes", "photos", "signatures", "forms"). */
    private final Map<String, List<JsonObject>> waypointContent = new LinkedHashMap<>();
    private long lastContentId = 9000;

    /** Whether the driver's task has the waypoint; any of the driver's tasks for task id 0. */
    public synchronized boolean hasWaypoint(long driverId, long taskId, long wayPointId) {
        for (JsonObject task : tasks.values()) {
            if (number(task, "user_id") != driverId || taskId != 0 && number(task, "id") != taskId) continue;
            for (JsonElement wayPoint : array(task, "way_points")) {
                if (number(wayPoint.getAsJsonObject(), "id") == wayPointId) return true;
            }
        }
        return false;
    }

    /** A copy of the inventory item of that id, null when no task has it. */
    public synchronized JsonObject inventoryItem(long id) {
        for (JsonObject task : tasks.values()) {
            for (JsonElement item : array(task, "task_inventories")) {
                if (number(item.getAsJsonObject(), "id") == id) return item.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    synchronized void setQuantities(long wayPointId, long itemId, int quantity, int rejectedQuantity) {
        for (JsonObject task : tasks.values()) {
            for (JsonElement element : array(task, "task_inventories")) {
                JsonObject item = element.getAsJsonObject();
                if (number(item, "id") == itemId && number(item, "way_point_id") == wayPointId) {
                    item.addProperty("quantity", quantity);
                    item.addProperty("rejected_quantity", rejectedQuantity);
                }
            }
        }
    }

    /** Keeps the entry with a new id, or in place of the one of [id]; returns a copy. */
    synchronized JsonObject addToWaypoint(String kind, long id, JsonObject entry) {
        List<JsonObject> entries = waypointContent.computeIfAbsent(kind + "/" + number(entry, "way_point_id"), k -> new ArrayList<>());
        entries.removeIf(old -> id != 0 && number(old, "id") == id);
        entry.addProperty("id", id != 0 ? id : ++lastContentId);
        entries.add(entry);
        return entry.deepCopy();
    }

    /** Copies of what drivers sent for the waypoint: kind is "notes", "photos", "signatures" or "forms". */
    public synchronized List<JsonObject> waypointContent(String kind, long wayPointId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject entry : waypointContent.getOrDefault(kind + "/" + wayPointId, new ArrayList<>())) {
            result.add(entry.deepCopy());
        }
        return result;
    }

    /**
     * Keeps the scan in its task's "scans"; the item it names (task_inventory_id, or inventory_id
     * for an unload) or whose scan string it matches on its waypoint is marked scanned, or unloaded
     * for coc_type 3. Returns a copy of that item, null when none.
     */
    synchronized JsonObject addScan(JsonObject scan) {
        JsonObject task = tasks.get(number(scan, "task_id"));
        if (task == null) return null;
        if (!task.has("scans")) task.add("scans", new JsonArray());
        task.getAsJsonArray("scans").add(scan);
        boolean unload = number(scan, "coc_type") == 3;
        long itemId = number(scan, unload ? "inventory_id" : "task_inventory_id");
        for (JsonElement element : array(task, "task_inventories")) {
            JsonObject item = element.getAsJsonObject();
            boolean named = itemId != 0 ? number(item, "id") == itemId
                    : number(item, "way_point_id") == number(scan, "way_point_id")
                    && scan.has("scan_string") && scan.get("scan_string").equals(item.get("scan_string"));
            if (!named) continue;
            if (unload) item.addProperty("coc_type", 3);
            else item.addProperty("scanned", true);
            return item.deepCopy();
        }
        return null;
    }

    /** The task whose external id or one of whose items' scan string is the barcode, null when none. */
    synchronized JsonObject taskByBarcode(String barcode) {
        for (JsonObject task : tasks.values()) {
            if (task.has("external_id") && task.get("external_id").getAsString().equals(barcode)) return task.deepCopy();
            for (JsonElement item : array(task, "task_inventories")) {
                JsonElement scanString = item.getAsJsonObject().get("scan_string");
                if (scanString != null && scanString.getAsString().equals(barcode)) return task.deepCopy();
            }
        }
        return null;
    }

    /** Assigns the task to the driver (an unassigned one becomes assigned); returns a copy. */
    synchronized JsonObject assignTask(long taskId, long driverId) {
        JsonObject task = tasks.get(taskId);
        task.addProperty("user_id", driverId);
        if (number(task, "status") == 0) task.addProperty("status", 1);
        return task.deepCopy();
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    // ---------------------------------------------------------------------------------------------
    // a dispatcher's changes, each pushed to the driver concerned as the realtime event the SDK reads

    /** Told of each change, as the realtime event of the driver concerned (see Realtime). */
    public interface Listener {
        void onEvent(long driverId, String event, JsonObject data);
    }

    private Listener listener = (driverId, event, data) -> { };
    private final Map<Long, JsonObject> runs = new LinkedHashMap<>();
    private final List<JsonObject> notes = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<Long, String> logsRequestedAt = new LinkedHashMap<>();
    private final Map<Long, List<byte[]>> logs = new LinkedHashMap<>();

    synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    private void push(long driverId, String event, JsonObject data) {
        if (driverId != 0) listener.onEvent(driverId, event, data == null ? null : data.deepCopy());
    }

    private static JsonObject taskId(JsonObject task) {
        JsonObject json = new JsonObject();
        json.addProperty("task_id", number(task, "id"));
        return json;
    }

    /** Takes a task away from its driver (deleted by a dispatcher). */
    public synchronized void removeTask(long taskId) {
        JsonObject task = tasks.remove(taskId);
        if (task != null) push(number(task, "user_id"), "task removed", taskId(task));
    }

    /** Cancels tasks at once with a reason ({id, other_text}); each driver is told of theirs. */
    public synchronized void cancelTasks(List<Long> taskIds, JsonObject reason) {
        Map<Long, JsonArray> byDriver = new LinkedHashMap<>();
        for (long id : taskIds) {
            JsonObject task = tasks.get(id);
            if (task == null) continue;
            task.addProperty("status", 7);
            byDriver.computeIfAbsent(number(task, "user_id"), driver -> new JsonArray()).add(id);
        }
        for (Map.Entry<Long, JsonArray> entry : byDriver.entrySet()) {
            JsonObject data = new JsonObject();
            data.add("task_ids", entry.getValue());
            data.add("cancellation_reason", reason);
            JsonObject json = new JsonObject();
            json.add("data", data);
            push(entry.getKey(), "mass remove", json);
        }
    }

    /** Adds a waypoint to its task ("task_id"), or changes the one of the same id. */
    public synchronized void putWaypoint(JsonObject waypoint) {
        JsonObject task = tasks.get(number(waypoint, "task_id"));
        if (task == null) return;
        if (!task.has("way_points")) task.add("way_points", new JsonArray());
        JsonArray waypoints = task.getAsJsonArray("way_points");
        for (int i = 0; i < waypoints.size(); i++) {
            if (number(waypoints.get(i).getAsJsonObject(), "id") == number(waypoint, "id")) {
                waypoints.set(i, waypoint);
                push(number(task, "user_id"), "waypoint updated", waypoint);
                return;
            }
        }
        waypoints.add(waypoint);
        push(number(task, "user_id"), "waypoint added", waypoint);
    }

    /** A dispatcher's note on a task's waypoint; the new note, with its id. */
    public synchronized JsonObject addNote(long taskId, long wayPointId, long authorId, String text) {
        JsonObject task = tasks.get(taskId);
        if (task == null) return null;
        JsonObject note = new JsonObject();
        note.addProperty("id", 9000 + notes.size() + 1);
        note.addProperty("type", "TaskNote");
        note.addProperty("task_id", taskId);
        note.addProperty("way_point_id", wayPointId);
        note.addProperty("user_id", authorId);
        note.addProperty("note", text);
        note.addProperty("created_at", now());
        notes.add(note);
        push(number(task, "user_id"), "new note", note);
        return note.deepCopy();
    }

    /** A note of the task, null when there is none of that id. */
    public synchronized JsonObject note(long taskId, long noteId) {
        for (JsonObject note : notes) {
            if (number(note, "task_id") == taskId && number(note, "id") == noteId) return note.deepCopy();
        }
        return null;
    }

    /** An admin's message to a driver; the message, with its id and send date. */
    public synchronized JsonObject sendAdminMessage(long driverId, String from, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("id", messages.size() + 1);
        json.addProperty("user_id", driverId);
        json.addProperty("message", message);
        json.addProperty("from_user", from);
        json.addProperty("send_date", now());
        messages.add(json);
        push(driverId, "employee announcement", json);
        return json.deepCopy();
    }

    /** Adds or replaces a break ("user_id" is its driver's). */
    public synchronized void putBreak(JsonObject json) {
        breaks.removeIf(other -> number(other, "id") == number(json, "id"));
        breaks.add(json);
        push(number(json, "user_id"), "actual break updated", json);
    }

    /** Adds or replaces a run ("user_id" is its driver's). */
    public synchronized void putRun(JsonObject run) {
        runs.put(number(run, "id"), run);
        push(number(run, "user_id"), "run updated", run);
    }

    /** Offers a task to a driver to grab, or broadcasts it. */
    public synchronized void offerTask(long driverId, JsonObject task, boolean broadcast) {
        tasks.put(number(task, "id"), task);
        push(driverId, broadcast ? "broadcasted task to grab" : "new task to grab", task);
    }

    /** Asks the task's driver to fetch it again. */
    public synchronized void requestRefresh(long taskId) {
        JsonObject task = tasks.get(taskId);
        if (task != null) push(number(task, "user_id"), "request refresh", taskId(task));
    }

    /** Changes the merchant's configuration; its signed-in drivers are told to fetch it again. */
    public synchronized void updateConfiguration(String merchantUuid, JsonObject changes) {
        Merchant merchant = merchants.get(merchantUuid);
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) merchant.configuration.add(entry.getKey(), entry.getValue());
        for (Session session : sessions.values()) {
            if (session.merchant == merchant) push(session.driver.id, "configuration updated", null);
        }
    }

    /** Asks the driver's device for its logs. */
    public synchronized void requestLogs(long driverId) {
        logsRequestedAt.put(driverId, now());
        push(driverId, "share logs", null);
    }

    /** When the driver's logs were last asked for, null when never. */
    public synchronized String logsRequestedAt(long driverId) {
        return logsRequestedAt.get(driverId);
    }

    synchronized void addLogs(long driverId, byte[] file) {
        logs.computeIfAbsent(driverId, id -> new ArrayList<>()).add(file);
    }

    /** The log files the driver's device sent, in order. */
    public synchronized List<byte[]> logsOf(long driverId) {
        return new ArrayList<>(logs.getOrDefault(driverId, new ArrayList<>()));
    }

    /** The strings of a language, {updated_at, strings}, null when there are none. */
    public synchronized JsonObject translation(String languageCode) {
        JsonObject json = translations.get(languageCode);
        return json == null ? null : json.deepCopy();
    }

    /** A number of the JSON, 0 when absent or null. */
    static long number(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    }
}
