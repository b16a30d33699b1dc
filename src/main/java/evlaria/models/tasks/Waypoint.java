/*
 * Models one stop of a delivery task. It can be built from server JSON, from stored database
 * values, from another waypoint or from an Android Parcel, and all these paths end in the main
 * field constructor. That constructor fills the fields, then derives the action rules map from the
 * six delivery confirmation codes and the readable copies of the four time strings. Inventory is
 * kept in several indexes (top-level items, every item by id, by inventory id, by group UUID, and
 * pending ids). Only addInventory, cacheInventoryItem, removeInventoryById and clearInventories
 * change these indexes, and they keep them consistent with each other. Time checks either compare
 * server-format strings with each other or convert a string to millis and subtract the time-zone
 * difference before comparing with the clock. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package evlaria.models.tasks;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evlaria.gson.util.GsonUtil;
import evlaria.logging.BringgLog;
import evlaria.models.Coordinates;
import evlaria.models.Customer;
import evlaria.models.DoneQuestion;
import evlaria.models.Inventory;
import evlaria.models.InventoryItem;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.WayPointUpdatedDataFromEvent;
import evlaria.models.WaypointUiData;
import evlaria.models.configuration.TaskAction;
import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.ActionRule;
import evlaria.models.enums.AddressType;
import evlaria.models.parsers.DoneQuestionParser;
import evlaria.util.LocationUtil;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;
import evlaria.util.ext.CompatExtensions;
import evlaria.util.ext.StringExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface is named by its full package because it shares the simple name Waypoint with this
 * class. Ordering through Comparable uses position only, while equality uses most of the stored
 * fields.
 */
public class Waypoint implements Comparable<Waypoint>, Parcelable, evlaria.models.Waypoint {

    private static final String TAG = "Waypoint";
    /**
     * The same precision is used by setLat, setLng and updateFromEvent, so incoming coordinates
     * are rounded the same way as stored ones before they are compared.
     */
    private static final int COORDINATE_PRECISION = 5;
    private static final boolean DEFAULT_ALLOW_EDITING_INVENTORY = true;
    private static final boolean DEFAULT_MUST_APPROVE_INVENTORY = false;
    private static final boolean DEFAULT_ALLOW_EDITING_ORIGINAL_QUANTITY = false;
    /**
     * Used when a delivery_confirmation_* key is missing from the JSON. buildRulesMap turns every
     * code, including this default, into an ActionRule through ActionRule.getById.
     */
    public static final int DEFAULT_DELIVERY_CONFIRMATION = 3;
    /**
     * Values that pickupDropOffOption can hold. Only DROP_OFF_TYPE is checked in this class, by
     * isInventoryItemsRejectionAllowed.
     */
    public static final int PICKUP_TYPE = 0;
    public static final int DROP_OFF_TYPE = 1;
    public static final int PICKUP_AND_DROP_OFF_TYPE = 2;
    public static final String PARAM_NAME_PICKUP_DROP_OFF_OPTION = "pickup_dropoff_option";
    private static final String PARAM_NAME_HAS_TO_LEAVE_BY = "has_to_leave_by";
    private static final String ALLOW_EDITING_PAYMENT = "allow_editing_payment";
    public static final boolean DEFAULT_VALID_PHONE = false;
    /**
     * 1 * 60 * 1000 = 60000 ms. It is subtracted from the ETA in getEtaWithBuffer and from the
     * time-window start in isTimeWindowStartPassed.
     */
    private static final long TIME_WINDOW_BUFFER = 1 * 60 * 1000;
    /**
     * Also 60000 ms. isEarlyToTimeWindow adds it to the current time, and isETAEarlyToTimeWindow
     * subtracts it from the window start.
     */
    public static final long TOO_EARLY_FOR_TIME_WINDOW_BUFFER_MILLIS = 60000;

    private final long id;
    private final long taskId;
    private final int position;

    private final String name;
    private String address;
    private String secondLineAddress;

    private final String borough;
    private final String city;
    private final String state;
    private final String zipCode;

    private final String district;
    private final String street;
    private final String houseNumber;

    private String scheduledAt;
    private final String title;
    private String phone;
    private String email;
    private boolean findMe;
    private final boolean silent;
    private final long customerId;
    /**
     * Stays null unless the JSON has a non-empty extra_customers array, the object is unparcelled,
     * or setExtraCustomers is called. getExtraCustomers turns null into an empty list.
     */
    private List<Customer> extraCustomers;
    private final boolean allowEditingInventory;
    private final boolean mustApproveInventory;
    /**
     * Three states: true, false, or null when the value was never supplied. serializeToDB writes
     * the column only when it is non-null, and the Parcel code writes it with writeValue so that
     * null survives.
     */
    private final Boolean allowEditingPayment;
    private boolean isPaid;
    private boolean isTipCollected;
    private final boolean allowEditingOriginalQuantity;
    /**
     * Each of these six codes becomes one TaskActionItem under the ActionRule that
     * ActionRule.getById returns for it (see buildRulesMap).
     */
    private final int deliveryConfirmationScan;
    private final int deliveryConfirmationNote;
    private final int deliveryConfirmationSignature;
    private final int deliveryConfirmationForm;
    private final int deliveryConfirmationPicture;
    private final int deliveryConfirmationCash;
    private String timeFormattedScheduledAt;
    private String companyName;
    private final boolean inventoryCommentAdded;
    /**
     * Null when the JSON value is missing or is not an Integer (see readOptionalInteger). The
     * Parcel code encodes null as -1.
     */
    private final Integer pickupDropOffOption;
    private final boolean validPhone;
    /**
     * Stored in millis, and 0 means not set. The JSON constructor and updateFromEvent both map an
     * absent value to 0.
     */
    private long hasToLeaveBy;
    /**
     * noEarlierThan and noLaterThan are server-format strings, and an empty string means absent.
     * hasTimeWindow requires both to be non-empty.
     */
    private String noEarlierThan;
    private String noLaterThan;
    /**
     * Null means no preference. isIgnoreAutoCheckIn and isIgnoreAutoCheckout return true only when
     * the value is explicitly false.
     */
    private final Boolean autoCheckIn;
    private Boolean autoCheckout;
    /**
     * These are readable copies of the time strings. Every setter of a time string refreshes its
     * copy, and updateFormattedTimes refreshes all four at once.
     */
    private String timeFormattedNoEarlierThan;
    private String timeFormattedNoLaterThan;
    /**
     * Never null. It comes from the ui_data member of the additional JSON, or is a default
     * instance when that member is missing.
     */
    @NonNull
    private final WaypointUiData waypointUiData;

    /**
     * Always stored after rounding by setLat and setLng.
     */
    private double lat;
    private double lng;
    /**
     * Null only when a Parcel carried -1. Every other constructor assigns a value.
     */
    private Status status;
    private long startedTime;
    private long checkinTime;
    private long checkoutTime;
    private Scan scanResult;
    /**
     * Set from the raw constructor arguments before rounding. getCoordinates does not return this
     * field; it builds a new object from the rounded lat and lng.
     */
    private Coordinates coordinates;
    @Nullable
    private Customer customer;

    /**
     * Starts as undefined. getAddressType and hasAddressType fall back to the customer's address
     * type while it stays undefined or null.
     */
    private AddressType addressType = AddressType.ADDRESS_TYPE_UNDEFINED;
    private String locationName;
    private String eta;
    private String timeFormattedETA;

    /**
     * A ConcurrentSkipListMap keeps notes sorted by ascending id. Local notes get negative ids
     * from generateNoteId, so they come before server notes in getNotes and getNoteIds.
     */
    @NonNull
    private final Map<Long, NoteData> notes = new ConcurrentSkipListMap<>();
    /**
     * Holds only items whose isRoot() is true, in insertion order. getInventories, writeToParcel,
     * equals and hashCode read this map, so sub-items reach the Parcel only through their roots.
     */
    @NonNull
    private final Map<Long, InventoryItem> topLevelInventoryById = Collections.synchronizedMap(new LinkedHashMap<Long, InventoryItem>());
    /**
     * Holds every cached item, roots and sub-items, keyed by getId(). getInventoryById,
     * getFlattenedInventoryList and the pricing recount after a removal read this map.
     */
    @NonNull
    private final Map<Long, InventoryItem> allInventoryById = Collections.synchronizedMap(new LinkedHashMap<Long, InventoryItem>());
    /**
     * Keyed by getInventoryId(), which is a different key from getId(). Unlike the two maps above,
     * it is a plain map without synchronization.
     */
    @NonNull
    private final Map<Long, InventoryItem> allInventoryByInventoryId = new LinkedHashMap<>();
    /**
     * Holds only items for which hasGroupUUID() is true. If two items share a UUID, the later one
     * replaces the earlier.
     */
    @NonNull
    private final Map<String, InventoryItem> allInventoryByGroupUUID = new HashMap<>();
    /**
     * The getId() values of items that were pending when cached. containsPickupInventory is true
     * while this set is not empty.
     */
    @NonNull
    private final Set<Long> allPendingInventoryIds = new HashSet<>();
    /**
     * Maps each ActionRule to its TaskActionItems. The LinkedHashMap keeps rules in first-seen
     * order, and the scan inside a rule follows FORM, SCAN, SIGNATURE, NOTE, PICTURE, CASH. The
     * map is rebuilt from scratch by buildRulesMap.
     */
    private Map<ActionRule, Collection<TaskActionItem>> rulesMap;
    @NonNull
    private final Set<DoneQuestion> doneQuestions = Collections.synchronizedSet(new HashSet<DoneQuestion>());
    @NonNull
    private final List<TaskActionItem> topLevelActionItems = new LinkedList<>();
    @NonNull
    private final List<TaskActionItem> remainingMandatoryActionItems = new LinkedList<>();
    private int clusterType;
    /**
     * Set to true only by the constructor that builds a waypoint from another waypoint with a new
     * id and task id.
     */
    private boolean isCluster;
    /**
     * Turned on by cacheInventoryItem when any cached item has a price. It is reset only by
     * clearInventories and by the recount in removeInventoryById.
     */
    private boolean hasInventoryPricing;

