/*
 * Declares what callers read about one stop of a task: ids and position, status checks, address
 * and contact fields, customers, auto check-in and checkout flags, times, inventory rules,
 * delivery confirmation settings and configured actions. It ends with the display data, which is
 * never null.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.AddressType;

import java.util.Collection;
import java.util.List;

/**
 * The public view of a task waypoint, implemented by {@link evlaria.models.tasks.Waypoint}. Times
 * are epoch milliseconds, 0 when unset.
 */
public interface Waypoint {

    long getId();

    long getTaskId();

    int getPosition();

    /**
     * The task code of the waypoint: 1 not started, 2 started, 3 checked in, 4 done.
     */
    int getStatus();

    boolean isStarted();

    boolean isCheckedIn();

    boolean isDone();

    double getLat();

    double getLng();

    @Nullable
    String getName();

    /**
     * Like getPhone, getEmail and the address parts from getBorough to getCompanyName, this getter
     * carries no nullness annotation, so Kotlin callers see a platform type and should guard
     * against null.
     */
    String getTitle();

    String getPhone();

    String getEmail();

    boolean hasValidPhoneToContact();

    @Nullable
    String getAddress();

    String getSecondLineAddress();

    @NonNull
    String getExtendedAddress();

    @NonNull
    AddressType getAddressType();

    @NonNull
    String getLocationName();

    String getBorough();

    String getCity();

    String getState();

    String getZipCode();

    String getDistrict();

    String getStreet();

    String getHouseNumber();

    String getCompanyName();

    long getCustomerId();

    @Nullable
    Customer getCustomer();

    @NonNull
    String getCustomerName();

    @NonNull
    List<Customer> getExtraCustomers();

    boolean isCustomerSmsAllowed();

    boolean isFindMe();

    boolean isSilent();

    /**
     * Boxed Boolean that may be null, unlike the two isIgnore flags; unboxing null in a condition
     * throws NullPointerException, so test for null first.
     */
    @Nullable
    Boolean isAutoCheckIn();

    @Nullable
    Boolean isAutoCheckout();

    boolean isIgnoreAutoCheckIn();

    boolean isIgnoreAutoCheckout();

    long getStartedTime();

    long getCheckinTime();

    long getCheckoutTime();

    /**
     * Since 0 means unset, check for 0 before computing a delay against the current time, or an
     * unset value reads as the start of the epoch.
     */
    long getHasToLeaveBy();

    long getTimeWindowStart();

    long getTimeWindowEnd();

    boolean hasTimeWindow();

    long getEtaTime();

    long getScheduledTime();

    boolean isLateToStartForScheduledAt();

    boolean isLateToStartForETA();

    boolean isInventoryCommentAdded();

    boolean isMustApproveInventory();

    boolean isAllowEditingInventory();

    boolean isAllowEditingOriginalQuantity();

    @Nullable
    Boolean isAllowEditingPayment();

    boolean isPaid();

    boolean isTipCollected();

    int getDeliveryConfirmationScan();

    int getDeliveryConfirmationNote();

    int getDeliveryConfirmationSignature();

    int getDeliveryConfirmationForm();

    int getDeliveryConfirmationPicture();

    int getDeliveryConfirmationCash();

    /**
     * 0 pickup, 1 drop-off, 2 both; null when the server sent none.
     */
    @Nullable
    Integer getPickupDropOffOption();

    /**
     * Root inventory items only.
     */
    @NonNull
    List<InventoryItem> getInventories();

    /**
     * All inventory items, sub items included.
     */
    @NonNull
    List<InventoryItem> getFlattenedInventoryList();

    boolean hasNotes();

    @NonNull
    Collection<TaskActionItem> getTopLevelActions();

    @NonNull
    Collection<TaskActionItem> getRemainingMandatoryActions();

    /**
     * All WaypointUiData instances compare equal, so equality here says nothing about display
     * data.
     */
    @NonNull
    WaypointUiData getUiData();
}
