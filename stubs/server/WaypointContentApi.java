// Test-time stand-in for the SDK's API server, its waypoint content part: inventory quantities,
// notes, images, forms and scans, as the SDK's TaskInventoryApiManager, NoteApiManager,
// WayPointApiManager and ScanApiManager send them. ApiServer hands it the signed-in requests; it
// answers from the Store.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static server.ApiServer.body;
import static server.ApiServer.text;
import static server.ApiServer.success;
import static server.ApiServer.failure;

final class WaypointContentApi {

    private static final Pattern INVENTORIES = Pattern.compile("/way_points/(\\d+)/inventories");
    /** notes, photos, signatures and forms (a form of an id is PATCHed). */
    private static final Pattern CONTENT =
            Pattern.compile("/tasks/(\\d+)/way_points/(\\d+)/(notes|photos|signatures|forms)(?:/(\\d+))?");

    /** The note type of each kind, as NoteData reads it. */
    private static final Map<String, String> NOTE_TYPES =
            Map.of("notes", "TaskNote", "photos", "TaskPhoto", "signatures", "Signature", "forms", "Form");

    private final Store store;

    WaypointContentApi(Store store) {
        this.store = store;
    }

    /** The answer to one of its endpoints, null when the request is none of them. */
    MockResponse answer(String method, String path, RecordedRequest request, Store.Session session) {
        long driverId = session.driver.id;
        if ("POST".equals(method) && "/scan".equals(path)) return scan(driverId, body(request));
        if ("POST".equals(method) && "/scan/take_ownership".equals(path)) {
            return takeOwnership(session, text(body(request), "scan_string"));
        }
        Matcher inventories = INVENTORIES.matcher(path);
        if (inventories.matches() && "PATCH".equals(method)) {
            return updateQuantities(driverId, Long.parseLong(inventories.group(1)), body(request));
        }
        Matcher content = CONTENT.matcher(path);
        if (content.matches() && ("POST".equals(method) || "PATCH".equals(method) && content.group(4) != null)) {
            long taskId = Long.parseLong(content.group(1));
            long wayPointId = Long.parseLong(content.group(2));
            if (!store.hasWaypoint(driverId, taskId, wayPointId)) {
                return ApiServer.json(404, failure(null, "no waypoint " + wayPointId + " of task " + taskId));
            }
            String kind = content.group(3);
            JsonObject entry = "photos".equals(kind) || "signatures".equals(kind) ? multipart(request) : body(request);
            entry.addProperty("task_id", taskId);
            entry.addProperty("way_point_id", wayPointId);
            entry.addProperty("user_id", driverId);
            entry.addProperty("type", NOTE_TYPES.get(kind));
            if (entry.has("data")) entry.add("note", entry.get("data"));
            return added(kind, store.addToWaypoint(kind, content.group(4) == null ? 0 : Long.parseLong(content.group(4)), entry));
        }
        return null;
    }

    /**
     * PATCH /api/way_points/{id}/inventories {inventories: [{id, task_inventory_id, quantity,
     * rejected_quantity}], comment}: the quantities of the waypoint's items.
     */
    private MockResponse updateQuantities(long driverId, long wayPointId, JsonObject body) {
        if (!store.hasWaypoint(driverId, 0, wayPointId)) return ApiServer.json(404, failure(null, "no waypoint " + wayPointId));
        for (JsonElement element : body.getAsJsonArray("inventories")) {
            JsonObject item = element.getAsJsonObject();
            store.setQuantities(wayPointId, Store.number(item, "task_inventory_id"),
                    (int) Store.number(item, "quantity"), (int) Store.number(item, "rejected_quantity"));
        }
        return ApiServer.json(200, success());
    }

    /** Notes, images and forms answer with the kept entry: {note} or, for a form, {form}. */
    private static MockResponse added(String kind, JsonObject entry) {
        JsonObject json = success();
        json.add("forms".equals(kind) ? "form" : "note", entry);
        return ApiServer.json(200, json);
    }

    /**
     * POST /api/scan {task_id, way_point_id, scan_string, type, manual_scan, task_inventory_id,
     * coc_type}: the scan is kept on the task; the item it names or whose scan string it matches is
     * marked scanned (unloaded for coc_type 3) and sent back as {task_inventory}.
     */
    private MockResponse scan(long driverId, JsonObject body) {
        if (!store.hasWaypoint(driverId, Store.number(body, "task_id"), Store.number(body, "way_point_id"))) {
            return ApiServer.json(404, failure(null, "no such waypoint"));
        }
        body.addProperty("user_id", driverId);
        JsonObject item = store.addScan(body);
        JsonObject json = success();
        if (item != null) json.add("task_inventory", item);
        return ApiServer.json(200, json);
    }

    /**
     * POST /api/scan/take_ownership {scan_string}: the task of the barcode (its external id or an
     * item's scan string) becomes the caller's, as the merchant's take-ownership settings allow:
     * rc 1 (not allowed) without allow_driver_to_take_ownership, or for an unassigned task without
     * allow_ownership_of_new_orders; rc 2 when no task has the barcode.
     */
    private MockResponse takeOwnership(Store.Session session, String barcode) {
        JsonObject configuration = session.merchant.configuration;
        JsonObject task = store.taskByBarcode(barcode);
        if (task == null) return ApiServer.json(200, failure(2, "no task for " + barcode));
        boolean newOrder = Store.number(task, "user_id") == 0;
        if (!flag(configuration, "allow_driver_to_take_ownership")
                || newOrder && !flag(configuration, "allow_ownership_of_new_orders")) {
            return ApiServer.json(200, failure(1, "taking ownership is not allowed"));
        }
        JsonObject json = success();
        json.add("task", store.assignTask(Store.number(task, "id"), session.driver.id));
        return ApiServer.json(200, json);
    }

    /** The text parts of a multipart body as properties, the file part as its name, type and base64 bytes. */
    private static JsonObject multipart(RecordedRequest request) {
        JsonObject entry = new JsonObject();
        // the SDK's boundary ("===" + millis + "===") is no token that okhttp's MediaType would parse
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(request.getHeader("Content-Type")));
        if (!boundary.find()) return entry;
        try (MultipartReader reader = new MultipartReader(new Buffer().write(request.getBody().readByteArray()), boundary.group(1))) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                String name = parameter(disposition, "name");
                if (parameter(disposition, "filename") == null) {
                    entry.addProperty(name, part.body().readUtf8());
                } else {
                    entry.addProperty("file_field", name);
                    entry.addProperty("content_type", part.headers().get("Content-Type"));
                    entry.addProperty("image", Base64.getEncoder().encodeToString(part.body().readByteArray()));
                }
            }
        } catch (IOException e) {
            entry.addProperty("error", e.getMessage());
        }
        return entry;
    }

    private static String parameter(String disposition, String key) {
        Matcher matcher = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(disposition);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static boolean flag(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }




}
