/*
 * IntentService that receives the PendingIntent fired by geofence registration, decodes it into a
 * GeofencingEvent, and passes the request id of each triggering geofence for enter and exit
 * transitions to a statically registered GeofenceReceiver. Error events are turned into readable
 * status strings for that receiver, and any other transition type is only logged.
 */
package evlaria.location.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.lang.ref.WeakReference;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {
    private static final String TAG = "GeofenceReceiverService";
    /**
     * Held weakly and set statically, so events arriving before setGeofenceReceiver is called, or
     * after the receiver has been garbage collected, are dropped with a log line.
     */
    public static WeakReference<GeofenceReceiver> receiverReference;

    public GeofenceTransitionsIntentService() {
        super("GeofenceReceiveTransitionsIntentService");
    }

    /**
     * Replaces any earlier receiver; only one receiver gets events at a time.
     */
    public static void setGeofenceReceiver(@NonNull final GeofenceReceiver receiver) {
        GeofenceTransitionsIntentService.receiverReference = new WeakReference<>(receiver);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Read once into a local so that the null check and later calls all use the same receiver
        // even if the reference is cleared meanwhile.
        final GeofenceReceiver geofenceReceiver = receiverReference == null ? null : receiverReference.get();
        if (geofenceReceiver == null) {
            Log.e(TAG, "no receiver");
            return;
        }
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            // A null event means the intent carried no geofencing data, and that is reported as an
            // error instead of being ignored.
            geofenceReceiver.onGeofenceError("no result");
            return;
        }

        if (geofencingEvent.hasError()) {
            // Maps the numeric status code to the library's readable name before handing it to the
            // receiver.
            final String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            geofenceReceiver.onGeofenceError(errorMessage);
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was one of the transitions we're interested in.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                // Each geofence in a batched event produces its own onGeofence call with its
                // request id.
                for (Geofence g : triggeringGeofences) {
                    if (g.getRequestId() != null) {
                        geofenceReceiver.onGeofence(g.getRequestId());
                    } else {
                        Log.e(TAG, "geofence id is null or task id is invalid");
                    }
                }
            } else {
                // Log the error.
                Log.e(TAG, "Geofence transition error: " + geofenceTransition);
            }
        }
    }
}
