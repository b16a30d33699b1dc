/*
 * Keeps a map of requested geofences keyed by request id and registers that whole map with the
 * Play services geofencing client, using a single PendingIntent that targets
 * GeofenceTransitionsIntentService. Callers go through addGeofences, which checks location
 * permissions, filters and merges the new entries, and then calls registerGeofences only when the
 * map actually grew. Removal by id drops map entries only after the client reports success, while
 * removeAllGeofences removes everything tied to the PendingIntent and empties the map on success.
 * Outcomes go to the status monitor, and failures go to the error callback with code 1 for add, 2
 * for remove by id and 3 for remove all.
 */
package evlaria.location.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import evlaria.location.settings.LocationSettingsReporter;
import evlaria.logging.BringgLog;
import evlaria.util.ext.LocationExtensions;
import evlaria.util.ext.StringExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeofenceRequestManager {

    private static final String TAG = "GeofenceManager";

    /**
     * Local record of what should be monitored; an entry is put here before the client confirms
     * registration, is dropped if it fails to convert, and the whole map is emptied when an add
     * fails, so it can hold more than the client does.
     */
    @NonNull
    public final Map<String, BringgGeofence> geofences = new ConcurrentHashMap<>();

    @NonNull
    public final GeofencingClient geofencingClient;

    @NonNull
    public final Context context;

    /**
     * Null until the first registration reaches the client call, and reset to null by
     * removeAllGeofences; while set, it is what identifies this manager's geofences to the client.
     */
    public PendingIntent pendingIntent;

    public final GeofenceStatusMonitor statusMonitor;

    public final GeofenceErrorCallback errorCallback;

    public GeofenceRequestManager(@NonNull Context context, @NonNull GeofenceStatusMonitor statusMonitor,
                                  @NonNull GeofenceErrorCallback errorCallback) {
        this.context = context;
        this.statusMonitor = statusMonitor;
        this.errorCallback = errorCallback;
        // A single client is obtained per manager and shared by every add and remove call.
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    public void addGeofence(@NonNull TaskGeofence newGeofence) {
        addGeofences(Collections.singletonList(newGeofence));
    }

    /**
     * Merges the given geofences into the map and re-registers the full set; an empty list,
     * missing permissions, or a list whose every entry is skipped returns without contacting the
     * client.
     */
    public void addGeofences(@NonNull List<? extends BringgGeofence> newGeofences) {
        if (newGeofences.isEmpty()) {
            BringgLog.warn(TAG, "add geofences ignored - list is empty");
            return;
        }
        boolean alreadyGrantedFine = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean alreadyGrantedBackground;
        // Background location permission exists only from Android Q (API 29); on older releases
        // the fine permission also covers background use, so its result is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            alreadyGrantedBackground = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            alreadyGrantedBackground = alreadyGrantedFine;
        }

        if (!(alreadyGrantedFine && alreadyGrantedBackground)) {
            BringgLog.error(TAG, "can't add geofences, location permissions not granted");
            return;
        }

        BringgLog.debug(TAG, "got add geofences request, current=" + printCurrentGeofenceIds()
                + ", requested=" + TextUtils.join(",", newGeofences));

        // Snapshot of the size before merging; skipped entries and ids already present do not grow
        // the map. For example, with {a, b} stored and [b, c] requested, only c is put, the size
        // goes from 2 to 3, and registration runs.
        int currentGeofencesCount = this.geofences.size();

        for (BringgGeofence newGeofence : newGeofences) {
            String id = newGeofence.getRequestId();
            if (StringExtensions.isNullOrEmpty(id)) {
                BringgLog.error(TAG, "skipping geofence with empty requestId"
                        + ", geofence=" + newGeofence.toString());
                continue;
            }

            if (!LocationExtensions.isValid(newGeofence.getLatitude(), newGeofence.getLongitude())) {
                BringgLog.error(TAG, "geofence [" + newGeofence + "] has invalid location coords");
                continue;
            }

            if (geofences.containsKey(id)) {
                BringgLog.debug(TAG, "geofence [" + newGeofence + "] already exists");
                continue;
            }
            geofences.put(id, newGeofence);
            BringgLog.debug(TAG, "adding geofence [" + newGeofence + "]");
        }
        if (currentGeofencesCount == geofences.size()) {
            return;
        }
        // Sends every stored geofence, including ones registered earlier, as a list copy so that
        // later changes to the map cannot affect the iteration in registerGeofences.
        registerGeofences(new ArrayList<>(geofences.values()));
    }

    /**
     * Asks the client to drop the given ids; the map and monitor are updated only in the success
     * listener. The catch block logs only errors thrown while the call is being set up, since
     * asynchronous failures reach the failure listener.
     */
    public void removeGeofences(@NonNull final List<String> ids) {
        try {
            geofencingClient.removeGeofences(ids)
                    .addOnSuccessListener(o -> onRemoveGeofencesSuccess(ids, (Void) o))
                    .addOnFailureListener(e -> {
                                BringgLog.error(TAG, "error removing geofences, error=" + e.getMessage());
                                errorCallback.onError(2, e.getMessage());
                            }
                    );
        } catch (Throwable throwable) {
            BringgLog.error(TAG, throwable.getMessage());
        }
    }

    /**
     * Returns at once if nothing has been registered since the last removal, because there is no
     * PendingIntent to identify the geofences by.
     */
    public void removeAllGeofences() {
        if (pendingIntent == null) {
            return;
        }
        geofencingClient.removeGeofences(pendingIntent)
                .addOnSuccessListener(o -> clearGeofences())
                .addOnFailureListener(e -> {
                            BringgLog.error(TAG, "error removing geofences, error=\n" + e.getMessage());
                            errorCallback.onError(3, e.getMessage());
                        }
                );
        // Cancelled right after the removal call is made, before its result arrives; the next
        // registration makes a new one, since a cancelled PendingIntent is never sent again.
        pendingIntent.cancel();
        pendingIntent = null;
    }

    @NonNull
    public String printCurrentGeofenceIds() {
        // Comma-joined keys, or an empty string when the map is empty.
        return TextUtils.join(",", geofences.keySet());
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public final void registerGeofences(@NonNull final Collection<BringgGeofence> geofences) {
        // The settings check runs before the empty check, so it happens even when there is nothing
        // to register.
        LocationSettingsReporter.INSTANCE.checkLocationSettings(context);
        if (geofences.isEmpty()) {
            return;
        }

        List<Geofence> gfList = new ArrayList<>(geofences.size());
        // Kept in step with gfList so that the success listener notifies the monitor only for
        // geofences that were actually sent.
        final List<BringgGeofence> converted = new ArrayList<>(geofences.size());
        for (final BringgGeofence geofence : geofences) {
            try {
                gfList.add(geofence.toGeofence());
                converted.add(geofence);
            } catch (Exception e) {
                // Removes the entry from the manager's map, not from the collection passed in, so
                // a geofence that cannot be converted is not retried on the next registration.
                this.geofences.remove(geofence.getRequestId());
                logGeofenceError(e, "error adding taskGeofence [" + geofence + "], error=" + e.getMessage());
            }
        }

        if (gfList.isEmpty()) {
            // If no geofence converts, the whole local map is emptied even though earlier
            // registrations may still be active in the client.
            clearGeofences();
            BringgLog.error(TAG, "all geofences are invalid, no geofences can be monitored");
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an ENTER initial trigger, an enter transition fires right away when the device is
        // already inside a newly added geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(gfList);

        final GeofencingRequest geofencingRequest;
        try {
            geofencingRequest = builder.build();
        } catch (Exception e) {
            clearGeofences();
            e.printStackTrace();
            logGeofenceError(e, "error generating geofence request for " + printCurrentGeofenceIds());
            return;
        }

        // the pending intent is created once and reused for later requests, until all are removed
        if (pendingIntent == null) {
            Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT means a fresh creation here reuses any
            // matching existing intent and only updates its extras.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        geofencingClient.addGeofences(geofencingRequest, pendingIntent)
                .addOnSuccessListener(o -> {
                    for (final BringgGeofence g : converted) {
                        BringgLog.info(TAG, "successfully added taskGeofence=" + g);
                        statusMonitor.onGeofenceAdded(g);
                    }
                })
                .addOnFailureListener(this::onAddGeofenceFailure);
    }

    public final void logGeofenceError(Exception error, String debugMessage) {
        BringgLog.error(TAG, "messages: " + debugMessage + "\nGeofenceMap: " + geofences);
        BringgLog.nonFatal(error);
    }

    /**
     * Translates the error to a readable string for logging, then empties the whole map rather
     * than only the new entries, so the next addGeofences call sees an empty map and re-registers
     * everything it is given.
     */
    private void onAddGeofenceFailure(Exception ex) {
        final String errorMessage = GeofenceErrorMessages.INSTANCE.getErrorString(ex);
        logGeofenceError(ex, errorMessage);
        clearGeofences();
        errorCallback.onError(1, ex.getMessage());
    }

    /**
     * Only ids still present in the map notify the monitor; ids that are unknown or were already
     * removed are ignored without a message.
     */
    private void onRemoveGeofencesSuccess(List<String> requestedGeofences, Void value) {
        for (String id : requestedGeofences) {
            BringgGeofence bringgGeofence = geofences.remove(id);
            if (bringgGeofence != null) {
                statusMonitor.onGeofenceRemoved(id);
                BringgLog.info(TAG, "successfully removed " + bringgGeofence + " from monitored geofences");
            }
        }
        String message = "removed geofences, current=" + printCurrentGeofenceIds();
    }

    /**
     * Changes only local state and the monitor; geofences already registered with the client are
     * left as they are.
     */
    public final void clearGeofences() {
        geofences.clear();
        statusMonitor.onGeofencesCleared();
    }

}