    public Waypoint(long id,
                    long taskId,
                    int position,
                    Status status,
                    double lat,
                    double lng,
                    String name,
                    String phone,
                    String email,
                    String address,
                    String secondLineAddress,
                    int addressType,
                    String locationName,
                    String scheduledAt,
                    String title,
                    long customerId,
                    Boolean silent,
                    long startedTime,
                    long arrivedAt,
                    long endedAt,
                    boolean inventoryCommentAdded,
                    boolean mustApproveInventory,
                    boolean allowEditingInventory,
                    @Nullable Boolean allowEditingPayment,
                    boolean allowEditingOriginalQuantity,
                    boolean findMe,
                    boolean isPaid,
                    boolean isTipCollected,
                    String eta,
                    int deliveryConfirmationScan,
                    int deliveryConfirmationNote,
                    int deliveryConfirmationSignature,
                    int deliveryConfirmationForm,
                    int deliveryConfirmationPicture,
                    int deliveryConfirmationCash,
                    String companyName,
                    Integer pickupDropOffOption,
                    String borough,
                    String city,
                    String state,
                    String zipCode,
                    boolean validPhone,
                    String district,
                    String street,
                    String houseNumber,
                    long hasToLeaveBy,
                    String noEarlierThan,
                    String noLaterThan,
                    Boolean autoCheckIn,
                    Boolean autoCheckout,
                    @NonNull String additionalDataJSON) {

        // A null or empty string gives an empty object. Otherwise Gson must parse it as a JSON
        // object: malformed text makes parseString throw, and a non-object value makes
        // getAsJsonObject throw.
        JsonObject additionalDataJsonObject = StringExtensions.isNullOrEmpty(additionalDataJSON)
              ? new JsonObject() : JsonParser.parseString(additionalDataJSON).getAsJsonObject();

        this.id = id;
        this.taskId = taskId;
        this.position = position;
        // setLat and setLng round the values, so stored coordinates never carry more digits than
        // COORDINATE_PRECISION allows.
        setLat(lat);
        setLng(lng);
        this.status = status;
        this.name = name;
        this.startedTime = startedTime;
        this.phone = phone;
        this.email = email;
        // Address parts are title-cased here, so values that arrive through the JSON constructor
        // (which already title-cases some of them) go through Utils.toTitleCase twice. Zip code,
        // name, phone and email are stored as given.
        this.address = Utils.toTitleCase(address);
        this.secondLineAddress = Utils.toTitleCase(secondLineAddress);
        // Converts the numeric id into the enum. The undefined value makes getAddressType defer to
        // the customer.
        this.addressType = AddressType.getAddressTypeById(addressType);
        this.locationName = Utils.toTitleCase(locationName);
        this.borough = Utils.toTitleCase(borough);
        this.city = Utils.toTitleCase(city);
        this.state = Utils.toTitleCase(state);
        this.zipCode = zipCode;
        this.district = Utils.toTitleCase(district);
        this.street = Utils.toTitleCase(street);
        this.houseNumber = Utils.toTitleCase(houseNumber);
        this.companyName = companyName;
        this.scheduledAt = scheduledAt;
        this.eta = eta;
        this.title = title;
        this.customerId = customerId;
        this.coordinates = new Coordinates(lat, lng);
        // silent is a Boolean parameter unboxed into a boolean field, so a null argument throws
        // NullPointerException.
        this.silent = silent;
        this.findMe = findMe;
        // The parameter names differ from the field names: endedAt becomes checkoutTime and
        // arrivedAt becomes checkinTime.
        this.checkoutTime = endedAt;
        this.checkinTime = arrivedAt;
        this.autoCheckIn = autoCheckIn;
        this.autoCheckout = autoCheckout;
        this.allowEditingInventory = allowEditingInventory;
        this.mustApproveInventory = mustApproveInventory;
        this.allowEditingPayment = allowEditingPayment;
        this.allowEditingOriginalQuantity = allowEditingOriginalQuantity;
        this.inventoryCommentAdded = inventoryCommentAdded;
        this.isPaid = isPaid;
        this.isTipCollected = isTipCollected;
        this.deliveryConfirmationScan = deliveryConfirmationScan;
        this.deliveryConfirmationNote = deliveryConfirmationNote;
        this.deliveryConfirmationSignature = deliveryConfirmationSignature;
        this.deliveryConfirmationForm = deliveryConfirmationForm;
        this.deliveryConfirmationPicture = deliveryConfirmationPicture;
        this.deliveryConfirmationCash = deliveryConfirmationCash;
        this.pickupDropOffOption = pickupDropOffOption;
        this.validPhone = validPhone;
        this.hasToLeaveBy = hasToLeaveBy;
        this.noEarlierThan = noEarlierThan;
        this.noLaterThan = noLaterThan;

        this.coordinates = new Coordinates(lat, lng);

        // JsonObject.get returns null when ui_data is absent, and a null result falls back to a
        // new WaypointUiData, so the final field is always set.
        final WaypointUiData data =
              GsonUtil.INSTANCE.fromJson(additionalDataJsonObject.get("ui_data"), WaypointUiData.class);
        this.waypointUiData = data != null ? data : new WaypointUiData();

        // These two calls must come after every delivery confirmation code and time string is
        // assigned, because both read those fields.
        buildRulesMap();
        updateFormattedTimes();
    }

    public Waypoint(@NonNull JSONObject jsonWayPoint) throws JSONException {
        this(jsonWayPoint, null);
    }

    public Waypoint(@NonNull JSONObject jsonWayPoint, @Nullable Customer customer)
          throws JSONException {
        // getLong("id") is the only required read: a missing id throws JSONException, and every
        // other key goes through an opt* call with a default. For string keys, a JSON null reads
        // back as the text "null" (JSONObject.NULL.toString()), and that text is mapped to "" or
        // 0. Status is set only to done or not_started from the JSON "done" flag. The key
        // delivery_confirmation_photo feeds the picture code. For automatic_checkin and
        // automatic_checkout, a missing key or JSON null gives null, and any other value gives a
        // non-null boolean. The whole object is passed as additionalDataJSON, so ui_data is read
        // from the same JSON.
        this(jsonWayPoint.getLong("id"),
              jsonWayPoint.optLong("task_id"),
              jsonWayPoint.optInt("position"),
              jsonWayPoint.optBoolean("done", false) ? Status.done : Status.not_started,
              jsonWayPoint.optDouble("lat", 0),
              jsonWayPoint.optDouble("lng", 0),
              jsonWayPoint.optString("name").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("name"),
              jsonWayPoint.optString("phone").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("phone"),
              jsonWayPoint.optString("email").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("email"),
              Utils.toTitleCase(
                    jsonWayPoint.optString("address").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("address")),
              Utils.toTitleCase(jsonWayPoint.optString("address_second_line").equals(JSONObject.NULL.toString())
                    ? "" : jsonWayPoint.optString("address_second_line")),
              jsonWayPoint.optInt("address_type", AddressType.ADDRESS_TYPE_UNDEFINED.getId()),
              jsonWayPoint.optString("location_name").equals(JSONObject.NULL.toString()) ? "" : Utils.toTitleCase(jsonWayPoint.optString("location_name")),
              jsonWayPoint.optString("scheduled_at").equals(JSONObject.NULL.toString()) ? "" : TimeUtil.AdjustTZForServerTimeString(jsonWayPoint.optString("scheduled_at")),
              JSONObject.NULL.toString().equals(jsonWayPoint.optString("title")) ? "" : Utils.capitalize(jsonWayPoint.optString("title")),
              jsonWayPoint.optLong("customer_id"),
              jsonWayPoint.optBoolean("silent"),
              jsonWayPoint.optString("start_time").equals(JSONObject.NULL.toString()) ? 0 : TimeUtil.getTimeFromServerDateString(jsonWayPoint.optString("start_time")),
              jsonWayPoint.optString("checkin_time").equals(JSONObject.NULL.toString()) ? 0 : TimeUtil.getTimeFromServerDateString(jsonWayPoint.optString("checkin_time")),
              jsonWayPoint.optString("checkout_time").equals(JSONObject.NULL.toString()) ? 0 : TimeUtil.getTimeFromServerDateString(jsonWayPoint.optString("checkout_time")),
              jsonWayPoint.optJSONArray("inventory_changes") != null && jsonWayPoint.optJSONArray("inventory_changes").length() > 0,
              jsonWayPoint.optBoolean("must_approve_inventory", DEFAULT_MUST_APPROVE_INVENTORY),
              jsonWayPoint.optBoolean("allow_editing_inventory", DEFAULT_ALLOW_EDITING_INVENTORY),
              readOptionalBoolean(jsonWayPoint, ALLOW_EDITING_PAYMENT),
              jsonWayPoint.optBoolean("allow_editing_original_quantity", DEFAULT_ALLOW_EDITING_ORIGINAL_QUANTITY),
              jsonWayPoint.optBoolean("find_me", false),
              jsonWayPoint.optBoolean("is_paid"),
              jsonWayPoint.optBoolean("is_tip_collected"),
              jsonWayPoint.optString("eta").equals(JSONObject.NULL.toString()) ? "" : TimeUtil.AdjustTZForServerTimeString(jsonWayPoint.optString("eta")),
              jsonWayPoint.optInt("delivery_confirmation_scan", DEFAULT_DELIVERY_CONFIRMATION),
              jsonWayPoint.optInt("delivery_confirmation_note", DEFAULT_DELIVERY_CONFIRMATION),
              jsonWayPoint.optInt("delivery_confirmation_signature", DEFAULT_DELIVERY_CONFIRMATION),
              jsonWayPoint.optInt("delivery_confirmation_form", DEFAULT_DELIVERY_CONFIRMATION),
              jsonWayPoint.optInt("delivery_confirmation_photo", DEFAULT_DELIVERY_CONFIRMATION),
              jsonWayPoint.optInt("delivery_confirmation_cash", DEFAULT_DELIVERY_CONFIRMATION),
              jsonWayPoint.optString("company_name").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("company_name"),
              readOptionalInteger(jsonWayPoint, PARAM_NAME_PICKUP_DROP_OFF_OPTION),
              Utils.toTitleCase(jsonWayPoint.optString("borough").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("borough")),
              Utils.toTitleCase(jsonWayPoint.optString("city").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("city")),
              Utils.toTitleCase(jsonWayPoint.optString("state").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("state")),
              jsonWayPoint.optString("zipcode").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("zipcode"),
              jsonWayPoint.optBoolean("phone_available", DEFAULT_VALID_PHONE),
              Utils.toTitleCase(jsonWayPoint.optString("district").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("district")),
              Utils.toTitleCase(jsonWayPoint.optString("street").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("street")),
              Utils.toTitleCase(jsonWayPoint.optString("house_number").equals(JSONObject.NULL.toString()) ? "" : jsonWayPoint.optString("house_number")),
              jsonWayPoint.optString(PARAM_NAME_HAS_TO_LEAVE_BY).equals(JSONObject.NULL.toString()) ? 0 : TimeUtil.getTimeFromServerDateString(jsonWayPoint.optString(PARAM_NAME_HAS_TO_LEAVE_BY)),
              jsonWayPoint.optString("no_earlier_than").equals(JSONObject.NULL.toString()) ? "" : TimeUtil.AdjustTZForServerTimeString(jsonWayPoint.optString("no_earlier_than")),
              jsonWayPoint.optString("no_later_than").equals(JSONObject.NULL.toString()) ? "" : TimeUtil.AdjustTZForServerTimeString(jsonWayPoint.optString("no_later_than")),
              jsonWayPoint.isNull("automatic_checkin") ? null : readOptionalBoolean(jsonWayPoint, "automatic_checkin"),
              jsonWayPoint.isNull("automatic_checkout") ? null : readOptionalBoolean(jsonWayPoint, "automatic_checkout"),
              jsonWayPoint.toString());

        // A customer parsed from this waypoint's own "customer" node replaces the default customer
        // passed in.
        this.customer = parseCustomer(jsonWayPoint, customer);
        final JSONArray extraCustomers = jsonWayPoint.optJSONArray("extra_customers");

        // extraCustomers stays null when the array is missing or empty. Entries that are not JSON
        // objects are logged and skipped, so the list can be shorter than the array.
        if (extraCustomers != null && extraCustomers.length() > 0) {
            this.extraCustomers = new ArrayList<>();

            for (int i = 0; i < extraCustomers.length(); i++) {
                final JSONObject extraCustomerJSON = extraCustomers.optJSONObject(i);
                if (extraCustomerJSON == null) {
                    BringgLog.error(TAG, "error parsing extra customer, extra_customers=" + extraCustomers);
                    continue;
                }

                final Customer extraCustomer = Customer.fromJSON(extraCustomerJSON);
                this.extraCustomers.add(extraCustomer);
            }
        }

        // At this point the inventory indexes are still empty, so inventory-level done questions
        // stay in doneQuestions until restoreInventoryQuestions finds their items.
        this.doneQuestions.addAll(DoneQuestionParser.INSTANCE.parse(jsonWayPoint));
    }

    public Waypoint(long id, long taskId, Status status, @NonNull Waypoint waypoint) {
        // Values are copied through getters, so the clone receives the resolved address type and
        // location name, including any customer fallback. The position is forced to 0. An empty
        // additionalDataJSON gives a default WaypointUiData. Notes, inventory and done questions
        // are not copied.
        this(id,
              taskId,
              0,
              status,
              waypoint.getLat(),
              waypoint.getLng(),
              waypoint.getName(),
              waypoint.getPhone(),
              waypoint.getEmail(),
              waypoint.getAddress(),
              waypoint.getSecondLineAddress(),
              waypoint.getAddressType().getId(),
              waypoint.getLocationName(),
              waypoint.getScheduledAt(),
              waypoint.getTitle(),
              waypoint.getCustomerId(),
              waypoint.isSilent(),
              waypoint.getStartedTime(),
              waypoint.getCheckinTime(),
              waypoint.getCheckoutTime(),
              waypoint.isInventoryCommentAdded(),
              waypoint.isMustApproveInventory(),
              waypoint.isAllowEditingInventory(),
              waypoint.isAllowEditingPayment(),
              waypoint.isAllowEditingOriginalQuantity(),
              waypoint.isFindMe(),
              waypoint.isPaid(),
              waypoint.isTipCollected(),
              waypoint.getETA(),
              waypoint.getDeliveryConfirmationScan(),
              waypoint.getDeliveryConfirmationNote(),
              waypoint.getDeliveryConfirmationSignature(),
              waypoint.getDeliveryConfirmationForm(),
              waypoint.getDeliveryConfirmationPicture(),
              waypoint.getDeliveryConfirmationCash(),
              waypoint.getCompanyName(),
              waypoint.getPickupDropOffOption(),
              waypoint.getBorough(),
              waypoint.getCity(),
              waypoint.getState(),
              waypoint.getZipCode(),
              waypoint.hasValidPhoneToContact(),
              waypoint.getDistrict(),
              waypoint.getStreet(),
              waypoint.getHouseNumber(),
              waypoint.getHasToLeaveBy(),
              waypoint.getNoEarlierThan(),
              waypoint.getNoLaterThan(),
              waypoint.isAutoCheckIn(),
              waypoint.isAutoCheckout(),
              ""
        );

        // The customer reference is shared with the source waypoint, not copied.
        this.isCluster = true;
        this.customer = waypoint.getCustomer();
    }

    /**
     * Returns a value only when the stored object is an Integer. For example, {"k": 1} gives 1,
     * while {"k": "1"}, {"k": null} and a missing key all give null.
     */
    @Nullable
    public static Integer readOptionalInteger(@NonNull JSONObject jsonObject, @NonNull String key) {
        if (jsonObject.has(key)) {
            final Object value = jsonObject.opt(key);
            return (value instanceof Integer) ? (Integer) value : null;
        }

        return null;
    }

    /**
     * A missing key, a JSON null and false all give false, and the result is never null. So
     * waypoints built from JSON always hold a non-null allowEditingPayment.
     */
    public static boolean readOptionalBoolean(@NonNull JSONObject jsonObject, @NonNull String key) {
        // optBoolean also accepts the strings "true" and "false", so {"k": "true"} gives true.
        return jsonObject.has(key)
               && !jsonObject.optString(key).equals(JSONObject.NULL.toString())
               && jsonObject.optBoolean(key);
    }

    public Waypoint(long id,
                    long taskId,
                    int position,
                    double lat,
                    double lng,
                    String name,
                    String address,
                    String secondLineAddress,
                    int addressType,
                    String locationName,
                    String scheduledAt,
                    String title,
                    long customerId,
                    int status,
                    String phone,
                    @Nullable Customer customer,
                    Collection<NoteData> notes,
                    boolean silent,
                    long startedTime,
                    long checkinTime,
                    long checkoutTime,
                    boolean inventoryCommentAdded,
                    boolean mustApproveInventory,
                    boolean allowEditingInventory,
                    @Nullable Boolean allowEditingPayment,
                    boolean allowEditingOriginalQuantity,
                    boolean findMe,
                    boolean isPaid,
                    boolean isTipCollected,
                    String eta,
                    int deliveryConfirmationScan,
                    int deliveryConfirmationNote,
                    int deliveryConfirmationSignature,
                    int deliveryConfirmationForm,
                    int deliveryConfirmationPicture,
                    int deliveryConfirmationCash,
                    String companyName,
                    Integer pickupDropOffOption,
                    String borough,
                    String city,
                    String state,
                    String zipCode,
                    boolean validPhone,
                    String district,
                    String street,
                    String houseNumber,
                    long hasToLeaveBy,
                    String noEarlierThan,
                    String noLaterThan,
                    String email,
                    Collection<DoneQuestion> doneQuestions,
                    @NonNull String additionalDataJSON) {
        // The integer status goes through Status.getFromTaskStatus. Auto check-in and auto
        // check-out have no parameter here and become null.
        this(id,
              taskId,
              position,
              Status.getFromTaskStatus(status),
              lat,
              lng,
              name,
              phone,
              email,
              address,
              secondLineAddress,
              addressType,
              locationName,
              scheduledAt,
              title,
              customerId,
              silent,
              startedTime,
              checkinTime,
              checkoutTime,
              inventoryCommentAdded,
              mustApproveInventory,
              allowEditingInventory,
              allowEditingPayment,
              allowEditingOriginalQuantity,
              findMe,
              isPaid,
              isTipCollected,
              eta,
              deliveryConfirmationScan,
              deliveryConfirmationNote,
              deliveryConfirmationSignature,
              deliveryConfirmationForm,
              deliveryConfirmationPicture,
              deliveryConfirmationCash,
              companyName,
              pickupDropOffOption,
              borough,
              city,
              state,
              zipCode,
              validPhone,
              district,
              street,
              houseNumber,
              hasToLeaveBy,
              noEarlierThan,
              noLaterThan,
              null, null, additionalDataJSON);

        // Notes with the same id collapse to the last one in iteration order.
        if (notes != null) {
            for (final NoteData note : notes) {
                this.notes.put(note.getId(), note);
            }
        }

        if (doneQuestions != null) {
            this.doneQuestions.addAll(doneQuestions);
        }

        // This assignment replaces any customer set earlier, and buildRulesMap rebuilds the map
        // the main constructor already built. Inventory questions move only onto items already
        // present in allInventoryById; the others stay in doneQuestions.
        this.customer = customer;
        buildRulesMap();
        restoreInventoryQuestions();
    }

    @VisibleForTesting
    public Waypoint(@NonNull Waypoint waypoint) {
        // Goes through the database-style constructor, so the copy gets new note and done-question
        // collections that hold the same element objects. It gets default UI data and null auto
        // check-in and check-out values. It does not get the inventory, extra customers, action
        // lists, scan result or cluster fields.
        this(
              waypoint.id,
              waypoint.taskId,
              waypoint.position,
              waypoint.lat,
              waypoint.lng,
              waypoint.name,
              waypoint.getAddress(),
              waypoint.secondLineAddress,
              waypoint.getAddressType().getId(),
              waypoint.getLocationName(),
              waypoint.getScheduledAt(),
              waypoint.title,
              waypoint.customerId,
              waypoint.getStatus(),
              waypoint.phone,
              waypoint.customer,
              waypoint.getNotes(),
              waypoint.isSilent(),
              waypoint.startedTime,
              waypoint.checkinTime,
              waypoint.checkoutTime,
              waypoint.inventoryCommentAdded,
              waypoint.mustApproveInventory,
              waypoint.allowEditingInventory,
              waypoint.allowEditingPayment,
              waypoint.allowEditingOriginalQuantity,
              waypoint.findMe,
              waypoint.isPaid,
              waypoint.isTipCollected,
              waypoint.getETA(),
              waypoint.deliveryConfirmationScan,
              waypoint.deliveryConfirmationNote,
              waypoint.deliveryConfirmationSignature,
              waypoint.deliveryConfirmationForm,
              waypoint.deliveryConfirmationPicture,
              waypoint.deliveryConfirmationCash,
              waypoint.companyName,
              waypoint.pickupDropOffOption,
              waypoint.borough,
              waypoint.city,
              waypoint.state,
              waypoint.zipCode,
              waypoint.hasValidPhoneToContact(),
              waypoint.district,
              waypoint.street,
              waypoint.houseNumber,
              waypoint.hasToLeaveBy,
              waypoint.getNoEarlierThan(),
              waypoint.getNoLaterThan(),
              waypoint.email,
              waypoint.getDoneQuestions(),
              ""
        );
    }


    @Nullable
    public final Customer parseCustomer(@Nullable JSONObject waypointJSON, @Nullable Customer customer) {
        final String CUSTOMER_NODE = "customer";
        // If the node exists but is not an object, getJSONObject throws. The exception is logged
        // and the customer passed in is returned unchanged. The same customer is returned when the
        // node is absent.
        if (waypointJSON.has(CUSTOMER_NODE)) {
            try {
                customer = Customer.fromJSON(waypointJSON.getJSONObject(CUSTOMER_NODE));
            } catch (JSONException e) {
                BringgLog.nonFatal("waypoint creation", "parse customer: " + e.getMessage() + "; task: " + taskId + "waypoint: " + id, e);
                String waypointFailedParseCustomer = "waypoint with id: " + id + " failed to parse customer";
            }
        }

        return customer;
    }

    @NonNull
    public static List<Waypoint> parseJsonWayPoints(@Nullable JSONArray jsonWayPoints,
                                                    Customer defaultCustomer,
                                                    long taskId) {
        // A null array gives an empty list. A JSONException on any element ends the loop, and the
        // method returns the waypoints parsed before that element.
        final List<Waypoint> result = new ArrayList<Waypoint>();
        if (jsonWayPoints == null) {
            return result;
        }
        try {
            for (int i = 0; i < jsonWayPoints.length(); i++) {
                final JSONObject jsonWayPoint = jsonWayPoints.optJSONObject(i);
                result.add(new Waypoint(jsonWayPoint, defaultCustomer));
            }
        } catch (JSONException e) {
            BringgLog.nonFatal("task creation", "failed to parse waypoint: " + e.getMessage() + "; task: " + taskId, e);
            return result;
        }

        return result;
    }

    /**
     * Reads must match writeToParcel field for field. If one read is moved, every value after it
     * is read into the wrong field.
     */
    public Waypoint(@NonNull Parcel in) {
        this.id = in.readLong();
        this.taskId = in.readLong();
        this.position = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.secondLineAddress = in.readString();
        this.borough = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.zipCode = in.readString();
        this.district = in.readString();
        this.street = in.readString();
        this.houseNumber = in.readString();
        this.scheduledAt = in.readString();
        this.title = in.readString();
        this.phone = in.readString();
        this.customer = in.readParcelable(Customer.class.getClassLoader());
        this.extraCustomers = in.createTypedArrayList(Customer.CREATOR);
        this.customerId = in.readLong();
        setLat(in.readDouble());
        setLng(in.readDouble());
        this.coordinates = in.readParcelable(Coordinates.class.getClassLoader());
        final int tmpStatus = in.readInt();
        // -1 stands for a null status. Any other value is used as an ordinal into Status.values().
        this.status = tmpStatus == -1 ? null : Status.values()[tmpStatus];
        this.startedTime = in.readLong();
        this.checkinTime = in.readLong();
        this.checkoutTime = in.readLong();
        this.silent = in.readByte() != 0;
        this.autoCheckIn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.autoCheckout = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.allowEditingInventory = in.readByte() != 0;
        this.mustApproveInventory = in.readByte() != 0;
        this.allowEditingPayment = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.allowEditingOriginalQuantity = in.readByte() != 0;
        this.eta = in.readString();

        ArrayList<NoteData> notes = new ArrayList<>();
        in.readList(notes, NoteData.class.getClassLoader());
        for (NoteData note : notes) {
            this.notes.put(note.getId(), note);
        }

        // allowEditingInventory, mustApproveInventory and allowEditingOriginalQuantity are read
        // before this point, so that addInventory stamps the correct behaviour flags on each item.
        // Only top-level items were written; setInventory rebuilds the other indexes from them.
        final ArrayList<InventoryItem> elements = new ArrayList<>();
        in.readList(elements, InventoryItem.class.getClassLoader());
        setInventory(elements);

        this.inventoryCommentAdded = in.readByte() != 0;
        this.scanResult = in.readParcelable(Scan.class.getClassLoader());
        this.findMe = in.readByte() != 0;
        this.isPaid = in.readByte() != 0;
        this.isTipCollected = in.readByte() != 0;
        this.deliveryConfirmationForm = in.readInt();
        this.deliveryConfirmationScan = in.readInt();
        this.deliveryConfirmationSignature = in.readInt();
        this.deliveryConfirmationNote = in.readInt();
        this.deliveryConfirmationPicture = in.readInt();
        this.deliveryConfirmationCash = in.readInt();
        // -1 is decoded back to null, matching how writeToParcel encodes a missing option.
        final int pickupDropOffOptionValue = in.readInt();
        this.pickupDropOffOption = pickupDropOffOptionValue == -1 ? null : pickupDropOffOptionValue;
        this.validPhone = in.readInt() != 0;

        this.hasToLeaveBy = in.readLong();
        this.noEarlierThan = in.readString();
        this.noLaterThan = in.readString();

        this.email = in.readString();

        // A count is read first, followed by that many done questions.
        final int doneQuestionsAmount = in.readInt();

        for (int i = 0; i < doneQuestionsAmount; i++) {
            this.doneQuestions.add(in.<DoneQuestion>readParcelable(DoneQuestion.class.getClassLoader()));
        }

        // Runs after the delivery confirmation codes and the four time strings have been read,
        // because both calls depend on them.
        buildRulesMap();
        updateFormattedTimes();
        this.isCluster = (in.readByte() != 0);
        this.waypointUiData = in.readParcelable(WaypointUiData.class.getClassLoader());
        final ArrayList<TaskActionItem> topLevelActionItems = new ArrayList<>();
        in.readList(topLevelActionItems, TaskActionItem.class.getClassLoader());
        setTopLevelActions(topLevelActionItems);
        final ArrayList<TaskActionItem> remainingMandatoryActionItems = new ArrayList<>();
        in.readList(remainingMandatoryActionItems, TaskActionItem.class.getClassLoader());
        setRemainingMandatoryActions(remainingMandatoryActionItems);
        this.companyName = in.readString();
        this.locationName = in.readString();
        this.addressType = AddressType.getAddressTypeById(in.readInt());
        this.clusterType = in.readInt();
    }

    /**
     * Adds the item to every index that applies. An item with an id already present replaces the
     * earlier one in the id maps. The pricing flag can only be turned on here, never off.
     */
    public final void cacheInventoryItem(@NonNull InventoryItem inventoryItem) {
        long inventoryId = inventoryItem.getId();
        allInventoryById.put(inventoryId, inventoryItem);
        allInventoryByInventoryId.put(inventoryItem.getInventoryId(), inventoryItem);

        if (inventoryItem.isPending()) {
            allPendingInventoryIds.add(inventoryId);
        }

        if (inventoryItem.hasPrice()) {
            hasInventoryPricing = true;
        }

        final String groupUUID = inventoryItem.getGroupUUID();
        if (inventoryItem.hasGroupUUID()) {
            allInventoryByGroupUUID.put(groupUUID, inventoryItem);
        }

    }

    public final void buildRulesMap() {
        // Each call starts a fresh map, so codes changed since the last build are picked up. For
        // example, if the form and note codes map to the same rule R, then R holds {FORM,
        // TAKE_NOTE} in that order.
        rulesMap = new LinkedHashMap<>();

        addActionRule(rulesMap, ActionRule.getById(deliveryConfirmationForm), TaskAction.FORM);
        addActionRule(rulesMap, ActionRule.getById(deliveryConfirmationScan), TaskAction.TAKE_SCAN);
        addActionRule(rulesMap, ActionRule.getById(deliveryConfirmationSignature), TaskAction.TAKE_SIGNATURE);
        addActionRule(rulesMap, ActionRule.getById(deliveryConfirmationNote), TaskAction.TAKE_NOTE);
        addActionRule(rulesMap, ActionRule.getById(deliveryConfirmationPicture), TaskAction.TAKE_PICTURE);
        addActionRule(rulesMap, ActionRule.getById(deliveryConfirmationCash), TaskAction.TAKE_CASH);
    }

    public final void addActionRule(@NonNull Map<ActionRule, Collection<TaskActionItem>> rulesMap, @NonNull ActionRule actionRule, @NonNull TaskAction taskAction) {
        // Gets or creates the set for the rule. A LinkedHashSet keeps items in insertion order and
        // drops an item equal to one already present.
        Collection<TaskActionItem> items = rulesMap.get(actionRule);
        items = items == null ? new LinkedHashSet<TaskActionItem>() : items;
        items.add(new TaskActionItem(taskAction.staticId(), taskAction, actionRule));
        rulesMap.put(actionRule, items);
    }

    /**
     * Refreshes all four readable copies from the current strings. The constructors call it after
     * the time fields are set.
     */
    public final void updateFormattedTimes() {
        timeFormattedScheduledAt = TimeUtil.getReadableDateFormatMinutes(scheduledAt);
        timeFormattedNoEarlierThan = TimeUtil.getReadableDateFormatMinutes(noEarlierThan);
        timeFormattedNoLaterThan = TimeUtil.getReadableDateFormatMinutes(noLaterThan);
        timeFormattedETA = TimeUtil.getReadableDateFormatMinutes(eta);
    }

    // region getters  and setters

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLng() {
        return lng;
    }

    @Override
    public boolean isFindMe() {
        return findMe;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    /**
     * Only checked_in counts here. isStarted also counts checked_in as started.
     */
    @Override
    public boolean isCheckedIn() {
        return status == Status.checked_in;
    }

    @Override
    public boolean isStarted() {
        return status == Status.started || status == Status.checked_in;
    }

    @Override
    public boolean isDone() {
        return status == Status.done;
    }

    @Override
    public @Nullable
    Boolean isAutoCheckIn() {
        return autoCheckIn;
    }

    @Override
    public @Nullable
    Boolean isAutoCheckout() {
        return autoCheckout;
    }

    /**
     * Empty gives 0. Otherwise the server string is converted to millis and the time-zone
     * difference is subtracted, which is the same conversion wasDue and isEarlyToTimeWindow use
     * before comparing with System.currentTimeMillis().
     */
    @Override
    public long getTimeWindowStart() {
        String noEarlierThan = getNoEarlierThan();
        if (StringExtensions.isNullOrEmpty(noEarlierThan)) {
            return 0L;
        }
        return TimeUtil.getTimeFromServerDateString(noEarlierThan) - TimeUtil.getTimeZoneDifferenceInMillis();
    }

    @Override
    public long getTimeWindowEnd() {
        String noLaterThan = getNoLaterThan();
        if (StringExtensions.isNullOrEmpty(noLaterThan)) {
            return 0L;
        }
        return TimeUtil.getTimeFromServerDateString(noLaterThan) - TimeUtil.getTimeZoneDifferenceInMillis();
    }


    /**
     * Uses the same conversion as getTimeWindowStart, and also returns 0 when the ETA string is
     * empty.
     */
    @Override
    public long getEtaTime() {
        String eta = getETA();
        if (StringExtensions.isNullOrEmpty(eta)) {
            return 0L;
        }
        return TimeUtil.getTimeFromServerDateString(eta) - TimeUtil.getTimeZoneDifferenceInMillis();
    }

    @Override
    public long getScheduledTime() {
        String scheduledAt = getScheduledAt();
        if (StringExtensions.isNullOrEmpty(scheduledAt)) {
            return 0L;
        }
        return TimeUtil.getTimeFromServerDateString(scheduledAt) - TimeUtil.getTimeZoneDifferenceInMillis();
    }

    /**
     * A null preference gives false; only an explicit false gives true.
     */
    @Override
    public boolean isIgnoreAutoCheckout() {
        return autoCheckout != null && !autoCheckout;
    }

    @Override
    public boolean isIgnoreAutoCheckIn() {
        return autoCheckIn != null && !autoCheckIn;
    }

    @Override
    public boolean hasValidPhoneToContact() {
        return validPhone;
    }

    @Override
    public long getHasToLeaveBy() {
        return hasToLeaveBy;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String getSecondLineAddress() {
        return secondLineAddress;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getEmail() { return email; }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getCustomerId() {
        return customerId;
    }

    @Override
    public long getStartedTime() {
        return startedTime;
    }

    @Override
    public long getCheckinTime() {
        return checkinTime;
    }

    @Override
    public long getCheckoutTime() {
        return checkoutTime;
    }

    @Override
    public boolean isInventoryCommentAdded() {
        return inventoryCommentAdded;
    }

    @Override
    public boolean isMustApproveInventory() {
        return mustApproveInventory;
    }

    @Override
    public boolean isAllowEditingInventory() {
        return allowEditingInventory;
    }

    @Override
    public @Nullable
    Boolean isAllowEditingPayment() {
        return allowEditingPayment;
    }

    @Override
    public boolean isAllowEditingOriginalQuantity() {
        return allowEditingOriginalQuantity;
    }

    @Override
    public boolean isPaid() {
        return isPaid;
    }

    @Override
    public boolean isTipCollected() {
        return isTipCollected;
    }

    @Override
    public int getDeliveryConfirmationCash() {
        return deliveryConfirmationCash;
    }

    @Override
    public int getDeliveryConfirmationForm() {
        return deliveryConfirmationForm;
    }

    @Override
    public int getDeliveryConfirmationNote() {
        return deliveryConfirmationNote;
    }

    @Override
    public int getDeliveryConfirmationPicture() {
        return deliveryConfirmationPicture;
    }

    @Override
    public int getDeliveryConfirmationScan() {
        return deliveryConfirmationScan;
    }

    @Override
    public int getDeliveryConfirmationSignature() {
        return deliveryConfirmationSignature;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public @Nullable
    Integer getPickupDropOffOption() {
        return pickupDropOffOption;
    }

    @Override
    public String getBorough() {
        return borough;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getZipCode() {
        return zipCode;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public String getStreet() {
        return street;
    }

    @Override
    public String getHouseNumber() {
        return houseNumber;
    }

    @Override
    public @Nullable
    String getAddress() {
        return address;
    }

    /**
     * Falls back to the customer's address type when the waypoint's own type is null or undefined.
     * The result is undefined when neither has one.
     */
    @Override
    public @NonNull
    AddressType getAddressType() {
        if (addressType == null || addressType == AddressType.ADDRESS_TYPE_UNDEFINED) {
            final boolean customerHasAddressType = customer != null && customer.hasAddressType();
            return customerHasAddressType ? customer.getAddressType() : AddressType.ADDRESS_TYPE_UNDEFINED;
        }
        return addressType;
    }

    /**
     * The waypoint's own name wins. If it is empty, the customer's name is used, and the method
     * returns "" rather than null when there is neither.
     */
    @Override
    public @NonNull
    String getLocationName() {
        if (!TextUtils.isEmpty(locationName)) {
            return locationName;
        }

        final boolean customerHasLocationName = customer != null && customer.hasLocationName();

        return customerHasLocationName ? customer.getLocationName() : "";
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

    public String getNoEarlierThan() {
        return noEarlierThan;
    }

    public String getNoLaterThan() {
        return noLaterThan;
    }

    public String getETA() {
        return eta;
    }

    /**
     * Returns a snapshot of the top-level items, so later changes to the inventory are not
     * reflected in a list already returned.
     */
    @Override
    public @NonNull
    List<InventoryItem> getInventories() {
        return hasInventories()
              ? Collections.unmodifiableList(new ArrayList<>(topLevelInventoryById.values()))
              : Collections.<InventoryItem>emptyList();
    }

    /**
     * Looks only at top-level items. getFlattenedInventoryList uses this check too, so a waypoint
     * whose cached items are all non-root reports no inventory.
     */
    public boolean hasInventories() {
        return !topLevelInventoryById.isEmpty();
    }

    public void addInventory(@NonNull InventoryItem inventoryItem) {
        if (inventoryItem == null) {
            BringgLog.error("WayPoint.addInventory", id + " null inventory");
            return;
        }

        // Every item in the flattened tree receives this waypoint's editing and approval flags
        // before anything is indexed.
        final List<InventoryItem> subInventories = inventoryItem.flatten();

        for (final InventoryItem inv : subInventories) {
            inv.setInventoryBehavior(allowEditingInventory, mustApproveInventory, allowEditingOriginalQuantity);
        }

        final long inventoryId = inventoryItem.getId();

        final InventoryItem existingInventory = getInventoryById(inventoryId);

        // markInventoryQuestionsDone looks the item up by id, so it must run before
        // cacheInventoryItem replaces the cached entry with the new item.
        if (existingInventory != null) {
            //inventory item exists - update it
            markInventoryQuestionsDone(inventoryItem);
        }

        // Only roots become top-level entries, but all items are cached in the id, inventory-id,
        // pending and group indexes.
        if (inventoryItem.isRoot()) {
            topLevelInventoryById.put(inventoryId, inventoryItem);
        }

        cacheInventoryItem(inventoryItem);

        if (inventoryItem.hasSubInventory()) {
            for (InventoryItem subInv : subInventories) {
                cacheInventoryItem(subInv);
            }
        }
    }

    /**
     * Clearing first makes this a full replacement, and it also resets the pricing flag.
     */
    public void setInventory(@NonNull List<InventoryItem> inventory) {
        clearInventories();
        for (InventoryItem inventoryItem : inventory) {
            addInventory(inventoryItem);
        }
    }

    public void addNote(@NonNull NoteData note) {
        // An existing note with the same id is kept. updateNote is the call that overwrites.
        CompatExtensions.putIfAbsentCompat(notes, note.getId(), note);
    }

    public void updateNote(@NonNull NoteData noteData) {
        notes.put(noteData.getId(), noteData);
    }

    public void removeNote(long noteId) {
        notes.remove(noteId);
    }

    /**
     * Generate a negative id for a new note
     */
    public long generateNoteId() {
        // For example, nextInt() = 5 gives -(1 + 5) = -6, and nextInt() = -7 gives -(1 + 7) = -8.
        return -(1 + Math.abs(new Random().nextInt()));
    }

    public void setScanResult(Scan scanResult) {
        this.scanResult = scanResult;
    }

    public void setPhone(String value) {
        phone = value;
    }

    public Scan getScanResult() {
        return scanResult;
    }

    public @Nullable
    InventoryItem getInventoryById(long id) {
        return allInventoryById.get(id);
    }

    public @Nullable
    InventoryItem getInventoryByInventoryId(long id) {
        return allInventoryByInventoryId.get(id);
    }

    public @Nullable
    InventoryItem getInventoryByGroupUUID(String groupUUID) {
        return allInventoryByGroupUUID.get(groupUUID);
    }

    /**
     * True when the waypoint has its own location name, or when it has none and the customer has
     * one.
     */
    public boolean hasLocationName() {
        final boolean customerHasLocationName = customer != null && customer.hasLocationName();
        return TextUtils.isEmpty(locationName) ? customerHasLocationName : true;
    }

    public void setEmail(String email) { this.email = email; }

    @VisibleForTesting
    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    /**
     * Mirrors getAddressType: the customer is consulted only while the waypoint's own type is null
     * or undefined.
     */
    public boolean hasAddressType() {
        final boolean customerHasAddressType = customer != null && customer.hasAddressType();
        return addressType == null || addressType == AddressType.ADDRESS_TYPE_UNDEFINED ? customerHasAddressType : true;
    }

    @Override
    public @NonNull
    String getExtendedAddress() {
        // Empty parts are skipped. For example, address "12 Main St" with city "Springfield", zip
        // "12345" and no borough or state gives "12 Main St, Springfield, 12345".
        final StringBuilder builder = new StringBuilder();
        builder.append(address);
        if (!TextUtils.isEmpty(borough)) {
            builder.append(", ").append(borough);
        }
        if (!TextUtils.isEmpty(city)) {
            builder.append(", ").append(city);
        }
        if (!TextUtils.isEmpty(state)) {
            builder.append(", ").append(state);
        }
        if (!TextUtils.isEmpty(zipCode)) {
            builder.append(", ").append(zipCode);
        }

        return builder.toString();
    }

    public String getTimeFormattedScheduledAt() {
        return timeFormattedScheduledAt;
    }

    public String getTimeFormattedNoEarlierThan() {
        return timeFormattedNoEarlierThan;
    }

    public String getTimeFormattedNoLaterThan() {
        return timeFormattedNoLaterThan;
    }

    public String getTimeFormattedETA() {
        return timeFormattedETA;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public @NonNull
    String getCustomerName() {
        return customer == null ? "" : TextUtils.isEmpty(customer.getName()) ? "" : customer.getName();
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setAutoCheckout(Boolean autoCheckout) {
        this.autoCheckout = autoCheckout;
    }

    /**
     * The setters for scheduledAt and the ETA refresh their readable copies, so the two stay in
     * step.
     */
    public void setScheduledAt(String scheduledAt) {
        this.scheduledAt = scheduledAt;
        timeFormattedScheduledAt = TimeUtil.getReadableDateFormatMinutes(scheduledAt);
    }

    public void setEtaString(String eta) {
        this.eta = eta;
        timeFormattedETA = TimeUtil.getReadableDateFormatMinutes(eta);
    }

    /**
     * Converts millis to the server string format and stores it through setEtaString.
     */
    public void setEta(long eta) {
        setEtaString(TimeUtil.getDateAsServerFormat(eta));
    }

    @Override
    public @Nullable
    Customer getCustomer() {
        return customer;
    }

    /**
     * Both note views are copies in ascending id order, and both are empty when there are no
     * notes.
     */
    public @NonNull
    Collection<? extends Long> getNoteIds() {
        return hasNotes() ? new ArrayList<>(notes.keySet()) : Collections.<Long>emptyList();
    }

    public @NonNull
    Collection<NoteData> getNotes() {
        return hasNotes() ? new ArrayList<>(notes.values()) : Collections.<NoteData>emptyList();
    }

    @Override
    public boolean hasNotes() {
        return !notes.isEmpty();
    }

    @Override
    public boolean isCustomerSmsAllowed() {
        return customer != null && customer.canSendSms();
    }

    @Override
    public @NonNull
    WaypointUiData getUiData() {
        return waypointUiData;
    }

    public @Nullable
    NoteData getNoteById(long noteId) {
        return notes.get(noteId);
    }

    public boolean getInventoryCommentAdded() {
        return inventoryCommentAdded;
    }

    /**
     * Rounding happens on every write, so equals and updateFromEvent compare rounded values.
     */
    public void setLat(double lat) {
        this.lat = Utils.round(lat, COORDINATE_PRECISION);
    }

    public void setLng(double lng) {
        this.lng = Utils.round(lng, COORDINATE_PRECISION);
    }

    /**
     * Prefers scheduledAt. noEarlierThan is used only when both ends of the time window are set,
     * and "" is returned otherwise.
     */
    public String getScheduledOrEarliestTime() {
        if (hasScheduledAt()) {
            return scheduledAt;
        } else if (hasTimeWindow()) {
            return noEarlierThan;
        } else {
            return "";
        }
    }

    public void setClusterType(int clusterType) {
        this.clusterType = clusterType;
    }

    public boolean isClusterTypeTwo() {
        return clusterType == 2;
    }

    /**
     * Declaration order matters: next() and toTaskStatus() both work from ordinal().
     */
    public enum Status {
        not_started, started, checked_in, done;

        @NonNull
        public static Status getFromTaskStatus(int taskStatus) {
            // Task status codes: 2 maps to started, 3 to checked_in, 4 and 7 to done, and any
            // other code to not_started.
            switch (taskStatus) {
                case 2:
                    return started;
                case 3:
                    return checked_in;
                case 4:
                case 7:
                    return done;
                default:
                    return not_started;
            }
        }

        /**
         * Returns the following constant in declaration order. Calling it on done, the last
         * constant, throws ArrayIndexOutOfBoundsException.
         */
        public Status next() {
            return values()[ordinal() + 1];
        }

        /**
         * Maps back to codes 1 to 4. The round trip loses information: 7 becomes done, which
         * converts back to 4, and 6 becomes not_started, which converts back to 1.
         */
        public int toTaskStatus() {
            switch (ordinal()) {
                case 1:
                    return 2;
                case 2:
                    return 3;
                case 3:
                    return 4;
                default:
                    return 1;
            }
        }
    }

    /**
     * Copies the new item's done question ids onto the cached item with the same id. If no such
     * item is cached, it logs and changes nothing.
     */
    public void markInventoryQuestionsDone(@NonNull InventoryItem newInventoryItem) {
        final Set<Long> newInventoryDoneQuestionIds = newInventoryItem.getDoneQuestionIds();

        final InventoryItem existingInvItem = getInventoryById(newInventoryItem.getId());

        if (existingInvItem == null) {
            BringgLog.error(TAG, "updated task doesn't contain cached inventory item, " +
                  "taskId=" + newInventoryItem.getTaskId() + ", waypointId=" + newInventoryItem.getWayPointId() + ", inventoryId=" + newInventoryItem.getId());
            return;
        }

        for (Long doneQuestionId : newInventoryDoneQuestionIds) {
            existingInvItem.markQuestionAsDone(doneQuestionId);
        }
    }

    /**
     * Uses the waypoint name when it is not empty. Otherwise it joins the customer name and the
     * company name with ", ", giving for example "<customer>, <company>", one of them alone, or ""
     * when both are empty.
     */
    @NonNull
    public String getContactDisplayName() {
        String displayName = getName();

        if (TextUtils.isEmpty(displayName)) {
            final StringBuilder sb = new StringBuilder();
            final String customerName = customer != null && !TextUtils.isEmpty(customer.getName()) ?
                  customer.getName() : null;

            if (customerName != null) {
                sb.append(customerName);
            }

            final String companyName = getCompanyName();
            if (!TextUtils.isEmpty(companyName)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(companyName);
            }

            displayName = sb.toString();
        }

        return displayName;
    }

    /**
     * Empties every inventory index together. The pricing flag is reset because no cached item
     * remains.
     */
    public void clearInventories() {
        hasInventoryPricing = false;
        allInventoryById.clear();
        topLevelInventoryById.clear();
        allPendingInventoryIds.clear();
        allInventoryByInventoryId.clear();
        allInventoryByGroupUUID.clear();
    }

    public void removeInventoryById(long id) {
        // Removal from allInventoryById comes first, so when the recursion below visits an id a
        // second time, remove returns null and the branch ends.
        final InventoryItem removedItem = allInventoryById.remove(id);

        if (removedItem != null) {
            topLevelInventoryById.remove(id);
            allPendingInventoryIds.remove(id);
            allInventoryByInventoryId.remove(removedItem.getInventoryId());
            allInventoryByGroupUUID.remove(removedItem.getGroupUUID());

            // Each flattened sub-item is removed through the same method, so it leaves every index
            // too.
            final List<InventoryItem> itemSubInventories = removedItem.flatten();
            boolean hasPriceInRemovedItem = removedItem.hasPrice();
            for (InventoryItem subInv : itemSubInventories) {
                removeInventoryById(subInv.getId());
                if (subInv.hasPrice()) {
                    hasPriceInRemovedItem = true;
                }
            }

            // Pricing is recounted only when the removed subtree held a priced item. The flag
            // stays true if any remaining item still has a price.
            if (hasPriceInRemovedItem) {
                hasInventoryPricing = false;
                for (InventoryItem invItem : allInventoryById.values()) {
                    if (invItem.hasPrice()) {
                        hasInventoryPricing = true;
                        break;
                    }
                }
            }
        }
    }

    public boolean hasInventoryPricing() {
        return hasInventoryPricing;
    }

    /**
     * True when at least one top-level item is fully applied. It is false when there is no
     * inventory.
     */
    public boolean hasApprovedInventory() {
        if (!hasInventories()) {
            return false;
        }

        for (Inventory inventory : getInventories()) {
            if (inventory.isFullyApplied()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checked only when approval is required and inventory exists. It returns true at the first
     * top-level item that still has remaining quantity, and logs that item's tree.
     */
    public boolean hasUnApprovedInventory() {
        if (!isMustApproveInventory()) {
            return false;
        }

        if (!hasInventories()) {
            return false;
        }

        // A synchronizedMap requires a manual lock on the map while iterating its views, or
        // concurrent changes could break the loop.
        synchronized (topLevelInventoryById) {
            for (final InventoryItem topLevelInventory : topLevelInventoryById.values()) {
                final boolean hasRemainingQty = topLevelInventory.hasRemainingQty();
                if (hasRemainingQty) {
                    BringgLog.error("INVENTORY_APPLY_CHECK",
                          "remaining item=" + topLevelInventory.flatten());
                    return true;
                }
            }
        }

        return false;
    }


    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    /**
     * Checks every flattened item. An empty inventory gives true.
     */
    public boolean allItemsAssigned() {
        List<InventoryItem> inventoryList = getFlattenedInventoryList();

        for (InventoryItem item : inventoryList) {
            if (!item.hasAssignedScan())
                return false;
        }

        return true;
    }

    /**
     * Both setters copy the caller's collection, so later changes by the caller do not reach this
     * waypoint.
     */
    public void setTopLevelActions(@NonNull Collection<TaskActionItem> actions) {
        topLevelActionItems.clear();
        topLevelActionItems.addAll(actions);
    }

    public void setRemainingMandatoryActions(@NonNull Collection<TaskActionItem> actions) {
        remainingMandatoryActionItems.clear();
        remainingMandatoryActionItems.addAll(actions);
    }

    @Override
    public @NonNull
    Collection<TaskActionItem> getTopLevelActions() {
        return Collections.unmodifiableList(topLevelActionItems);
    }

    @Override
    public @NonNull
    Collection<TaskActionItem> getRemainingMandatoryActions() {
        return Collections.unmodifiableList(remainingMandatoryActionItems);
    }

    @Override
    public int getStatus() {
        return status.toTaskStatus();
    }

    /**
     * For example, setStatus(2) while startedTime is 0 stamps the current time, and a later
     * setStatus(2) leaves that time as it is. Code 6 becomes not_started and clears all three
     * times. Code 7 becomes done but does not stamp checkoutTime, because only code 4 does.
     */
    public void setStatus(int status) {
        this.status = Status.getFromTaskStatus(status);
        if (status == 2 && startedTime == 0) {
            this.startedTime = System.currentTimeMillis();
        } else if (status == 3 && checkinTime == 0) {
            this.checkinTime = System.currentTimeMillis();
        } else if (status == 4 && checkoutTime == 0) {
            this.checkoutTime = System.currentTimeMillis();
        } else if (status == 6) {
            this.startedTime = 0;
            this.checkinTime = 0;
            this.checkoutTime = 0;
        }
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public void setTipCollected() {
        isTipCollected = true;
    }

    /**
     * Returns a new object from the rounded coordinates on each call.
     */
    public Coordinates getCoordinates() {
        return new Coordinates(lat, lng);
    }

    @Override
    public @NonNull
    List<Customer> getExtraCustomers() {
        // When a list is set, the same list object is returned, not a copy.
        return extraCustomers != null ? extraCustomers : Collections.<Customer>emptyList();
    }

    public void setExtraCustomers(@NonNull List<Customer> extraCustomers) {
        this.extraCustomers = extraCustomers;
    }

    @NonNull
    public Collection<TaskActionItem> getMandatoryRulesSet() {
        // If the map is null it is built on demand before it is read.
        if (rulesMap == null) {
            Log.e(TAG, "getMandatoryRulesSet: rulesMap is null");
            buildRulesMap();
        }

        final Map<ActionRule, Collection<TaskActionItem>> rulesMap = Collections.unmodifiableMap(this.rulesMap);
        final Collection<TaskActionItem> mandatoryRuleSet = new LinkedHashSet<>();

        // Collects the items of every mandatory rule in map order. The LinkedHashSet removes
        // duplicates across rules.
        for (Map.Entry<ActionRule, Collection<TaskActionItem>> entry : rulesMap.entrySet()) {
            if (entry.getKey().isMandatory())
                mandatoryRuleSet.addAll(entry.getValue());
        }

        return mandatoryRuleSet;
    }

    public @Nullable
    Collection<TaskActionItem> getNonMandatoryRulesSet() {
        if (rulesMap == null) {
            Log.e(TAG, "getMandatoryRulesSet: rulesMap is null");
            buildRulesMap();
        }

        final Map<ActionRule, Collection<TaskActionItem>> rulesMap = Collections.unmodifiableMap(this.rulesMap);
        final Collection<TaskActionItem> nonMandatoryRuleSet = new LinkedHashSet<>();

        // A rule for which both isMandatory() and isNonMandatory() are false adds items to neither
        // set.
        for (Map.Entry<ActionRule, Collection<TaskActionItem>> entry : rulesMap.entrySet()) {
            if (entry.getKey().isNonMandatory()) {
                nonMandatoryRuleSet.addAll(entry.getValue());
            }
        }

        return nonMandatoryRuleSet;
    }

    public boolean containsPickupInventory() {
        return !allPendingInventoryIds.isEmpty();
    }

    //region Time methods
    public boolean hasMissingDetails() {
        // True when the extended address is empty, when there is neither a scheduled time nor a
        // full time window, or when either coordinate fails LocationUtil.isValidCoordinate.
        return TextUtils.isEmpty(getExtendedAddress()) ||
              (TextUtils.isEmpty(getScheduledAt()) && !hasTimeWindow()) ||
              !hasValidCoordinates();
    }

    public boolean hasValidCoordinates() {
        return LocationUtil.isValidCoordinate(getLat()) && LocationUtil.isValidCoordinate(getLng());
    }

    @Override
    public boolean hasTimeWindow() {
        return !TextUtils.isEmpty(getNoEarlierThan()) &&
              !TextUtils.isEmpty(getNoLaterThan());
    }

    /**
     * This function will give you the eta with time zone difference, so It will be possible to
     * to compare it to no earlier than and no later than
     */
    public String getEtaWithBuffer() {
        // For example, an ETA of 10:05:00 becomes 10:04:00 before it is turned back into a server
        // string with the time-zone difference added. Comparisons of these strings are lexical, so
        // both sides must use the same server format.
        final long timeOfWaypointWithoutBuffer =
              TimeUtil.getTimeFromServerDateString(getETA()) - TIME_WINDOW_BUFFER;
        final String waypointEtaWithBufferAsServerFormat =
              TimeUtil.getDateAsServerFormat(timeOfWaypointWithoutBuffer);
        return TimeUtil.addTZDifferenceForServerTimeString(waypointEtaWithBufferAsServerFormat);
    }

    public boolean isETALateToTimeWindow() {
        // Late means the ETA minus one minute sorts after noLaterThan. Ignoring the time-zone
        // shift, a window ending at 10:00 with an ETA of 10:00:30 is not late, while an ETA of
        // 10:02 is.
        return hasETA() && hasTimeWindow() && getEtaWithBuffer().compareTo(getNoLaterThan()) > 0;
    }

    public boolean isEarlyToTimeWindow() {
        // Early means now plus 60 s is still before the window start. With a start of 10:00, now =
        // 09:58:30 gives 09:59:30 < 10:00, which is early. Now = 09:59:30 gives 10:00:30, which is
        // not early.
        if (hasTimeWindow()) {
            final long timeWindowTimeWithoutBuffer = TimeUtil.getTimeFromServerDateString(getNoEarlierThan())
                  - TimeUtil.getTimeZoneDifferenceInMillis();
            final long now = System.currentTimeMillis();
            return now + TOO_EARLY_FOR_TIME_WINDOW_BUFFER_MILLIS < timeWindowTimeWithoutBuffer;
        }
        return false;
    }

    public boolean isETAEarlyToTimeWindow() {
        // Compares the ETA string with the window start minus 60 s, converted back to a server
        // string with the time-zone difference added.
        return hasETA() && hasTimeWindow() && getETA().
              compareTo(TimeUtil.addTZDifferenceForServerTimeString(TimeUtil.getDateAsServerFormat(TimeUtil.getTimeFromServerDateString(getNoEarlierThan()) -
                    TOO_EARLY_FOR_TIME_WINDOW_BUFFER_MILLIS))) < 0;
    }

    public boolean isETADelayed() {
        // Delayed means the scheduled time sorts before the ETA minus one minute, with both values
        // as server strings.
        return hasETA() && hasScheduledAt() && getScheduledAt().compareTo(getEtaWithBuffer()) < 0;
    }

    public boolean isETALateWithoutTimeWindow() {
        return hasETA() && !hasTimeWindow() && getScheduledAt().compareTo(getEtaWithBuffer()) < 0;
    }
    // endregion

    public void updateWayPointByData(@NonNull WayPointUpdatedDataFromApp wayPointUpdatedDataFromAppModel) {
        // Only the fields the update carries are applied. The time-window values arrive in millis
        // and are stored as server strings, and their readable copies are refreshed at the same
        // time.
        if (wayPointUpdatedDataFromAppModel.hasFormattedAddress()) {
            setAddress(wayPointUpdatedDataFromAppModel.getFormattedAddress());
        }

        if (wayPointUpdatedDataFromAppModel.hasSecondLineAddress()) {
            this.secondLineAddress = wayPointUpdatedDataFromAppModel.getSecondLineAddress();
        }

        if (wayPointUpdatedDataFromAppModel.hasStartTimeWindow()) {
            noEarlierThan = TimeUtil.getDateAsServerFormat(wayPointUpdatedDataFromAppModel.getStartTimeWindow());
            timeFormattedNoEarlierThan = TimeUtil.getReadableDateFormatMinutes(noEarlierThan);
        }

        if (wayPointUpdatedDataFromAppModel.hasEndTimeWindow()) {
            noLaterThan = TimeUtil.getDateAsServerFormat(wayPointUpdatedDataFromAppModel.getEndTimeWindow());
            timeFormattedNoLaterThan = TimeUtil.getReadableDateFormatMinutes(noLaterThan);
        }

        if (wayPointUpdatedDataFromAppModel.hasCustomerEmail()) {
            email = wayPointUpdatedDataFromAppModel.getCustomerEmail();
        }

        if (wayPointUpdatedDataFromAppModel.hasCustomerPhone()) {
            phone = wayPointUpdatedDataFromAppModel.getCustomerPhone();
        }

        // Both coordinates are written through the rounding setters.
        if (wayPointUpdatedDataFromAppModel.hasLatLng()) {
            setLat(wayPointUpdatedDataFromAppModel.getLat());
            setLng(wayPointUpdatedDataFromAppModel.getLng());
        }
    }

    // moves inventory done questions onto their inventory items and drops them from the waypoint set
    public void restoreInventoryQuestions() {
        if (doneQuestions.isEmpty()) {
            return;
        }

        final Iterator<DoneQuestion> iterator = doneQuestions.iterator();
        while (iterator.hasNext()) {
            final DoneQuestion doneQuestion = iterator.next();
            // A question with a null inventory id, or whose item is not cached, stays in the set
            // for a later call.
            if (doneQuestion.belongsToInventory()) {
                final Long taskInventoryId = doneQuestion.getTaskInventoryId();
                final InventoryItem inventory = taskInventoryId == null ? null : this.getInventoryById(taskInventoryId);

                if (inventory != null) {
                    inventory.markQuestionAsDone(doneQuestion.getQuestionId());
                    iterator.remove();
                }
            }
        }
    }

    public boolean markQuestionAsDone(@NonNull DoneQuestion doneQuestion) {
        // Waypoint-level questions go into the set, and the return value is false when an equal
        // question is already present.
        if (doneQuestion.belongsToWaypoint()) {
            return doneQuestions.add(doneQuestion);
        }

        if (doneQuestion.belongsToInventory()) {
            final Long taskInventoryId = doneQuestion.getTaskInventoryId();
            final InventoryItem inventory = taskInventoryId == null ? null : this.getInventoryById(taskInventoryId);

            // If the item is not cached yet, the question is kept in the waypoint set so that
            // restoreInventoryQuestions can move it later.
            if (inventory == null) {
                Log.e(TAG, "failed to mark inventory question as done on memory - inventory is null, id = " + taskInventoryId);
                return doneQuestions.add(doneQuestion);
            }

            return inventory.markQuestionAsDone(doneQuestion.getQuestionId());
        }

        String invalidDoneQuestion = "markQuestionAsDone: invalid done question: " + doneQuestion;
        return false;
    }

    public boolean isQuestionDone(@NonNull DoneQuestion doneQuestion) {
        // A match needs only the same question id. Any question in the set counts, including
        // inventory questions kept there while their item is not cached.
        if (doneQuestion.belongsToWaypoint()) {
            for (DoneQuestion question : getDoneQuestions()) {
                if (question.getQuestionId() == doneQuestion.getQuestionId()) {
                    return true;
                }
            }
            return false;
        }

        // Only the item's own state is checked. An inventory question still waiting in
        // doneQuestions reads as not done.
        if (doneQuestion.belongsToInventory()) {
            final Long taskInventoryId = doneQuestion.getTaskInventoryId();
            final InventoryItem inventory = taskInventoryId == null ? null : this.getInventoryById(taskInventoryId);
            return inventory != null && inventory.isQuestionDone(doneQuestion.getQuestionId());
        }

        return false;
    }

    public boolean hasScheduledAt() {
        return !TextUtils.isEmpty(getScheduledAt());
    }

    public boolean hasETA() {
        return !TextUtils.isEmpty(getETA());
    }

    public boolean isCluster() {
        return isCluster;
    }

    public void setCheckoutTime(long checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public void setCheckinTime(long checkinTime) {
        this.checkinTime = checkinTime;
    }

    /**
     * Column names differ from the JSON keys in places: scheduled, arrived_at, ended_at,
     * allow_edit_inventory and delivery_confirmation_picture. The ids are included only when asked
     * for, and zero times, a null second address line and a null payment flag leave their columns
     * out. Address type and location name are written through their getters, so customer fallbacks
     * are stored. Auto check-in and check-out, notes, inventory and done questions are not written
     * here.
     */
    public ContentValues serializeToDB(boolean shouldIncludeIds) {
        final ContentValues cv = new ContentValues();

        if (shouldIncludeIds) {
            cv.put("id", getId());
            cv.put("task_id", getTaskId());
        }

        cv.put("position", getPosition());
        cv.put("name", getName());
        cv.put("address", getAddress());

        if (getSecondLineAddress() != null) {
            cv.put("address_second_line", getSecondLineAddress());
        }

        cv.put("lat", getLat());
        cv.put("lng", getLng());
        cv.put("scheduled", getScheduledAt());
        cv.put("phone", getPhone());
        cv.put("status", getStatus());
        cv.put("title", getTitle());
        cv.put("customer_id", getCustomerId());

        if (getStartedTime() != 0) {
            cv.put("start_time", getStartedTime());
        }

        if (getCheckinTime() != 0) {
            cv.put("arrived_at", getCheckinTime());
        }

        if (getCheckoutTime() != 0) {
            cv.put("ended_at", getCheckoutTime());
        }

        cv.put("inventory_comment_added", isInventoryCommentAdded() ? 1 : 0);
        cv.put("must_approve_inventory", isMustApproveInventory() ? 1 : 0);
        cv.put("allow_edit_inventory", isAllowEditingInventory() ? 1 : 0);
        cv.put("allow_edit_original_quantity", isAllowEditingOriginalQuantity() ? 1 : 0);
        cv.put("find_me", isFindMe() ? 1 : 0);
        cv.put("is_paid", isPaid() ? 1 : 0);
        cv.put("is_tip_collected", isTipCollected() ? 1 : 0);
        cv.put("eta", getETA());
        cv.put("delivery_confirmation_scan", getDeliveryConfirmationScan());
        cv.put("delivery_confirmation_note", getDeliveryConfirmationNote());
        cv.put("delivery_confirmation_signature", getDeliveryConfirmationSignature());
        cv.put("delivery_confirmation_form", getDeliveryConfirmationForm());
        cv.put("delivery_confirmation_picture", getDeliveryConfirmationPicture());
        cv.put("delivery_confirmation_cash", getDeliveryConfirmationCash());
        cv.put("company_name", getCompanyName());
        cv.put("pickup_dropoff_option", getPickupDropOffOption());
        cv.put("borough", getBorough());
        cv.put("city", getCity());
        cv.put("state", getState());
        cv.put("zip_code", getZipCode());
        cv.put("valid_phone", hasValidPhoneToContact() ? 1 : 0);
        cv.put("district", getDistrict());
        cv.put("street", getStreet());
        cv.put("house_number", getHouseNumber());
        cv.put("has_to_leave_by", getHasToLeaveBy());
        cv.put("no_earlier_than", getNoEarlierThan());
        cv.put("no_later_than", getNoLaterThan());
        cv.put("email", getEmail());
        cv.put("address_type", getAddressType().getId());
        cv.put("location_name", getLocationName());

        final Boolean allowEditingPayment = isAllowEditingPayment();
        if (allowEditingPayment != null) {
            cv.put("allow_edit_payment", allowEditingPayment ? 1 : 0);
        }

        return cv;
    }

    @Nullable
    @Override
    public String getName() {
        return name;
    }

    @Nullable
    public List<InventoryItem> createVirtualPackage(List<InventoryItem> itemList, int minPackageSize) {
        // Returns null unless approval is required. An item matches when it belongs to this
        // waypoint id, is pending, is not fully rejected, has parent id Long.MIN_VALUE and has an
        // original quantity above 0.
        if (!isMustApproveInventory()) {
            return null;
        }

        final List<InventoryItem> matchingInventoryItems = new ArrayList<>();

        for (final InventoryItem item : itemList) {
            final boolean isInventoryItemBelongsToWaypoint = id == item.getWayPointId();
            final boolean isInventoryItemPending = item.isPending();
            final boolean isInventoryItemNotFullyRejected = !item.isFullyRejected();
            final boolean isInventoryPackage = item.getParentInventoryId() == Long.MIN_VALUE;
            final boolean hasOriginalQuantity = item.getOriginalQuantity() > 0;

            final boolean matchPredicate = isInventoryItemBelongsToWaypoint
                    && isInventoryItemPending
                    && isInventoryItemNotFullyRejected
                    && isInventoryPackage
                    && hasOriginalQuantity;

            if (matchPredicate) {
                matchingInventoryItems.add(item);
            }
        }

        // The list must be strictly larger than minPackageSize. For example, with minPackageSize
        // 1, two matches return the list and one match returns null.
        return matchingInventoryItems.size() > minPackageSize ? matchingInventoryItems : null;
    }

    @NonNull
    public Set<DoneQuestion> getDoneQuestions() {
        // The copy is made while holding the set's lock, so a concurrent add cannot interrupt it.
        // The returned set is an unmodifiable snapshot.
        synchronized (doneQuestions) {
            return Collections.unmodifiableSet(new HashSet<>(doneQuestions));
        }
    }

    /**
     * Determines if a waypoint was due, based on its ETA, scheduled time or time window start.
     *
     * @return {@code true} if the relevant time has already passed, or if the waypoint has neither
     *         ETA, scheduled time nor time window; {@code false} otherwise.
     */
    public boolean wasDue() {
        // The ETA takes priority, then the scheduled time, then the window start. Each check uses
        // the same buffer and time-zone handling as the other time methods.
        if (hasETA()) {
            return isEtaPassed();
        }

        if (hasScheduledAt()) {
            long scheduledTimeFromServerString = getScheduledAt().isEmpty() ? 0 :
                  TimeUtil.getTimeFromServerDateString(getScheduledAt()) - TimeUtil.getTimeZoneDifferenceInMillis();

            return scheduledTimeFromServerString < System.currentTimeMillis();
        }

        if (hasTimeWindow()) {
            return isTimeWindowStartPassed();
        }

        return true;
    }

    /**
     * Compares the buffered ETA with the current time, both as server-format strings.
     */
    public boolean isEtaPassed() {
        return getEtaWithBuffer().
              compareTo(TimeUtil.getDateAsServerFormat(System.currentTimeMillis())) < 0;
    }

    /**
     * Checks whether the start time of the waypoint's time window has already passed.
     * This method compares the current system time with the time window start time,
     * taking into account the configured buffer time.
     *
     * @return {@code true} if the current time is after the time window start minus buffer,
     *         {@code false} otherwise.
     */
    public boolean isTimeWindowStartPassed() {
        // The window start minus one minute is converted back into a server string with the
        // time-zone difference added, then compared with now.
        return TimeUtil.addTZDifferenceForServerTimeString(
              TimeUtil.getDateAsServerFormat(TimeUtil.getTimeFromServerDateString(getNoEarlierThan()) - TIME_WINDOW_BUFFER))
              .compareTo(TimeUtil.getDateAsServerFormat(System.currentTimeMillis())) < 0;
    }

    /**
     * Returns true if any field changed. An empty or null value for an address or time field never
     * clears the stored value. hasToLeaveBy differs: an empty value resets it to 0.
     */
    public boolean updateFromEvent(@NonNull WayPointUpdatedDataFromEvent wayPointUpdateData) {
        boolean isUpdated = false;
        String address = wayPointUpdateData.getAddress();
        String hasToLeaveByDate = wayPointUpdateData.getHasToLeaveBy();
        String scheduledAt = wayPointUpdateData.getScheduledAt();
        String noEarlierThan = wayPointUpdateData.getNoEarlierThan();
        String noLaterThan = wayPointUpdateData.getNoLaterThan();
        String eta = wayPointUpdateData.getEta();
        double lat = Utils.round(wayPointUpdateData.getLat(), COORDINATE_PRECISION);
        double lng = Utils.round(wayPointUpdateData.getLng(), COORDINATE_PRECISION);
        boolean findMe = wayPointUpdateData.getFindMe();

        final String oldAddress = getAddress();

        // The text "null" is skipped like an empty address. A change that differs only in letter
        // case is ignored because equalsIgnoreCase treats the two as equal.
        if (!TextUtils.isEmpty(address) && !JSONObject.NULL.toString().equals(address)) {
            if (oldAddress == null || !oldAddress.equalsIgnoreCase(address)) {
                setAddress(address);
                isUpdated = true;
            }
        }

        // The incoming values were rounded at the top of the method, so an equal position after
        // rounding does not count as a change. Invalid coordinates are ignored.
        if (getLat() != lat && LocationUtil.isValidCoordinate(lat)) {
            setLat(lat);
            isUpdated = true;
        }

        if (getLng() != lng && LocationUtil.isValidCoordinate(lng)) {
            setLng(lng);
            isUpdated = true;
        }

        // Times are adjusted for the time zone before comparing, matching how the JSON constructor
        // stores them.
        scheduledAt = TimeUtil.AdjustTZForServerTimeString(scheduledAt);
        if (!scheduledAt.isEmpty() && !getScheduledAt().equals(scheduledAt)) {
            setScheduledAt(scheduledAt);
            isUpdated = true;
        }

        noEarlierThan = TimeUtil.AdjustTZForServerTimeString(noEarlierThan);
        if (!noEarlierThan.isEmpty() && !getNoEarlierThan().equals(noEarlierThan)) {
            this.noEarlierThan = noEarlierThan;
            timeFormattedNoEarlierThan = TimeUtil.getReadableDateFormatMinutes(noEarlierThan);
            isUpdated = true;
        }

        noLaterThan = TimeUtil.AdjustTZForServerTimeString(noLaterThan);
        if (!noLaterThan.isEmpty() && !getNoLaterThan().equals(noLaterThan)) {
            this.noLaterThan = noLaterThan;
            timeFormattedNoLaterThan = TimeUtil.getReadableDateFormatMinutes(noLaterThan);
            isUpdated = true;
        }

        eta = TimeUtil.AdjustTZForServerTimeString(eta);
        if (!eta.isEmpty() && !getETA().equals(eta)) {
            this.eta = eta;
            timeFormattedETA = TimeUtil.getReadableDateFormatMinutes(eta);
            isUpdated = true;
        }

        // findMe is always taken from the event, whether true or false.
        if (findMe != isFindMe()) {
            this.findMe = findMe;
            isUpdated = true;
        }

        final long hasToLeaveBy = TextUtils.isEmpty(hasToLeaveByDate) ? 0 :
              TimeUtil.getTimeFromServerDateString(hasToLeaveByDate);
        if (hasToLeaveBy != getHasToLeaveBy()) {
            this.hasToLeaveBy = hasToLeaveBy;
            isUpdated = true;
        }

        return isUpdated;
    }

    // endregion getters  and setters

    @Override
    public @NonNull
    List<InventoryItem> getFlattenedInventoryList() {
        // Includes sub-items as well as roots, as a snapshot copy.
        return hasInventories()
              ? Collections.unmodifiableList(new ArrayList<>(allInventoryById.values()))
              : Collections.<InventoryItem>emptyList();
    }

    @Override
    public boolean isLateToStartForScheduledAt() {
        // Once started, the waypoint is never late to start. Otherwise the ETA wins over the
        // scheduled time and the window, and a waypoint with none of them counts as late.
        if (isStarted()) {
            return false;
        }

        if (hasETA()) {
            return isEtaPassed();
        }

        if (hasScheduledAt()) {
            final long millisScheduleTime = getScheduledAt().isEmpty() ? 0 :
                  TimeUtil.getTimeFromServerDateString(getScheduledAt()) - TimeUtil.getTimeZoneDifferenceInMillis();

            // True once the scheduled time is within the next 15 minutes or already past. With now
            // = 10:00, a schedule of 10:10 gives true and a schedule of 10:20 gives false.
            return millisScheduleTime < System.currentTimeMillis() + 15 * 60 * 1000
                  || millisScheduleTime < System.currentTimeMillis();
        }

        if (hasTimeWindow()) {
            return isTimeWindowStartPassed();
        }

        return true;
    }

    @Override
    public boolean isLateToStartForETA() {
        if (isStarted()) {
            return false;
        }

        if (hasETA()) {
            return isEtaPassed();
        }

        if (hasTimeWindow()) {
            return isTimeWindowStartPassed();
        }

        return true;
    }

    public boolean isInventoryItemsRejectionAllowed() {
        // Integer.valueOf(...).equals(...) returns false for a null option, so no unboxing occurs.
        final boolean dropOffInventoryState = Integer.valueOf(DROP_OFF_TYPE).equals(getPickupDropOffOption());
        return hasInventories() && dropOffInventoryState && isCheckedIn();
    }

    /**
     * Both totals add up every flattened item, roots and sub-items alike, into an int.
     */
    public int getTotalRemainingInventoryCount() {
        int sum = 0;
        for (InventoryItem item : getFlattenedInventoryList()) {
            sum += item.getRemainingQuantity();
        }
        return sum;
    }

    public int getTotalTargetQuantity() {
        int sum = 0;
        for (InventoryItem item : getFlattenedInventoryList()) {
            sum += item.getTargetQuantity();
        }
        return sum;
    }

    /**
     * Checks top-level items only. No inventory gives true.
     */
    public boolean isFullyRejected() {
        for (Inventory inv : getInventories()) {
            if (!inv.isFullyRejected()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int compareTo(@NonNull Waypoint toCompare) {
        // Only position is compared. Two waypoints at the same position compare as 0 even when
        // equals is false, so a sorted set would keep only one of them.
        if (position < toCompare.position) {
            return -1;
        } else if (position > toCompare.position) {
            return 1;
        }
        return 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order of writes here is the order the Parcel constructor reads in. Add or move
        // fields in both places together.
        dest.writeLong(this.id);
        dest.writeLong(this.taskId);
        dest.writeInt(this.position);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.secondLineAddress);
        dest.writeString(this.borough);
        dest.writeString(this.city);
        dest.writeString(this.state);
        dest.writeString(this.zipCode);
        dest.writeString(this.district);
        dest.writeString(this.street);
        dest.writeString(this.houseNumber);
        dest.writeString(this.scheduledAt);
        dest.writeString(this.title);
        dest.writeString(this.phone);
        dest.writeParcelable(this.customer, flags);
        dest.writeTypedList(this.extraCustomers);
        dest.writeLong(this.customerId);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeParcelable(this.coordinates, flags);
        // Null status is written as -1, and the reader decodes -1 back to null.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeLong(this.startedTime);
        dest.writeLong(this.checkinTime);
        dest.writeLong(this.checkoutTime);
        dest.writeByte(this.silent ? (byte) 1 : (byte) 0);
        dest.writeValue(this.autoCheckIn);
        dest.writeValue(this.autoCheckout);
        dest.writeByte(this.allowEditingInventory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mustApproveInventory ? (byte) 1 : (byte) 0);
        dest.writeValue(this.allowEditingPayment);
        dest.writeByte(this.allowEditingOriginalQuantity ? (byte) 1 : (byte) 0);
        dest.writeString(this.eta);
        dest.writeList(new ArrayList<>(this.notes.values()));
        // Only top-level items are written. The reader passes them to setInventory, which
        // re-indexes each item's subtree.
        dest.writeList(this.getInventories());
        dest.writeByte(this.inventoryCommentAdded ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.scanResult, flags);
        dest.writeByte(this.findMe ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPaid ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isTipCollected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.deliveryConfirmationForm);
        dest.writeInt(this.deliveryConfirmationScan);
        dest.writeInt(this.deliveryConfirmationSignature);
        dest.writeInt(this.deliveryConfirmationNote);
        dest.writeInt(this.deliveryConfirmationPicture);
        dest.writeInt(this.deliveryConfirmationCash);
        dest.writeInt(this.pickupDropOffOption == null ? -1 : this.pickupDropOffOption);
        dest.writeByte(this.validPhone ? (byte) 1 : (byte) 0);
        dest.writeLong(this.hasToLeaveBy);
        dest.writeString(this.noEarlierThan);
        dest.writeString(this.noLaterThan);
        dest.writeString(this.email);

        // Writes a count first, then each done question from a locked snapshot.
        final Set<DoneQuestion> doneQuestions = getDoneQuestions();
        dest.writeInt(doneQuestions.size());
        for (DoneQuestion doneQuestion : doneQuestions) {
            dest.writeParcelable(doneQuestion, flags);
        }

        dest.writeByte(this.isCluster ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.waypointUiData, flags);
        dest.writeList(this.topLevelActionItems);
        dest.writeList(this.remainingMandatoryActionItems);
        dest.writeString(this.companyName);
        dest.writeString(this.locationName);
        // A null address type is written as the undefined id.
        dest.writeInt(this.addressType == null ? AddressType.ADDRESS_TYPE_UNDEFINED.getId() : this.addressType.getId());
        dest.writeInt(this.clusterType);
    }

    /**
     * Android uses this field to recreate instances from a Parcel, delegating to the Parcel
     * constructor.
     */
    public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
        @Override
        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }

        @Override
        public Waypoint createFromParcel(Parcel in) {
            return new Waypoint(in);
        }
    };

    @NonNull
    @Override
    public String toString() {
        // Shows the inventory count rather than the items, and the extended address rather than
        // the separate parts.
        return "{" +
              "id: " + id +
              ", task_id: " + taskId +
              ", position: " + position +
              ", status: " + status +
              ", inventorySize: " + getFlattenedInventoryList().size() +
              ", lat: " + lat +
              ", lng: " + lng +
              ", eta: " + eta +
              ", scheduled_at: " + scheduledAt +
              ", noEarlierThan: " + noEarlierThan +
              ", noLaterThan: " + noLaterThan +
              ", hasToLeaveBy: " + hasToLeaveBy +
              ", silent: " + silent +
              ", allowEditingInventory: " + allowEditingInventory +
              ", mustApproveInventory: " + mustApproveInventory +
              ", allowEditingPayment: " + allowEditingPayment +
              ", allowEditingOriginalQuantity: " + allowEditingOriginalQuantity +
              ", pickupDropOffOption: " + pickupDropOffOption +
              ", phone: " + phone +
              ", email: " + email +
              ", customer_id: " + customerId +
              ", customer: " + customer +
              ", address: " + getExtendedAddress() +
              '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Accepts o only when its class is the same as, or a superclass of, this object's class.
        if (o == null || !o.getClass().isAssignableFrom(getClass())) {
            return false;
        }

        final Waypoint other = (Waypoint) o;

        if (id != other.id)
            return false;

        if (taskId != other.taskId)
            return false;

        if (position != other.position)
            return false;

        // Customer, extra customers, done questions, find-me, company name, location name, address
        // type, scan result and cluster fields are not compared.
        if (name != null ? !name.equals(other.name) : other.name != null)
            return false;

        if (customerId != other.customerId)
            return false;

        if (silent != other.silent) {
            return false;
        }

        if (Double.compare(other.lat, lat) != 0)
            return false;

        if (Double.compare(other.lng, lng) != 0)
            return false;

        if (address != null ? !address.equals(other.address) : other.address != null)
            return false;

        if (secondLineAddress != null ? !secondLineAddress.equals(other.secondLineAddress) : other.secondLineAddress != null)
            return false;

        if (borough != null ? !borough.equals(other.borough) : other.borough != null)
            return false;

        if (city != null ? !city.equals(other.city) : other.city != null)
            return false;

        if (state != null ? !state.equals(other.state) : other.state != null)
            return false;

        if (zipCode != null ? !zipCode.equals(other.zipCode) : other.zipCode != null)
            return false;

        if (district != null ? !district.equals(other.district) : other.district != null)
            return false;

        if (street != null ? !street.equals(other.street) : other.street != null)
            return false;

        if (houseNumber != null ? !houseNumber.equals(other.houseNumber) : other.houseNumber != null)
            return false;

        if (scheduledAt != null ? !scheduledAt.equals(other.scheduledAt) : other.scheduledAt != null)
            return false;

        if (status != other.status)
            return false;

        if (allowEditingInventory != other.allowEditingInventory) {
            return false;
        }

        if (mustApproveInventory != other.mustApproveInventory) {
            return false;
        }

        if (allowEditingPayment != other.isAllowEditingPayment()) {
            return false;
        }

        if (inventoryCommentAdded != other.inventoryCommentAdded) {
            return false;
        }

        if (phone != null ? !phone.equals(other.phone) : other.phone != null)
            return false;

        // Notes are compared by the full map, and inventory by the top-level map at the end.
        if (!notes.equals(other.notes))
            return false;

        if (isPaid != other.isPaid)
            return false;

        if (isTipCollected != other.isTipCollected)
            return false;

        if (validPhone != other.validPhone)
            return false;

        if (eta != null ? !eta.equals(other.eta) : other.eta != null)
            return false;

        if (deliveryConfirmationNote != other.deliveryConfirmationNote)
            return false;

        if (deliveryConfirmationScan != other.deliveryConfirmationScan)
            return false;

        if (deliveryConfirmationSignature != other.deliveryConfirmationSignature)
            return false;

        if (deliveryConfirmationForm != other.deliveryConfirmationForm)
            return false;

        if (deliveryConfirmationPicture != other.deliveryConfirmationPicture)
            return false;

        if (deliveryConfirmationCash != other.deliveryConfirmationCash)
            return false;

        if (allowEditingOriginalQuantity != other.allowEditingOriginalQuantity)
            return false;

        if (pickupDropOffOption != null ? !pickupDropOffOption.equals(other.pickupDropOffOption) : other.pickupDropOffOption != null)
            return false;

        if (hasToLeaveBy != other.hasToLeaveBy)
            return false;

        if (noEarlierThan != null ? !noEarlierThan.equals(other.noEarlierThan) : other.noEarlierThan != null)
            return false;
        if (noLaterThan != null ? !noLaterThan.equals(other.noLaterThan) : other.noLaterThan != null)
            return false;

        if (email != null ? !email.equals(other.email) : other.email != null)
            return false;

        if (!waypointUiData.equals(other.waypointUiData))
            return false;

        return topLevelInventoryById.equals(other.topLevelInventoryById);
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals. The doubles are hashed with
        // doubleToLongBits, which agrees with Double.compare in equals. Notes add only their size,
        // which still fits equals because equal maps have equal sizes.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (taskId ^ (taskId >>> 32));
        result = 31 * result + position;
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (secondLineAddress != null ? secondLineAddress.hashCode() : 0);
        result = 31 * result + (borough != null ? borough.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (zipCode != null ? zipCode.hashCode() : 0);
        result = 31 * result + (district != null ? district.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (houseNumber != null ? houseNumber.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (scheduledAt != null ? scheduledAt.hashCode() : 0);
        result = 31 * result + (int) (customerId ^ (customerId >>> 32));
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (silent ? 1 : 0);
        result = 31 * result + (allowEditingInventory ? 1 : 0);
        result = 31 * result + (mustApproveInventory ? 1 : 0);
        result = 31 * result + (allowEditingPayment != null ? allowEditingPayment.hashCode() : 0);
        result = 31 * result + (allowEditingOriginalQuantity ? 1 : 0);
        result = 31 * result + (inventoryCommentAdded ? 1 : 0);
        result = 31 * result + (notes != null ? notes.size() ^ (notes.size() >>> 16) : 0);
        result = 31 * result + (isPaid ? 1 : 0);
        result = 31 * result + (isTipCollected ? 1 : 0);
        result = 31 * result + (validPhone ? 1 : 0);
        result = 31 * result + (eta != null ? eta.hashCode() : 0);
        result = 31 * result + deliveryConfirmationScan;
        result = 31 * result + deliveryConfirmationNote;
        result = 31 * result + deliveryConfirmationSignature;
        result = 31 * result + deliveryConfirmationForm;
        result = 31 * result + deliveryConfirmationPicture;
        result = 31 * result + deliveryConfirmationCash;
        result = 31 * result + (pickupDropOffOption != null ? pickupDropOffOption.hashCode() : 0);
        result = 31 * result + (int) (hasToLeaveBy ^ (hasToLeaveBy >>> 32));
        result = 31 * result + (noEarlierThan != null ? noEarlierThan.hashCode() : 0);
        result = 31 * result + (noLaterThan != null ? noLaterThan.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (waypointUiData != null ? waypointUiData.hashCode() : 0);
        result = 31 * result + topLevelInventoryById.hashCode();
        return result;
    }

}
